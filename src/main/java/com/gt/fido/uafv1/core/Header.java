/*
 * Models the protocol header: version, operation, app ID, server data and optional extensions. It
 * converts them to and from the JSON keys "upv", "op", "appID", "serverData" and "exts". parse
 * validates fields as it reads them and returns null on any failure; fields set before the failure
 * stay in place. toJSONObject writes a JSON null for a missing app ID and leaves out serverData
 * and exts when they are absent. The setters allow a header to be built or edited before it is
 * serialised.
 */
package com.gt.fido.uafv1.core;

import com.gt.fido.uafv1.client.DEBUG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Header {
    private Version version;
    private Operation operation;
    private String appId;
    private String serverData;
    private Extension[] extensions;

    public Header() {
    }

    public Header(Version version, Operation operation, String appId, String serverData) {
        this.version = version;
        this.operation = operation;
        this.appId = appId;
        this.serverData = serverData;
    }

    public Header parse(JSONObject json) {
        try {
            JSONObject vp = json.getJSONObject("upv");
            // Version.parse signals failure with null; turning that into an exception rejects the
            // whole header.
            version = new Version().parse(vp);
            if (version == null)
                throw new FidoException("null upv");
            // Operation.valueOf throws IllegalArgumentException for a name that is not an enum
            // constant; the catch-all below then returns null.
            operation = Operation.valueOf(json.getString("op"));
            appId = json.optString("appID");
            // The literal text "null" is mapped back to Java null, matching how toJSONObject
            // writes a missing app ID as JSON null.
            if (appId.equals("null"))
                appId = null;
            if (DEBUG.ENABLE_CONFORMITY_CHECK && appId != null && !appId.isEmpty()) {
                if (appId.getBytes().length > 512)
                    throw new FidoException("AppID too long: " + appId.getBytes().length);
                if (appId.toLowerCase().startsWith("http://"))
                    throw new FidoException("AppID not HTTPS");
            }

            // optString yields "" when the key is missing, so after parse serverData is never
            // null, and toJSONObject then writes "serverData": "". The 1536-byte limit applies
            // whether or not the conformity flag is set.
            serverData = json.optString("serverData");
            if (serverData != null && !serverData.isEmpty())
                if (serverData.getBytes().length > 1536)
                    throw new FidoException("serverData too long: " + serverData.getBytes().length);

            JSONArray exts = json.optJSONArray("exts");
            // An empty "exts" array leaves extensions null; toJSONObject likewise leaves out empty
            // arrays.
            if (exts != null && exts.length() > 0) {
                this.extensions = new Extension[exts.length()];
                for (int i = 0; i < exts.length(); i++) {
                    Extension extension = new Extension();
                    this.extensions[i] = extension.fromJson(exts.getJSONObject(i));
                }
            }
            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject toJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            // version and operation must be set; a null one throws NullPointerException, which
            // this JSONException handler does not catch.
            json.put("upv", version.getJSONObject());
            json.put("op", operation.toString());
            json.put("appID", (appId == null ? JSONObject.NULL : appId));
            if (serverData != null) {
                json.put("serverData", serverData);
            }
            if (extensions != null && extensions.length > 0) {
                JSONArray exts = new JSONArray();
                for (Extension e : extensions) {
                    exts.put(e.toJson());
                }
                json.put("exts", exts);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServerData() {
        return serverData;
    }

    public void setServerData(String serverData) {
        this.serverData = serverData;
    }

    public Extension[] getExtensions() {
        return extensions;
    }

    public void setExtensions(Extension[] extensions) {
        this.extensions = extensions;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }
}
