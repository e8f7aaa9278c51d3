/*
 * Pairs an aaid value with a key ID and converts the pair to and from a JSON object with the keys
 * "aaid" and "keyID"; RegistrationRecord builds its authenticator list from these pairs.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class AaidKeyId
{
    private AaidKey aaid;
    private KeyId keyId;

    public AaidKey getAaid()
    {
        return aaid;
    }

    public AaidKeyId()
    {
        super();
    }
    
    public AaidKeyId(String aaid, String keyId)
    {
        this.aaid = new AaidKey(aaid);
        this.keyId = new KeyId(keyId);
    }

    /**
     * Fills this instance in place and returns it, so use a fresh instance per entry. If either
     * key is absent, the trace is printed and null is returned, though aaid may already have been
     * overwritten.
     */
    public AaidKeyId fromJson(JSONObject uakd)
    {
        try
        {
            aaid = new AaidKey(uakd.getString("aaid"));
            keyId = new KeyId(uakd.getString("keyID"));
            return this;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requires both fields to be set, either by the two-argument constructor or by a successful
     * fromJson.
     */
    public JSONObject toJson()
    {
        try
        {
            JSONObject aakd = new JSONObject();
            aakd.put("aaid", aaid.toString());
            aakd.put("keyID", keyId.toString());
            return aakd;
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

}
