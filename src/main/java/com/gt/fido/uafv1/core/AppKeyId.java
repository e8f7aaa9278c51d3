/*
 * Holds an application ID and a key ID and converts them to and from JSON under the keys "appID"
 * and "keyID", starting from either raw text or a parsed object. Parsing fills the receiver and
 * returns it, or returns null on failure. toString renders the same JSON that toJson builds.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class AppKeyId
{
    private String appId;

    private KeyId keyId;

    public AppKeyId()
    {
        super();
    }
    
    public AppKeyId(String appId, String keyId)
    {
        this.appId = appId;
        this.keyId = new KeyId(keyId);
    }

    /**
     * Malformed text yields null here; otherwise the result is whatever fromJson returns, which
     * may also be null.
     */
    public AppKeyId fromJsonString(String akd)
    {
        try
        {
            return fromJson(new JSONObject(akd));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Catches any exception, not only JSON errors, so a missing key returns null. appId may
     * already have been replaced when only keyID is missing.
     */
    public AppKeyId fromJson(JSONObject uakd)
    {
        try
        {
            appId = uakd.getString("appID");
            keyId = new KeyId(uakd.getString("keyID"));
            return this;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public String getAppId()
    {
        return appId;
    }

    public JSONObject toJson()
    {
        try
        {
            JSONObject uakd = new JSONObject();
            uakd.put("appID", appId);
            // Writes the key through getValue, whereas AaidKeyId writes through toString; keyId
            // must be set.
            uakd.put("keyID", keyId.getValue());
            return uakd;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public KeyId getKeyId()
    {
        return keyId;
    }

    /**
     * Returns null instead of throwing when toJson returns null or keyId is unset.
     */
    @Override
    public String toString()
    {
        try {
            return toJson().toString();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

}
