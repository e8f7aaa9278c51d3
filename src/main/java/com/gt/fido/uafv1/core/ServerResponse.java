/*
 * Carries a numeric status code and an optional description object for a server reply. When the
 * description holds a "result" array, each element describes one authenticator through the nested
 * AuthnrInfo type, which setExtraInfo writes and getExtraInfo reads back. parse and getJSONObject
 * convert the status and description from and to JSON.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
    /**
     * Keys shared by ServerResponse and AuthnrInfo, so writing and reading use the same names.
     */
    public final static String JK_result = "result";
    public final static String JK_aaid = "aaid";
    public final static String JK_keyID = "keyID";
    public final static String JK_userName = "userName";
    private int statusCode;
    private JSONObject description;

    public JSONObject getDescription() {
        return this.description;
    }

    /**
     * Returns null when there is no description or no "result" key, or when "result" is not an
     * array. An entry whose parse fails comes back as null; if an element is not an object the
     * loop stops there, so for [{...valid...}, 5] the result is [info, null].
     */
    public AuthnrInfo[] getExtraInfo() {
        AuthnrInfo[] authnrInfos = null;
        try {
            if (this.description != null && this.description.has(JK_result)) {
                JSONArray authnrInfo_array = this.description.getJSONArray(JK_result);
                authnrInfos = new AuthnrInfo[(authnrInfo_array.length())];
                for (int i = 0; i < authnrInfos.length; i++)
                    authnrInfos[i] = new AuthnrInfo().parse(authnrInfo_array.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authnrInfos;
    }

    public JSONObject getJSONObject() {
        try {
            JSONObject output = new JSONObject();
            output.put("statusCode", this.statusCode);
            if (this.description != null) {
                output.put("description", this.description);
            }
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public ServerResponse parse(String json_str) {
        try {
            JSONObject JSONObject = new JSONObject(json_str);
            this.statusCode = JSONObject.getInt("statusCode");
            // optJSONObject yields null when the key is absent or not an object, so description is
            // optional while statusCode is required.
            this.description = JSONObject.optJSONObject("description");
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setDescription(JSONObject jsonDescription) {
        this.description = jsonDescription;
    }

    /**
     * Overwrites the whole description with {"result":[...]}, dropping other keys; a null array
     * throws before the assignment, so the old description stays.
     */
    public ServerResponse setExtraInfo(AuthnrInfo[] authnrInfos) {
        try {
            JSONArray jsonAuthnrs = new JSONArray();
            for (AuthnrInfo authnrInfo : authnrInfos) {
                jsonAuthnrs.put(authnrInfo.getJSONObject());
            }
            this.description = new JSONObject();
            this.description.put(JK_result, jsonAuthnrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public void setStatusCode(int code) {
        this.statusCode = code;
    }

    @Override
    public String toString() {
        try {
            return getJSONObject().toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class AuthnrInfo {
        public String aaid;
        public String keyID;
        public String userName;
        public String resultDesc;
        public int resultCode;

        public AuthnrInfo() {
        }

        public AuthnrInfo(String aaid, String keyID, String userName, String desc, int num) {
            this.aaid = aaid;
            this.keyID = keyID;
            this.userName = userName;
            resultDesc = desc;
            resultCode = num;
        }

        public JSONObject getJSONObject() {
            try {
                JSONObject json = new JSONObject();
                // A null aaid throws here and the method returns null; with org.json, a null keyID
                // or userName leaves that key out.
                json.put(ServerResponse.JK_aaid, aaid.toString());
                json.put(ServerResponse.JK_keyID, keyID);
                json.put(ServerResponse.JK_userName, userName);
                json.put("resultDesc", resultDesc);
                json.put("resultCode", resultCode);
                return json;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public AuthnrInfo parse(JSONObject JSONObject) {
            if (JSONObject == null)
                return null;
            try {
                // Every field is required; a missing one makes parse return null while leaving
                // fields read before it assigned.
                aaid = JSONObject.getString(ServerResponse.JK_aaid);
                keyID = JSONObject.getString(ServerResponse.JK_keyID);
                final String jK_userName = ServerResponse.JK_userName;
                // If "userName" is absent the lowercase "username" is read instead; if neither
                // exists getString throws and parse returns null.
                userName = JSONObject.getString(!JSONObject.has(jK_userName) ? jK_userName.toLowerCase() : jK_userName);
                resultDesc = JSONObject.getString("resultDesc");
                resultCode = JSONObject.getInt("resultCode");
                return this;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
