/*
 * Describes one authenticator reachable through an ASM component. It carries the component, the
 * authenticator index and the aaid, plus optional deregistration details and string values. Only
 * the component, index and aaid travel through JSON, so toJSONObject followed by parse round-trips
 * those three fields and drops the rest. matches ignores the index and the extra fields.
 */
package com.gt.fido.uafv1.client;

import android.content.ComponentName;

import com.gt.fido.uafv1.core.Deregistration;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorRecord {

	private ComponentName asmComponent;
	private String[] values;
	private int authenticatorIndex;
	private String aaid;
	private Deregistration[] details;

	public AuthenticatorRecord() {
	}

	/**
	 * Copies field by field through the setters, so the details and values arrays are shared with
	 * the source record rather than duplicated.
	 */
	public AuthenticatorRecord(AuthenticatorRecord record) {
		setAsmComponent(record.getAsmComponent());
		setAuthenticatorIndex(record.getAuthenticatorIndex());
		setAaid(record.getAaid());
		setDetails(record.getDetails());
		setValues(record.getValues());
	}

	/**
	 * Any failure, including malformed JSON, is logged and turned into null.
	 */
	public AuthenticatorRecord parseJson(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			return parse(jo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fills this instance in place and returns it. If a key is missing, the JSONException yields
	 * null, but fields read before the failure stay overwritten. unflattenFromString gives a null
	 * component for a string without a "/".
	 */
	public AuthenticatorRecord parse(JSONObject jo) {
		try {
			asmComponent = ComponentName.unflattenFromString(jo.getString("asmComponent"));
			authenticatorIndex = jo.getInt("authenticatorIndex");
			aaid = jo.getString("aaid");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return this;
	}

	public String getAaid() {
		return aaid;
	}

	public void setAuthenticatorIndex(int authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public void setAsmComponent(ComponentName asmComponent) {
		this.asmComponent = asmComponent;
	}

	public void setDetails(Deregistration[] details) {
		this.details = details;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	/**
	 * Two records match when their flattened component strings and their aaids are equal, whatever
	 * their indexes. Both records need a non-null component and aaid.
	 */
	public boolean matches(AuthenticatorRecord record) {
		if (asmComponent.flattenToString().equals(record.getAsmComponent().flattenToString()) && aaid.equals(record.getAaid()))
			return true;
		return false;
	}

	public void setAaid(String aaid) {
		this.aaid = aaid;
	}

	public Deregistration[] getDetails() {
		return details;
	}

	public ComponentName getAsmComponent() {
		return asmComponent;
	}

	/**
	 * Replaces any existing values with a one-element array.
	 */
	public void setValue(String value) {
		this.values = new String[] { value };
	}

	public int getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	/**
	 * Returns null instead of a partial object when the component or the aaid is missing. The
	 * explicit NullPointerExceptions exist only to reach that catch.
	 */
	public JSONObject toJSONObject() {
		JSONObject jo;
		try {
			jo = new JSONObject();
			if (asmComponent == null)
				throw new NullPointerException("asmComponent is null");
			jo.put("asmComponent", asmComponent.flattenToString());
			jo.put("authenticatorIndex", authenticatorIndex);
			if (aaid == null)
				throw new NullPointerException("aaid is null");
			jo.put("aaid", aaid);
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
			return null;
		}
		return jo;
	}

	public String[] getValues() {
		return values;
	}
}
