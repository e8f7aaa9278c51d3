/*
 * Reads JSON fields without throwing: a missing or unconvertible key yields "" for strings and 0
 * for longs instead of a JSONException.
 */
package com.lorvalia.business.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONPayload {
    String getStringOrEmpty(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    long getLongOrZero(JSONObject json, String key) {
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            return 0;
        }
    }
}
