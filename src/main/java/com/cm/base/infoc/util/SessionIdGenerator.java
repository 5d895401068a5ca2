/*
 * Makes each session id from a fresh random UUID string.
 */
package com.cm.base.infoc.util;

import java.util.UUID;

public final class SessionIdGenerator {

	public static final String newSessionId() {
		return UUID.randomUUID().toString();
	}
}
