/*
 * Holds four optional channel binding strings and maps them to and from JSON, where the public key
 * field uses the key "cid_pubkey". Unlike the other parsers in this package, parsing here returns
 * this even on bad input, leaving the fields as they were, so ClientData always gets an object.
 * toJson writes only the fields that are set, and toString turns escaped slashes in the JSON text
 * back into plain ones.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelBinding
{
    private String serverEndPoint;
    private String tlsServerCertificate;
    private String tlsUnique;
    private String cidPubkey;

    public ChannelBinding()
    {
        super();
    }

    public ChannelBinding(String serverEndPoint, String tlsServerCertificate, String tlsUnique, String cidPubkey)
    {
        this.serverEndPoint = serverEndPoint;
        this.tlsServerCertificate = tlsServerCertificate;
        this.tlsUnique = tlsUnique;
        this.cidPubkey = cidPubkey;
    }

    /**
     * Malformed text returns this unchanged instead of null, so callers such as the ClientData
     * constructor always receive an instance.
     */
    public ChannelBinding fromJsonString(String cb)
    {
        try
        {
            return fromJson(new JSONObject(cb));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return this;
        }
    }

    /**
     * Each key is read only when present, so absent keys keep their current values. If getString
     * rejects a present value, the remaining reads are skipped but this is still returned.
     */
    public ChannelBinding fromJson(JSONObject cb)
    {
        try
        {
            if(cb.has("serverEndPoint"))
            {
                serverEndPoint = cb.getString("serverEndPoint");
            }
            if(cb.has("tlsServerCertificate"))
            {
                tlsServerCertificate = cb.getString("tlsServerCertificate");
            }
            if(cb.has("tlsUnique"))
            {
                tlsUnique = cb.getString("tlsUnique");
            }
            if(cb.has("cid_pubkey"))
            {
                cidPubkey = cb.getString("cid_pubkey");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Null fields are left out instead of being written as null or empty strings, so a binding
     * with nothing set serializes as {}.
     */
    public JSONObject toJson()
    {
        JSONObject c = new JSONObject();
        try
        {
            if(serverEndPoint != null)
            {
                c.put("serverEndPoint", serverEndPoint);
            }
            if(tlsServerCertificate != null)
            {
                c.put("tlsServerCertificate", tlsServerCertificate);
            }
            if(tlsUnique != null)
            {
                c.put("tlsUnique", tlsUnique);
            }
            if(cidPubkey != null)
            {
                c.put("cid_pubkey", cidPubkey);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return c;
    }

    @Override
    public String toString()
    {
        try {
            return EncodingUtil.unescapeSlashes(toJson().toString());
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
}
