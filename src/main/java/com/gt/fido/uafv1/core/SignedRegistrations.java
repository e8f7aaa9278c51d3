/*
 * Groups a header, an fcParams string and a list of AuthenticationAssertion2 objects, read from
 * JSON and written back. toJson writes them as a JSON object, and toEncodedJson writes them as a
 * one-element array string run through EncodingUtil.unescapeSlashes. Only the three-argument
 * constructor and parseFromJson create the list, so addAssertion depends on one of them having run
 * first.
 */
package com.gt.fido.uafv1.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignedRegistrations {
    private Header header;
    private String fcParams;
    private ArrayList<AuthenticationAssertion2> assertions;

    public SignedRegistrations() {
    }

    /**
     * Starts the list with the given assertion, even if it is null.
     */
    public SignedRegistrations(Header header, String fcParams, AuthenticationAssertion2 assertion) {
        this.header = header;
        this.fcParams = fcParams;
        assertions = new ArrayList<AuthenticationAssertion2>();
        assertions.add(assertion);
    }

    /**
     * Throws NullPointerException on an instance from the no-argument constructor, because the
     * list does not exist yet.
     */
    public SignedRegistrations addAssertion(AuthenticationAssertion2 assertion) {
        assertions.add(assertion);
        return this;
    }

    public SignedRegistrations parseFromString(String jsonString) {
        try {
            return parseFromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The "header", "fcParams" and "assertions" keys are required; getJSONObject, getString and
     * getJSONArray throw when a key is missing, and the method returns null. Each element is
     * parsed by AuthenticationAssertion2.parseFromJson, and a null result is still added to the
     * list.
     */
    public SignedRegistrations parseFromJson(JSONObject signedRegistrations) {
        try {
            header = new Header().parse(signedRegistrations.getJSONObject("header"));
            fcParams = signedRegistrations.getString("fcParams");
            assertions = new ArrayList<AuthenticationAssertion2>();
            JSONArray jAssertions = signedRegistrations.getJSONArray("assertions");
            if (jAssertions != null && jAssertions.length() > 0) {
                for (int i = 0; i < jAssertions.length(); i++) {
                    AuthenticationAssertion2 assertion = new AuthenticationAssertion2().parseFromJson(jAssertions.getJSONObject(i));
                    assertions.add(assertion);
                }
            }
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<AuthenticationAssertion2> getAssertions() {
        return assertions;
    }

    public String getFcParams() {
        return fcParams;
    }

    public Header getHeader() {
        return header;
    }

    public JSONObject toJson() {
        // Any unset part, or any null entry in the list, gives null instead of partial JSON. An
        // empty list produces "assertions": [].
        if (header == null || fcParams == null || assertions == null) return null;
        try {
            JSONObject res = new JSONObject();
            res.put("header", header.toJSONObject());
            res.put("fcParams", fcParams);
            JSONArray jAssertions = new JSONArray();
            for (AuthenticationAssertion2 assertion : assertions) {
                if (assertion == null) return null;
                jAssertions.put(assertion.toJson());
            }
            res.put("assertions", jAssertions);
            return res;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null from toJson is rethrown as NullPointerException so the single catch reports it and
     * returns null. Otherwise it wraps the object in a one-element array before unescaping.
     */
    public String toEncodedJson() {
        try {
            JSONObject json = toJson();
            if (json == null) {
                throw new NullPointerException();
            }
            JSONArray array = new JSONArray();
            array.put(json);
            return EncodingUtil.unescapeSlashes(array.toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
}
