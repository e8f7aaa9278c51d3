/*
 * Wraps a client response: status code, UAF request text, operation, lifetime, description, and
 * the parsed request object. parseResponse reads all of these from JSON text. For Reg, Auth and
 * Dereg it also parses the first element of the uafRequest array into a RegisterRequest,
 * AuthRequest or RegistrationRecord and stores it as response. toJson writes back statusCode,
 * uafRequest, op and lifetimeMillis, but not description or response.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientResponse {
    private int statusCode;
    private String uafRequest;
    private Operation operation;
    /**
     * Boxed so that toJson can omit the key while it is unset. Call getLifetimeMillis only after
     * setLifetimeMillis or parseResponse, since unboxing null there throws NullPointerException.
     */
    private Long lifetimeMillis;
    private String description;
    /**
     * Holds whichever parsed type matches operation, so callers cast it according to getOperation.
     */
    private Object response;

    public ClientResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public ClientResponse setLifetimeMillis(long lifetimeMillis) {
        this.lifetimeMillis = lifetimeMillis;
        return this;
    }

    public ClientResponse setOperation(Operation operation) {
        this.operation = operation;
        return this;
    }

    /**
     * Missing keys fall back to 0 from optInt/optLong and to the empty string from optString.
     * After parsing, lifetimeMillis is therefore non-null and uafRequest is never null. A JSON
     * error anywhere, including inside the switch, returns null.
     */
    public ClientResponse parseResponse(Operation op, String jsonText) {
        try {
            this.operation = op;
            JSONObject responseJson;
            try {
                responseJson = new JSONObject(jsonText);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            statusCode = responseJson.optInt("statusCode");
            description = responseJson.optString("description");
            uafRequest = responseJson.optString("uafRequest");
            lifetimeMillis = responseJson.optLong("lifetimeMillis");
            // uafRequest is read as JSON array text and only its first element is parsed, so
            // "[{...},{...}]" yields a response built from the first object. An empty array, or
            // text that is not an array, throws JSONException and the call returns null. For an
            // empty uafRequest, or an operation with no matching case, response stays null.
            if (!uafRequest.isEmpty()) {
                switch (op) {
                    case Reg:
                        JSONArray array = new JSONArray(uafRequest);
                        response = new RegisterRequest().parse(array.getJSONObject(0));
                        break;
                    case Auth:
                        array = new JSONArray(uafRequest);
                        // AuthRequest.parseFromJson reports its own failures as null, so response
                        // can be null even though this method returns this.
                        response = new AuthRequest().parseFromJson(array.getJSONObject(0));
                        break;
                    case Dereg:
                        array = new JSONArray(uafRequest);
                        response = new RegistrationRecord().fromJson(array.getJSONObject(0));
                        break;
                }
            }
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public ClientResponse setUafRequest(String uafRequest) {
        this.uafRequest = uafRequest;
        return this;
    }

    /**
     * Wraps the object in a one-element array, matching the array form that parseResponse reads
     * back. A failure is printed and leaves uafRequest unchanged.
     */
    public ClientResponse setUafRequestJson(JSONObject jsonObject) {
        try {
            JSONArray array = new JSONArray();
            array.put(jsonObject);
            this.uafRequest = array.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public String getDescription() {
        return description;
    }

    /**
     * statusCode is always written, as 0 if it was never set. The other keys appear only when
     * their fields are non-null.
     */
    public JSONObject toJson() {
        try {
            JSONObject response = new JSONObject();
            response.put("statusCode", statusCode);
            if (uafRequest != null) {
                response.put("uafRequest", uafRequest);
            }
            if (operation != null) {
                response.put("op", operation.name());
            }
            if (lifetimeMillis != null) {
                response.put("lifetimeMillis", lifetimeMillis);
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public long getLifetimeMillis() {
        return lifetimeMillis;
    }

    public Operation getOperation() {
        return operation;
    }

    public Object getResponse() {
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getUafRequest() {
        return uafRequest;
    }

    /**
     * Returns null if building or printing the JSON throws.
     */
    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
