/*
 * Builds and reads request messages as JSON objects with a requestType, an asmVersion and, for
 * most types, an authenticatorIndex and type-specific args. Each builder method overwrites fields
 * on this instance, caches the built JSONObject in json and returns this, and toString serializes
 * that cached object. parse does the reverse, filling the fields from JSON and choosing the args
 * class from requestType.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class AsmRequest {
    private ClientOperation requestType;
    private Version asmVersion;
    private byte authenticatorIndex;
    private ExtensionEntry[] extensions;
    private Object args;
    /**
     * Last built JSON, or the JSON read by parse(String); it stays null until one of those sets
     * it, and toString depends on it.
     */
    private JSONObject json;

    /**
     * The version is fixed at 1.0 here; args is not cleared, so a value left by an earlier builder
     * call on the same instance is still returned by getArgs.
     */
    public AsmRequest getRegistrationsRequest(byte authnrIdx) {
        this.requestType = ClientOperation.GetRegistrations;
        this.asmVersion = new Version(1, 0);
        this.authenticatorIndex = authnrIdx;
        try {
            JSONObject json = new JSONObject();
            json.put("requestType", this.requestType.toString());
            json.put("asmVersion", this.asmVersion.getJSONObject());
            json.put("authenticatorIndex", this.authenticatorIndex);
            this.json = json;
        } catch (JSONException e) {
            // A failure at any put leaves the fields above assigned but json null, so toString
            // then returns null.
            e.printStackTrace();
            this.json = null;
        }
        return this;
    }

    public AsmRequest registerRequest(byte authenticatorIdx, RegistrationData regData) {
        this.requestType = ClientOperation.Register;
        this.asmVersion = new Version(1, 0);
        this.authenticatorIndex = authenticatorIdx;
        this.args = regData;
        try {
            JSONObject json = new JSONObject();
            json.put("requestType", this.requestType.toString());
            json.put("asmVersion", this.asmVersion.getJSONObject());
            json.put("authenticatorIndex", this.authenticatorIndex);
            json.put("args", regData.toJSONObject());
            this.json = json;
        } catch (JSONException e) {
            e.printStackTrace();
            this.json = null;
        }
        return this;
    }

    public AsmRequest authenticateRequest(byte authenticatorIdx, AuthenticationRequest authReq) {
        this.requestType = ClientOperation.Authenticate;
        this.asmVersion = new Version(1, 0);
        this.authenticatorIndex = authenticatorIdx;
        this.args = authReq;
        try {
            JSONObject json = new JSONObject();
            json.put("requestType", this.requestType.toString());
            json.put("asmVersion", this.asmVersion.getJSONObject());
            json.put("authenticatorIndex", this.authenticatorIndex);
            json.put("args", authReq.toJSONObject());
            this.json = json;
        } catch (JSONException e) {
            e.printStackTrace();
            this.json = null;
        }
        return this;
    }

    public AsmRequest deregisterRequest(byte authenticatorIdx, AppKeyId appKeyId) {
        this.requestType = ClientOperation.Deregister;
        this.asmVersion = new Version(1, 0);
        this.authenticatorIndex = authenticatorIdx;
        this.args = appKeyId;
        try {
            JSONObject json = new JSONObject();
            json.put("requestType", this.requestType.toString());
            json.put("asmVersion", this.asmVersion.getJSONObject());
            json.put("authenticatorIndex", this.authenticatorIndex);
            json.put("args", appKeyId.toJson());
            this.json = json;
        } catch (JSONException e) {
            e.printStackTrace();
            this.json = null;
        }
        return this;
    }

    /**
     * Unlike parse(JSONObject), this also caches the parsed object in json, so toString afterwards
     * returns the input as parsed; malformed text returns null.
     */
    public AsmRequest parse(String json_str) {
        try {
            return parse((this.json = new JSONObject(json_str)));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public AsmRequest parse(JSONObject json) {
        try {
            // valueOf needs the exact constant name; an unknown name throws
            // IllegalArgumentException, which is caught below, and the method returns null.
            this.requestType = ClientOperation.valueOf(json.getString("requestType"));
            JSONObject asm_version = json.getJSONObject("asmVersion");
            // Version.parse returns null instead of throwing when major or minor is missing, so
            // asmVersion can end up null while this parse still succeeds.
            this.asmVersion = new Version().parse(asm_version);
            // GetInfo requests carry no index, so
            // {"requestType":"GetInfo","asmVersion":{"major":1,"minor":0}} parses with
            // authenticatorIndex left unchanged.
            if (this.requestType != ClientOperation.GetInfo)
                this.authenticatorIndex = (byte) json.getInt("authenticatorIndex");
            // Only these three types carry args; for any other type args keeps whatever it held
            // before.
            switch (this.requestType) {
                case Authenticate: {
                    JSONObject authReq_json = json.getJSONObject("args");
                    this.args = new AuthenticationRequest().parse(authReq_json);
                    break;
                }
                case Register: {
                    JSONObject regData_json = json.getJSONObject("args");
                    this.args = new RegistrationData().parse(regData_json);
                    break;
                }
                case Deregister: {
                    JSONObject appKeyId_json = json.getJSONObject("args");
                    this.args = new AppKeyId().fromJson(appKeyId_json);
                    break;
                }
            }
            return this;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Object getArgs() {
        return this.args;
    }

    public Version getAsmVersion() {
        return this.asmVersion;
    }

    public byte getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public ExtensionEntry[] getExtensions() {
        return this.extensions;
    }

    public AsmRequest getInfoRequest() {
        this.requestType = ClientOperation.GetInfo;
        this.asmVersion = new Version(1, 0);
        try {
            JSONObject json = new JSONObject();
            json.put("requestType", this.requestType.toString());
            json.put("asmVersion", this.asmVersion.getJSONObject());
            this.json = json;
        } catch (JSONException e) {
            e.printStackTrace();
            this.json = null;
        }
        return this;
    }

    public ClientOperation getRequestType() {
        return requestType;
    }

    @Override
    public String toString() {
        try {
            // A null json, from a failed build or an instance never built, raises
            // NullPointerException here, which is caught and turned into a null result.
            return EncodingUtil.unescapeSlashes(this.json.toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
}
