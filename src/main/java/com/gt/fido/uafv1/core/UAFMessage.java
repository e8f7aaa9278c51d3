/*
 * Represents a message made of protocol text holding a JSON array of objects and optional
 * additional data holding a JSON object. The array and the additional object are parsed from those
 * strings, the additional object lazily through getAddObject. getJSONObject builds the wrapping
 * JSON once and caches it, while parse stores the object it was given as that cache.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAFMessage {
    private String uafProtocolMessage;
    private String additionalData;
    private JSONObject additionalObject;
    /**
     * Once set, getJSONObject returns it without rebuilding.
     */
    private JSONObject cachedJson;
    private JSONArray uafObjArray;

    public UAFMessage() {

    }

    public UAFMessage(String msg, String addData) {
        this.uafProtocolMessage = msg;
        this.additionalData = addData;
        this.cachedJson = null;
        try {
            // Text that is not a JSON array leaves uafObjArray null, which later makes getHeader
            // and getUAFObject return null.
            this.uafObjArray = new JSONArray(uafProtocolMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getAddObject() {
        // Parses once on success; malformed text leaves the object null, so parsing is retried,
        // and the error printed, on each later call.
        if (this.additionalObject == null && this.additionalData != null) {
            try {
                this.additionalObject = new JSONObject(this.additionalData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this.additionalObject;
    }

    public String getAdditionalData() {
        return this.additionalData;
    }

    public boolean getBooleanAdditional(String str, boolean z) {
        if (getAddObject() == null) {
            return z;
        }
        return getAddObject().optBoolean(str, z);
    }

    public Header getHeader() {
        try {
            // The header is read from the first array element only.
            JSONObject jsonHeader = this.uafObjArray.getJSONObject(0).getJSONObject("header");
            return new Header().parse(jsonHeader);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getIntAdditional(String key, int defaultValue) {
        return getAddObject() == null ? defaultValue : getAddObject().optInt(key, defaultValue);
    }

    public JSONObject getJSONObject() {
        try {
            if (this.cachedJson != null) {
                return this.cachedJson;
            }
            // Empty or missing protocol text yields null, which toString turns into a null result
            // through the caught NullPointerException.
            if (this.uafProtocolMessage == null || this.uafProtocolMessage.isEmpty()) {
                return null;
            }
            JSONObject json = new JSONObject();
            json.put("uafProtocolMessage", this.uafProtocolMessage);
            if (this.additionalData != null) {
                json.put("additionalData", this.additionalData);
            }
            this.cachedJson = json;
            return this.cachedJson;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Operation getOp() {
        try {
            return getHeader().getOperation();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getStringAdditional(String key) {
        if (getAddObject() == null) return null;
        String value = getAddObject().optString(key);
        // optString returns "" for a missing key, so an empty value and an absent key both come
        // back as null.
        return value.isEmpty() ? null : value;
    }

    public JSONArray getUAFObjArray() {
        return uafObjArray;
    }

    public JSONObject getUAFObject() {
        return getUAFObject(0);
    }

    public JSONObject getUAFObject(int n) {
        try {
            return this.uafObjArray.getJSONObject(n);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getUafProtocolMessage() {
        return this.uafProtocolMessage;
    }

    public UAFMessage parse(String json_str) {
        try {
            return parse(new JSONObject(json_str));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public UAFMessage parse(JSONObject JSONObject) {
        try {
            this.uafProtocolMessage = JSONObject.getString("uafProtocolMessage");
            this.uafObjArray = new JSONArray(uafProtocolMessage);
            // A null default keeps additionalData null when the key is absent.
            this.additionalData = JSONObject.optString("additionalData", null);
            if (this.additionalData != null) {
                // Malformed additional data does not fail the parse; only additionalObject stays
                // null.
                try {
                    this.additionalObject = new JSONObject(this.additionalData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.additionalObject = null;
                }
            }
            // Caching the input means toString reproduces the received object, including any keys
            // beyond the two read here.
            this.cachedJson = JSONObject;
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            return EncodingUtil.unescapeSlashes(getJSONObject().toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
}
