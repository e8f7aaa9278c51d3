/*
 * Wraps a JSON array of response messages and an optional context object for sending. The array
 * travels as a string: getJSONObject stores its text under "uafResponse", and parse reads that
 * string back and re-parses it as an array, so both sides must use this format.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendUAFResponse {
    private JSONArray uafResponse;
    private JSONObject context;

    public JSONObject getContext() {
        return context;
    }

    /**
     * Returns null until an array has been set by setUAFMessage or parse.
     */
    public JSONObject getJSONObject() {
        if (this.uafResponse == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("uafResponse", this.uafResponse.toString());
            if (this.context != null) {
                json.put("context", this.context);
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONArray getUafResponse() {
        return this.uafResponse;
    }

    public SendUAFResponse parse(String json_str) {
        try {
            return parse(new JSONObject(json_str));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public SendUAFResponse parse(JSONObject JSONObject) {
        try {
            // A missing key, or text that is not a JSON array, makes parse return null; fields set
            // earlier on this instance stay as they were.
            this.uafResponse = new JSONArray(JSONObject.getString("uafResponse"));
            if (JSONObject.has("context")) {
                this.context = JSONObject.getJSONObject("context");
            }
            return this;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public SendUAFResponse setContext(JSONObject context) {
        this.context = context;
        return this;
    }

    /**
     * A missing message or array leaves the current array untouched and returns null instead of
     * this, so chained calls must check for null.
     */
    public SendUAFResponse setUAFMessage(UAFMessage uafmessage) {
        try {
            if (uafmessage == null || uafmessage.getUAFObjArray() == null)
                throw new NullPointerException("Response UAFMessage is null!");
            this.uafResponse = uafmessage.getUAFObjArray();
            return this;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public SendUAFResponse setUserName(String userName) {
        try {
            // Replaces any existing context, so a context set earlier is discarded, not merged.
            this.context = new JSONObject();
            this.context.put("userName", userName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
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
