/*
 * An exception carrying an optional integer error code, which stays 0 unless the two-argument
 * constructor is used.
 */
package com.gt.fido.uafv1.core;

public class FidoException extends Exception {

	protected int errorCode;

	public FidoException() {
		super();
	}

	public FidoException(int errCode, String message) {
		super(message);
		errorCode = errCode;
	}

	public FidoException(String message) {
		super(message);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
