/*
 * Decodes and encodes the response envelope JSON with the keys "statusCode", "responseData" and
 * "exts". parse reads the status code and extensions first, then chooses the payload decoder from
 * the ClientOperation. The decoders are RegistrationAssertion, AuthenticationAssertion,
 * AuthenticatorInfoList and GetRegistrationsResponse, with no payload for Deregister. toJSONObject
 * works the other way: it casts the stored payload to the class that matches the operation, so
 * both directions must use the same operation.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response envelope holding a status code, an optional payload and extensions. The payload's class
 * depends on the ClientOperation passed to parse and toJSONObject.
 */
public class Response2 {
    private int statusCode;
    private String token;
    /**
     * Its runtime class depends on the operation given to parse or the constructor; callers of
     * getResponseData must cast to match.
     */
    private Object responseData;
    private String message;
    private Extension[] extensions;

    /**
     * Status code values held as shorts; getErrorCode gives meaning only to code0 and code3.
     */
    public interface Codes {
        short code0 = 0;
        short code1 = 1;
        short code2 = 2;
        short code3 = 3;
        short code4 = 4;
        short code9 = 9;
        short code11 = 11;
        short code14 = 14;
        short code15 = 15;
        short code16 = 16;
        short code17 = 17;
    }

    public Response2() {
    }

    public Response2(int statusCode, Object responseData, Extension[] extensions) {
        this.statusCode = statusCode;
        this.responseData = responseData;
        this.extensions = extensions;
    }

    public Response2 parse(ClientOperation type, String response) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            // statusCode is required: getInt throws JSONException when it is missing, and parse
            // returns null.
            this.statusCode = json.getInt("statusCode");
            // optJSONObject gives null for a missing or non-object "responseData"; in that case
            // parse returns after the extensions, and any earlier responseData is left unchanged.
            JSONObject data = json.optJSONObject("responseData");

            JSONArray exts = json.optJSONArray("exts");
            // Extensions are read before the payload, so they are kept even when there is no
            // payload.
            if (exts != null && exts.length() > 0) {
                this.extensions = new Extension[exts.length()];
                for (int i = 0; i < exts.length(); i++) {
                    Extension extension = new Extension();
                    this.extensions[i] = extension.fromJson(exts.getJSONObject(i));
                }
            }

            if (data == null) {
                return this;
            }
            switch (type) {
                case Register: {
                    RegistrationAssertion data2 = new RegistrationAssertion();
                    // A null result from the sub-parser is stored as is, so responseData can be
                    // null even when "responseData" was present.
                    data2 = data2.parse(data);
                    this.responseData = data2;
                }
                break;
                case Authenticate: {
                    AuthenticationAssertion data2 = new AuthenticationAssertion();
                    data2 = data2.parse(data);
                    this.responseData = data2;
                }
                break;
                case Deregister: {
                    // Deregister has no payload; any earlier responseData is cleared.
                    this.responseData = null;
                }
                break;
                case GetInfo: {
                    AuthenticatorInfoList data2 = new AuthenticatorInfoList();
                    // AuthenticatorInfoList is decoded through fromJson rather than parse.
                    data2 = data2.fromJson(data);
                    this.responseData = data2;
                }
                break;
                case GetRegistrations: {
                    GetRegistrationsResponse data2 = new GetRegistrationsResponse();
                    data2 = data2.parse(data);
                    this.responseData = data2;
                }
                break;
                default:
                    break;
            }
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject toJSONObject(ClientOperation type) {
        try {
            JSONObject json = new JSONObject();
            json.put("statusCode", statusCode);
            // The payload is written only when both the data and the type are present; for
            // Deregister or the default case the empty JSONObject created below is written, giving
            // "responseData": {}.
            if (this.responseData != null && type != null) {
                JSONObject data = new JSONObject();
                switch (type) {
                    case Register:
                        // The cast throws ClassCastException if the payload belongs to another
                        // operation; the outer catch then returns null.
                        RegistrationAssertion data1 = (RegistrationAssertion) this.responseData;
                        data = data1.toJSONObject();
                        break;
                    case Authenticate:
                        AuthenticationAssertion data2 = (AuthenticationAssertion) this.responseData;
                        data = data2.toJSONObject();
                        break;
                    case Deregister:
                        break;
                    case GetInfo:
                        AuthenticatorInfoList data3 = (AuthenticatorInfoList) this.responseData;
                        data = data3.toJson();
                        break;
                    case GetRegistrations:
                        GetRegistrationsResponse data4 = (GetRegistrationsResponse) this.responseData;
                        data = data4.toJSONObject();
                        break;
                    default:
                        break;
                }
                // If the payload's own converter returned null, put removes the key, so
                // "responseData" is left out.
                json.put("responseData", data);
            }
            // Unlike parse, an empty but non-null extensions array is written as "exts": [].
            if (this.extensions != null) {
                JSONArray exts = new JSONArray();
                for (Extension e : this.extensions) {
                    exts.put(e.toJson());
                }
                json.put("exts", exts);
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Extension[] getExtensions() {
        return extensions;
    }

    public Object getResponseData() {
        return responseData;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setResponseData(Object responseData) {
        this.responseData = responseData;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getToken() {
        return token;
    }

    @Deprecated
    public ErrorCode getErrorCode() {
        // The int statusCode is compared with the widened short constants; only 0 maps to NO_ERROR
        // and 3 to USER_CANCELLED, so 1 or 9, for example, gives UNKNOWN.
        switch (statusCode) {
            case Codes.code0:
                return ErrorCode.NO_ERROR;
            case Codes.code3:
                return ErrorCode.USER_CANCELLED;
        }
        return ErrorCode.UNKNOWN;
    }

    public String getMessage() {
        return message;
    }

    public String toJsonString(ClientOperation type) {
        try {
            // toJSONObject returns null on failure; the resulting NullPointerException is caught,
            // so the method returns null.
            return toJSONObject(type).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
