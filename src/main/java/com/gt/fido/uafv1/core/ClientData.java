/*
 * Represents the client data sent with an operation: app ID, challenge, facet ID and channel
 * binding. fromJsonString decodes base64url text, parses it as UTF-8 JSON and keeps the decoded
 * text. toString goes the other way: it builds the JSON, removes escaped slashes, caches that text
 * in clientDataJson and returns it base64url-encoded. The cached text is therefore the string most
 * recently decoded or encoded, and getClientDataJson returns null until one of those two methods
 * has run.
 */
package com.gt.fido.uafv1.core;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientData
{
    private String appId;
    private Challenge challenge;
    private String facetId;
    private ChannelBinding channelBinding;
    private String clientDataJson;

    public ClientData()
    {
        super();
    }

    /**
     * channelBinding arrives as JSON text and is parsed here; text that does not parse leaves an
     * empty binding rather than null.
     */
    public ClientData(String appId, Challenge challenge, String facetId, String channelBinding)
    {
        this.appId = appId;
        this.challenge = challenge;
        this.facetId = facetId;
        this.channelBinding = new ChannelBinding().fromJsonString(channelBinding);
    }

    /**
     * All four keys are required, and channelBinding must be a JSON object. Any failure, bad
     * base64 included, prints the trace and returns null, possibly after some fields were already
     * set. clientDataJson is assigned last, so it changes only on success.
     */
    public ClientData fromJsonString(String cds)
    {
        try
        {
            byte[] bytes = EncodingUtil.decodeBase64UrlSafe(cds);
            String cd = new String(bytes, "UTF-8");
            JSONObject cdd = new JSONObject(cd);
            appId = cdd.getString("appID");
            challenge = new Challenge(cdd.getString("challenge"));
            facetId = cdd.getString("facetID");
            JSONObject channelBinding = cdd.getJSONObject("channelBinding");
            this.channelBinding = new ChannelBinding().fromJson(channelBinding);
            clientDataJson = cd;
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

    public Challenge getChallenge()
    {
        return challenge;
    }

    public ChannelBinding getChannelBinding()
    {
        return channelBinding;
    }

    public String getClientDataJson()
    {
        return clientDataJson;
    }

    public String getFacetId()
    {
        return facetId;
    }

    /**
     * Missing scalar fields are written as empty strings and a missing binding as an empty object,
     * so the output always carries all four keys.
     */
    public JSONObject toJson()
    {
        JSONObject c = new JSONObject();
        try
        {
            if(appId != null)
            {
                c.put("appID", appId);
            }
            else
            {
                c.put("appID", "");
            }
            if(challenge != null)
            {
                c.put("challenge", challenge.toString());
            }
            else
            {
                c.put("challenge", "");
            }
            if(facetId != null)
            {
                c.put("facetID", facetId);
            }
            else
            {
                c.put("facetID", "");
            }
            c.put("channelBinding", channelBinding != null ? channelBinding.toJson() : new JSONObject());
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
        try
        {
            // Caches the exact text that gets encoded, so a later getClientDataJson returns the
            // string the base64 result was made from.
            clientDataJson = EncodingUtil.unescapeSlashes(toJson().toString());
            return EncodingUtil.encodeBase64UrlSafe(clientDataJson.getBytes("UTF-8"));
        }
        catch (NullPointerException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }		

}
