/*
 * Enumerates client error codes as short values. A numeric code is mapped back to its constant
 * through a lookup table built once when the enum is initialised.
 */
package com.gt.fido.uafv1.core;

import java.util.HashMap;
import java.util.Map;

public enum ErrorCode {
	NO_ERROR((short) 0),
	WAIT_USER_ACTION((short) 1),
	INSECURE_TRANSPORT((short) 2),
	USER_CANCELLED((short) 3),
	UNSUPPORTED_VERSION((short) 4),
	NO_SUITABLE_AUTHENTICATOR((short) 5),
	PROTOCOL_ERROR((short) 6),
	UNTRUSTED_FACET_ID((short) 7),
	UNKNOWN((short) 255);

	private short value;

	private static final Map<Short, ErrorCode> codesByValue;

	static {
		codesByValue = new HashMap<Short, ErrorCode>();
		for (ErrorCode errCode : ErrorCode.values()) {
			codesByValue.put(errCode.getValue(), errCode);
		}
	}

	private ErrorCode(short val) {
		value = val;
	}

	/**
	 * Returns null for any value with no constant, for example 8. This overload sits beside the
	 * enum's built-in valueOf(String).
	 */
	public static ErrorCode valueOf(short value) {
		return codesByValue.get(value);
	}

	public short getValue() {
		return value;
	}
}
