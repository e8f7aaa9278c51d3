/*
 * Holds a request built from an operation and optional context JSON. It serialises those, and
 * parsing extracts a user name and transaction from the context.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONObject;

public class GetUAFRequest {
	
	private Operation op;
	
	private JSONObject previousRequest;

	private JSONObject context;
	
	private String userName;
	
	private String transaction;

	public GetUAFRequest() {
	}

	public GetUAFRequest(Operation operation, JSONObject ctx) {
		op = operation;
		context = ctx;
	}

	/**
	 * Writes only op, previousRequest and context, each when non-null. userName and transaction
	 * are not written, and any exception yields null.
	 */
	public JSONObject getJSONObject() {
		JSONObject result = null;

		try {
			result = new JSONObject();

			if (op != null) {
				result.put("op", op.toString());
			}

			if (previousRequest != null) {
				result.put("previousRequest", previousRequest);
			}

			if (context != null) {
				result.put("context", context);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	public Operation getOp() {
		return op;
	}

	public String getTransaction() {
		return transaction;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public GetUAFRequest parse(String jsonStr) {
		GetUAFRequest result = null;

		try {
			result = parse(new JSONObject(jsonStr));
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * op is required and must name an Operation constant exactly; otherwise the exception is
	 * printed and null is returned. When context exists, its userName is required, while
	 * transaction is optional and reset to null when absent. context and previousRequest
	 * themselves are not set from the JSON.
	 */
	public GetUAFRequest parse(JSONObject json) {
		try {
			op = Operation.valueOf(json.getString("op"));
			if (json.has("context")) {
				JSONObject contextObj = json.getJSONObject("context");
				userName = contextObj.getString("userName");
				if (contextObj.has("transaction")) {
					transaction = contextObj.getString("transaction");
				} else {
					transaction = null;
				}
			} else {
				userName = null;
				transaction = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return this;
	}
	
	public String toString() {
		try {
			return getJSONObject().toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return null;
	}
}
