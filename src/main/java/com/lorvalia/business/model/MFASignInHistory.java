/*
 * Parses one sign-in history entry's status, date and location. Unlike the JSONPayload helpers, it
 * throws JSONException when any of these keys is missing.
 */
package com.lorvalia.business.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MFASignInHistory {
    private Date date;
    private String location;
    private String status;

    public MFASignInHistory(JSONObject json) throws JSONException {
        status = json.getString(MfaDefines.HistoryKeys.JSON_KEY_STATUS);
        // The stored number is taken as milliseconds since the epoch, which is what Date(long)
        // expects.
        date = new Date(json.getLong(MfaDefines.HistoryKeys.JSON_KEY_DATE));
        location = json.getString(MfaDefines.HistoryKeys.JSON_KEY_LOCATION);
    }

    public Date getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }

    public String getStatus() {
        return status;
    }
}
