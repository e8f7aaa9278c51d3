/*
 * Carries the app ID, optional key IDs, final challenge and optional transaction contents of an
 * authentication request, and maps them to and from JSON. It uses the keys "appID", "keyIDs",
 * "finalChallenge" and "transaction". parse(String) builds a JSONObject and delegates to
 * parse(JSONObject), which fills this instance in place; both return null on failure. toJSONObject
 * writes the two arrays only when their fields are non-null, so arrays that were absent when
 * parsed stay absent when written back.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationRequest {
    private String appId;
    /**
     * null means the request had no "keyIDs"; an empty array means it had an empty one.
     */
    private String[] keyIds;
    private String finalChallenge;
    private TransactionContent[] transaction;

    public AuthenticationRequest() {
    }

    public AuthenticationRequest(String appId, String[] keyIds, String finalChallenge, TransactionContent[] transaction) {
        this.appId = appId;
        this.keyIds = keyIds;
        this.finalChallenge = finalChallenge;
        this.transaction = transaction;
    }

    public AuthenticationRequest parse(String data) {
        JSONObject json = null;
        try {
            json = new JSONObject(data);
            return this.parse(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public AuthenticationRequest parse(JSONObject json) {
        try {
            // "appID" and "finalChallenge" are required; getString throws when either is missing,
            // and the catch below returns null.
            this.appId = json.getString("appID");
            if (json.has("keyIDs")) {
                JSONArray keyIDs = json.getJSONArray("keyIDs");
                this.keyIds = new String[keyIDs.length()];
                for (int i = 0; i < keyIDs.length(); i++) {
                    this.keyIds[i] = keyIDs.getString(i);
                }
            }
            this.finalChallenge = json.getString("finalChallenge");
            if (json.has("transaction")) {
                JSONArray transaction = json.getJSONArray("transaction");
                this.transaction = new TransactionContent[transaction.length()];
                for (int i = 0; i < transaction.length(); i++) {
                    TransactionContent tc = new TransactionContent();
                    // Each element is decoded by TransactionContent.fromJson, and whatever it
                    // returns is stored as is.
                    this.transaction[i] = tc.fromJson(transaction.getJSONObject(i));
                }
            }
            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public String[] getKeyIds() {
        return keyIds;
    }

    public String getAppId() {
        return appId;
    }

    public String getFinalChallenge() {
        return finalChallenge;
    }

    public TransactionContent[] getTransaction() {
        return transaction;
    }


    public JSONObject toJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("appID", this.appId);
            // Optional arrays are written only when present, matching the json.has checks in
            // parse.
            if (this.keyIds != null) {
                JSONArray keyIDs = new JSONArray();
                for (String keyID : this.keyIds) {
                    keyIDs.put(keyID);
                }
                json.put("keyIDs", keyIDs);
            }
            json.put("finalChallenge", this.finalChallenge);
            if (this.transaction != null) {
                JSONArray tcjson = new JSONArray();
                for (TransactionContent content : this.transaction) {
                    // Elements are appended in array order using each TransactionContent's own
                    // toJson.
                    tcjson.put(content.toJson());
                }
                json.put("transaction", tcjson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            return this.toJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }
}
