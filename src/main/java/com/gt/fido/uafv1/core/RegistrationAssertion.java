/*
 * Wraps a registration assertion string and its scheme name, and converts them to and from a JSON
 * object keyed "assertion" and "assertionScheme". Parsing fills this instance and returns it. It
 * returns null, after printing a stack trace, when the input is null, is not JSON, or lacks either
 * key.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationAssertion {
    private String assertion;
    private String assertionScheme;

    public RegistrationAssertion() {
    }

    public RegistrationAssertion(String assertion, String assertionScheme) {
        this.assertion = assertion;
        this.assertionScheme = assertionScheme;
    }

    public RegistrationAssertion parse(String data) {
        if (data == null) return null;
        try {
            JSONObject json = new JSONObject(data);
            return this.parse(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public RegistrationAssertion parse(JSONObject json) {
        try {
            this.assertion = json.getString("assertion");
            this.assertionScheme = json.getString("assertionScheme");
            return this;
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAssertion() {
        return assertion;
    }

    public String getAssertionScheme() {
        return assertionScheme;
    }

    public JSONObject toJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            // Unset fields are left out, because JSONObject.put with a null value removes the key.
            json.put("assertion", this.assertion);
            json.put("assertionScheme", this.assertionScheme);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            // toJSONObject returns null after a JSONException; the NullPointerException this
            // causes is caught and mapped to a null string.
            return this.toJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

}
