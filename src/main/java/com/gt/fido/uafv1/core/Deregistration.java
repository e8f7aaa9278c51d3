/*
 * Holds an app ID and a list of KeyId objects for a deregistration message, and converts between
 * this object and JSON with "appID" plus a required "keyIDs" string array. parse fills the fields
 * in place and returns null on failure. toJSONObject writes each KeyId through its toString, while
 * getKeyIdStrings reads each one through getValue.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deregistration {
    private String appId;
    private KeyId[] keyIds;

    public Deregistration() {
    }

    /**
     * strKeyIds must be non-null; each string is wrapped in a new KeyId, in the same order.
     */
    public Deregistration(String appId, String[] strKeyIds) {
        this.appId = appId;
        this.keyIds = new KeyId[strKeyIds.length];
        for (int i = 0; i < strKeyIds.length; i++)
            keyIds[i] = new KeyId(strKeyIds[i]);
    }

    public Deregistration parse(JSONObject json) {
        try {
            this.appId = json.getString("appID");
            // "keyIDs" is required here; if the array is missing, getJSONArray throws and the
            // method returns null.
            JSONArray array = json.getJSONArray("keyIDs");
            this.keyIds = new KeyId[array.length()];
            for (int i = 0; i < array.length(); i++) {
                keyIds[i] = new KeyId(array.getString(i));
            }
            return this;
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAppId() {
        return appId;
    }

    public JSONObject toJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("appID", this.appId);
            JSONArray array = new JSONArray();
            for (KeyId key : keyIds) {
                array.put(key.toString());
            }
            json.put("keyIDs", array);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    public String[] getKeyIdStrings()
    {
        // Returns an empty array rather than null when no key IDs are held.
        if (keyIds == null) return new String[0];
        String[] strKeyIds = new String[this.keyIds.length];
        for (int i = 0; i < keyIds.length; i++)
            strKeyIds[i] = keyIds[i].getValue();
        return strKeyIds;
    }
    public KeyId[] getKeyIds() {
        return keyIds;
    }
}
