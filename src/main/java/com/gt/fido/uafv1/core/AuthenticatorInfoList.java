/*
 * Wraps an array of AuthenticatorInfo objects under the JSON key "Authenticators". Each entry is
 * read through AuthenticatorInfo.parse and written back through its getJSONObject. The parse
 * methods fill the receiver and return it, or return null when the input is null or malformed or
 * lacks the key.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorInfoList
{
    private AuthenticatorInfo[] authenticators;

    public AuthenticatorInfoList()
    {
        super();
    }
    
    public AuthenticatorInfoList(AuthenticatorInfo[] authenticators)
    {
        this.authenticators = authenticators;
    }

    public AuthenticatorInfoList fromJsonString(String sis)
    {
        if(sis == null)
        {
            return null;
        }
        try
        {
            return fromJson(new JSONObject(sis));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An empty array leaves the authenticators field as it was, which is null on a new instance,
     * yet still returns this. Whatever parse returns for an element is stored without a check.
     */
    public AuthenticatorInfoList fromJson(JSONObject sis)
    {
        try
        {
            // A missing "Authenticators" key makes getJSONArray throw, so the method ends in the
            // catch and returns null.
            JSONArray authenticators = sis.getJSONArray("Authenticators");
            if(authenticators != null && authenticators.length() > 0)
            {
                this.authenticators = new AuthenticatorInfo[authenticators.length()];
                for(int i = 0; i < authenticators.length(); i++)
                {
                    this.authenticators[i] = new AuthenticatorInfo().parse(authenticators.getJSONObject(i));
                }
            }
            return this;
        }
        catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public AuthenticatorInfo[] getAuthenticators()
    {
        return authenticators;
    }

    /**
     * Requires the authenticators array to be set, and a parse of an empty array does not set it.
     */
    public JSONObject toJson()
    {
        try
        {
            JSONArray ais = new JSONArray();
            for(AuthenticatorInfo i:authenticators)
            {
                ais.put(i.getJSONObject());
            }
            JSONObject ail = new JSONObject();
            ail.put("Authenticators", ais);
            return ail;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null rather than throwing when toJson fails or the array is unset.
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
