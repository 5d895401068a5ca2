/*
 * Turns a byte, short, int or long into its big-endian bytes through ByteBuffer's default order,
 * e.g. toBytes((short) 258) gives {1, 2}.
 */
package com.cm.base.infoc.util;

import java.nio.ByteBuffer;

/**
 * Big-endian bytes of a number.
 */
public final class ByteConverter {

	public static final byte[] toBytes(byte value) {
		return new byte[] { value };
	}

	public static final byte[] toBytes(short value) {
		return ByteBuffer.allocate(2).putShort(value).array();
	}

	public static final byte[] toBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static final byte[] toBytes(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}
}
