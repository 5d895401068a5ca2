/*
 * Holds the reporting settings read from the app's infoc.properties asset: whether reporting is
 * on, the server address, and every other key as a common field value. loadConfig needs
 * SessionManager's context to be set first. If the read fails, the properties stay empty, so
 * reporting stays off and url stays null.
 */
package com.cm.base.infoc;

import android.content.ContentValues;

import com.cm.base.infoc.base.SessionManager;
import com.cm.base.infoc.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * assets/infoc.properties: enabled, url (where packets go), and common field values under the other
 * keys. Reporting is off until it is loaded.
 */
public final class InfocConfig {

	private static final InfocConfig instance = new InfocConfig();

	private boolean enabled;

	public String url;

	private final ContentValues commonFields = new ContentValues();

	public static InfocConfig getInstance() {
		return instance;
	}

	public static boolean isEnabled() {
		return instance.enabled;
	}

	public final void loadConfig() {
		Properties properties = new Properties();
		try {
			InputStream in = SessionManager.getInstance().context.getAssets().open("infoc.properties");
			properties.load(in);
			in.close();
		} catch (IOException e) {
			Logger.logException(e);
		}
		// remove takes enabled and url out, so the loop below copies only the remaining keys into
		// commonFields; a missing enabled parses as false.
		enabled = Boolean.parseBoolean((String) properties.remove("enabled"));
		url = (String) properties.remove("url");
		for (String key : properties.stringPropertyNames()) {
			commonFields.put(key, properties.getProperty(key));
		}
	}

	public final ContentValues getCommonFields() {
		return commonFields;
	}
}
