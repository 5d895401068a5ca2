package com.cm.base.infoc.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One event table of kfmt.dat.
 */
public final class EventDefinition {

	public String name;

	public int id;

	/** Each field's name and type (byte, short, int, long or string), in their order. */
	public final List<String[]> fields = new ArrayList<String[]>();
}
