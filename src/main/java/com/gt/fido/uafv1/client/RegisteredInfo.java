/*
 * A JSON-serializable summary of one registration: user name, aaid, key ID, ASM component string
 * and authenticator index. getJSONObject writes only the non-null fields. Because parse reads
 * strings with optString, a parsed object holds "" rather than null for an absent string key.
 * Re-serializing it therefore emits all four string keys.
 */
package com.gt.fido.uafv1.client;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisteredInfo {
	private String aaid;
	private String keyID;
	private String asmComponent;
	private String userName;
	private Integer authenticatorIndex;

	public String getAaid() {
		return aaid;
	}

	public String getAsmComponent() {
		return asmComponent;
	}

	public Integer getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public JSONObject getJSONObject() {
		JSONObject jo;
		try {
			jo = new JSONObject();
			if (userName != null)
				jo.put("userName", userName);
			if (aaid != null)
				jo.put("aaid", aaid);
			if (keyID != null)
				jo.put("keyID", keyID);
			if (asmComponent != null)
				jo.put("asmComponent", asmComponent);
			if (authenticatorIndex != null)
				jo.put("authenticatorIndex", authenticatorIndex);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jo;
	}

	public String getKeyID() {
		return keyID;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Returns null for null input or malformed JSON, and otherwise fills this instance.
	 */
	public RegisteredInfo parse(String json) {
		if (json == null)
			return null;
		JSONObject jo;
		try {
			jo = new JSONObject(json);
			return this.parse(jo);
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}

		return null;
	}

	public RegisteredInfo parse(JSONObject jo) {
		if (jo == null)
			return null;
		// optString yields "" for a missing key, so afterwards the string getters never return
		// null.
		userName = jo.optString("userName");
		aaid = jo.optString("aaid");
		keyID = jo.optString("keyID");
		asmComponent = jo.optString("asmComponent");
		// The index is only assigned when the key exists, so parsing into a reused instance keeps
		// its old index. A non-numeric value becomes 0 through optInt.
		if (jo.has("authenticatorIndex"))
			authenticatorIndex = jo.optInt("authenticatorIndex");
		return this;
	}

	public void setAaid(String aaid) {
		this.aaid = aaid;
	}

	public void setAsmComponent(String asmComponent) {
		this.asmComponent = asmComponent;
	}

	public void setAuthenticatorIndex(Integer authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		JSONObject jo;
		try {
			jo = getJSONObject();
			return jo.toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return null;
	}
}
