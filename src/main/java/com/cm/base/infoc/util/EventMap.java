package com.cm.base.infoc.util;

import java.util.HashMap;

/**
 * The event tables of kfmt.dat by name.
 */
public class EventMap<K, V> extends HashMap<K, V> {
}
