/*
 * Holds the app ID, username, final challenge and attestation type of a registration, and maps
 * them to and from the JSON keys "appID", "username", "finalChallenge" and "attestationType".
 * parse fills this instance in place and returns it, or returns null on any failure. toJSONObject
 * writes all four fields.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationData {
    private String appId;
    private String username;
    private String finalChallenge;
    /**
     * Defaults to 0 when it has not been set by a constructor or by parse.
     */
    private short attestationType;

    public RegistrationData() {
    }

    public RegistrationData(String appId, String username, String finalChallenge, short attestationType) {
        this.appId = appId;
        this.username = username;
        this.finalChallenge = finalChallenge;
        this.attestationType = attestationType;
    }

    public RegistrationData parse(String data) {
        JSONObject json = null;
        try {
            json = new JSONObject(data);
            return this.parse(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public RegistrationData parse(JSONObject json) {
        try {
            this.appId = json.getString("appID");
            this.username = json.getString("username");
            this.finalChallenge = json.getString("finalChallenge");
            // The cast keeps only the low 16 bits: 65537 becomes 1, and 40000 becomes -25536.
            this.attestationType = (short) json.getInt("attestationType");
            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAppId() {
        return appId;
    }

    public short getAttestationType() {
        return attestationType;
    }

    public String getFinalChallenge() {
        return finalChallenge;
    }

    public JSONObject toJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("appID", this.appId);
            json.put("username", this.username);
            json.put("finalChallenge", this.finalChallenge);
            // The short is widened to int and written as a JSON number.
            json.put("attestationType", this.attestationType);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        // toJSONObject returns null only after a JSONException; the NullPointerException that
        // follows is caught, and null is returned.
        try {
            return this.toJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

}
