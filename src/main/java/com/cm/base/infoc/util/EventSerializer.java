package com.cm.base.infoc.util;

import android.content.ContentValues;

import com.cm.base.infoc.base.SessionManager;
import com.cm.base.infoc.data.EventDefinition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Numbers big-endian, strings as their UTF-8 length (a short) then the bytes.
 */
public final class EventSerializer {

	/** null is written as the empty string. */
	public static final void writeString(OutputStream out, String value) throws IOException {
		byte[] bytes = (value == null ? "" : value).getBytes("UTF-8");
		out.write(ByteConverter.toBytes((short) bytes.length));
		out.write(bytes);
	}

	/** The id as a short, then each field by its type; null when a number field is absent or not a number. */
	public static final byte[] serialize(EventDefinition event, ContentValues values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ByteConverter.toBytes((short) event.id));
		for (String[] field : event.fields) {
			if ("string".equals(field[1])) {
				writeString(out, values.getAsString(field[0]));
				continue;
			}
			Long number = values.getAsLong(field[0]);
			if (number == null) {
				return null;
			}
			switch (field[1]) {
			case "byte":
				out.write(ByteConverter.toBytes(number.byteValue()));
				break;
			case "short":
				out.write(ByteConverter.toBytes(number.shortValue()));
				break;
			case "int":
				out.write(ByteConverter.toBytes(number.intValue()));
				break;
			case "long":
				out.write(ByteConverter.toBytes(number.longValue()));
				break;
			}
		}
		return out.toByteArray();
	}

	/** The preset common fields, with no id: _uptime (int, seconds), then _sessionid. */
	public static final byte[] defaultFields() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ByteConverter.toBytes((int) (System.currentTimeMillis() / 1000)));
		writeString(out, SessionManager.getInstance().sessionId);
		return out.toByteArray();
	}
}
