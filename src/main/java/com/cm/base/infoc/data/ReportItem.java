package com.cm.base.infoc.data;

import android.content.ContentValues;

/**
 * An event for SessionManager.report: eventId is an id of encodeById or an event name of kfmt.dat.
 */
public final class ReportItem {

	public int type;

	public ContentValues values;

	public String eventId;
}
