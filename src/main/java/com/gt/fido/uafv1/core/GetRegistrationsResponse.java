/*
 * Holds an application's registrations as Deregistration entries and converts them to and from the
 * appRegs JSON form. parse fills the array in place and returns this, so one object can be reused.
 * toJSONObject writes the entries back in array order.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ASM GetRegistrations output: {"appRegs": [{"appID", "keyIDs"}, ...]}.
 */
public class GetRegistrationsResponse {
    private Deregistration[] appRegs;

    public GetRegistrationsResponse() {
    }

    public GetRegistrationsResponse(Deregistration[] appRegs) {
        this.appRegs = appRegs;
    }

    /**
     * Returns null when appRegs is missing.
     */
    public GetRegistrationsResponse parse(JSONObject json) {
        try {
            JSONArray array = json.getJSONArray("appRegs");
            // The array is assigned before its elements are read, so if one element is not an
            // object, appRegs stays partly filled with nulls and the method returns null.
            appRegs = new Deregistration[array.length()];
            for (int i = 0; i < array.length(); i++) {
                appRegs[i] = new Deregistration().parse(array.getJSONObject(i));
            }
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONArray array = new JSONArray();
        // appRegs must be set first, by the constructor or by a successful parse, or this loop has
        // no array to walk.
        for (Deregistration reg : appRegs) {
            array.put(reg.toJSONObject());
        }
        return new JSONObject().put("appRegs", array);
    }

    public Deregistration[] getAuthenticators() {
        return appRegs;
    }
}
