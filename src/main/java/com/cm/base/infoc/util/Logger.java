package com.cm.base.infoc.util;

import android.util.Log;

public final class Logger {

	private static final String TAG = "infoc";

	/** When set, log() writes, and PacketEncoder throws where it would otherwise warn. */
	public static boolean debug = false;

	public static final void log(String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}

	public static final void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static final void error(String msg) {
		Log.e(TAG, msg);
	}

	public static final void logException(Exception e) {
		Log.e(TAG, e.toString(), e);
	}
}
