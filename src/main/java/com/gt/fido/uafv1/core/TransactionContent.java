/*
 * Holds the content shown for a transaction, either plain text or a PNG image with its display
 * characteristics, and converts it to and from JSON. fromJson accepts only those two content types
 * and requires the characteristics object for images. toJson writes the characteristics only when
 * they are set.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionContent
{
    /**
     * Either "text/plain" or "image/png"
     */
    public String contentType;

    /**
     * The content, interpreted according to contentType
     */
    public String content;

    /**
     * Set for "image/png" content
     */
    public PngCharacteristics displayPngCharacteristics;

    public TransactionContent()
    {
        super();
    }
    public TransactionContent(String contentType, String content, PngCharacteristics displayPngCharacteristics)
    {
        this.contentType                = contentType;
        this.content                    = content;
        this.displayPngCharacteristics  = displayPngCharacteristics;
    }

    /**
     * An unknown contentType such as "text/html" is raised as a JSONException so it takes the same
     * path as a missing key: the trace is printed and null is returned. For "image/png", the
     * "tcDisplayPNGCharacteristics" object must be present, and whatever
     * PngCharacteristics.fromJson returns is stored.
     */
    public TransactionContent fromJson(JSONObject tcd)
    {
        try
        {
            contentType = tcd.getString("contentType");
            if(!(contentType.equals("text/plain") || contentType.equals("image/png")))
            {
                throw new JSONException("unknow contentType: " + contentType);
            }
            content = tcd.getString("content");
            if(contentType.equals("image/png"))
            {
                displayPngCharacteristics = (new PngCharacteristics()).fromJson(tcd.getJSONObject("tcDisplayPNGCharacteristics"));
            }
            return this;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fields are written as they stand, and a null contentType or content leaves that key out,
     * since put with null removes the key.
     */
    public JSONObject toJson()
    {
        try
        {
            JSONObject tc = new JSONObject();

            tc.put("contentType", contentType);
            tc.put("content", content);

            if(displayPngCharacteristics != null)
            {
                JSONObject dispPngCharas = displayPngCharacteristics.toJson();
                tc.put("tcDisplayPNGCharacteristics", dispPngCharas);
            }
            return tc;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
