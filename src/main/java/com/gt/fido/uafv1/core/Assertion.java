/*
 * Holds one assertion as a scheme and a string value, set either by the constructor or from a JSON
 * object with the keys "type" and "value".
 */
package com.gt.fido.uafv1.core;

import org.json.JSONObject;

public class Assertion
{
    private AssertionScheme type;
    private String value;
    
    public Assertion(AssertionScheme type, String value)
    {
        this.type = type;
        this.value = value;
    }
    
    public Assertion()
    {
        super();
    }

    /**
     * The type string must match an AssertionScheme constant name exactly, such as "OAUTH2". Any
     * other spelling, or a missing key, makes valueOf or getString throw, and this returns null.
     */
    public Assertion fromJson(JSONObject obj)
    {
        try
        {
            type = AssertionScheme.valueOf(obj.getString("type"));
            value = obj.getString("value");
            return this;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public AssertionScheme getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }

}
