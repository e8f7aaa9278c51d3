/*
 * Pairs a Header with an array of AaidKeyId entries and converts the record to and from JSON under
 * "header" and "authenticators". The header is required, while the authenticator list is optional
 * in both directions. AaidKeyId reads and writes each entry.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationRecord
{
    private Header header;

    private AaidKeyId[] authenticators;

    public RegistrationRecord()
    {
        super();
    }
    
    public RegistrationRecord(Header header, AaidKeyId[] authenticators)
    {
        this.header = header;
        this.authenticators = authenticators;
    }

    /**
     * "header" must be present, otherwise this returns null. "authenticators" is read with
     * optJSONArray, so a missing key, a non-array value or an empty array leaves the field
     * unchanged and still returns this.
     */
    public RegistrationRecord fromJson(JSONObject raw)
    {
        try
        {
            header = new Header().parse(raw.getJSONObject("header"));

            JSONArray authenticators = raw.optJSONArray("authenticators");
            if(authenticators != null && authenticators.length() > 0)
            {
                this.authenticators = new AaidKeyId[authenticators.length()];
                for(int i = 0; i < authenticators.length(); i++)
                {
                    // AaidKeyId.fromJson returns null for an entry lacking either key, and that
                    // null is stored as is.
                    this.authenticators[i] = new AaidKeyId().fromJson(authenticators.getJSONObject(i));
                }
            }
            return this;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public AaidKeyId[] getAuthenticators()
    {
        return authenticators;
    }

    public Header getHeader()
    {
        return header;
    }

    /**
     * header must be set. A null authenticators array omits the key, which matches the optional
     * read in fromJson.
     */
    public JSONObject toJson()
    {
        try
        {
            JSONObject raw = new JSONObject();
            raw.put("header", header.toJSONObject());

            if(authenticators != null)
            {
                JSONArray authenticators = new JSONArray();
                for(AaidKeyId a: this.authenticators)
                {
                    authenticators.put(a.toJson());
                }
                raw.put("authenticators", authenticators);
            }
            return raw;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null instead of throwing when header is unset or toJson fails.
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
