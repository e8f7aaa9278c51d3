/*
 * Holds one extension as an id, a data string and a fail_if_unknown flag, and converts it to and
 * from JSON under those three keys. Parsing fills the receiver and returns it, or returns null;
 * toString renders the toJson output.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionEntry
{
    /**
     * These fields are package-private, so other classes in this package can read and set them
     * directly.
     */
    String id;
    String data;
    boolean failIfUnknown;
    
    public ExtensionEntry()
    {
        super();
    }

    public ExtensionEntry(String id, String data, boolean failIfUnknown)
    {
        super();
        this.id = id;
        this.data = data;
        this.failIfUnknown = failIfUnknown;
    }

    public ExtensionEntry fromJsonString(String ee)
    {
        try
        {
            return fromJson(new JSONObject(ee));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * All three keys are required. A missing key, or a value getBoolean cannot read as a boolean,
     * makes this return null, possibly after id or data were already overwritten.
     */
    public ExtensionEntry fromJson(JSONObject ee)
    {
        try
        {
            id = ee.getString("id");
            data = ee.getString("data");
            failIfUnknown = ee.getBoolean("fail_if_unknown");
            return this;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null id or data leaves that key out, because org.json's put with a null value removes the
     * key.
     */
    public JSONObject toJson()
    {
        try
        {
            JSONObject ee = new JSONObject();
            ee.put("id", id);
            ee.put("data", data);
            ee.put("fail_if_unknown", failIfUnknown);
            return ee;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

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
