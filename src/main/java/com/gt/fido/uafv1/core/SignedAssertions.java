/*
 * Groups a header, an fcParams string and a list of RegistrationAssertion2 objects, parses them
 * from JSON and writes them back. toJson writes them as a JSON object, and toEncodedJson writes
 * them as a one-element array string passed through EncodingUtil.unescapeSlashes. The list exists
 * only after the three-argument constructor or a successful parse, so one of these must come
 * before addAssertion.
 */
package com.gt.fido.uafv1.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignedAssertions
{
    private Header header;
    private String fcParams;
    private ArrayList<RegistrationAssertion2> assertions;

    public SignedAssertions()
    {
    }

    public SignedAssertions(Header header, String fcParams, RegistrationAssertion2 assertion)
    {
        this.header = header;
        this.fcParams = fcParams;
        assertions = new ArrayList<RegistrationAssertion2>();
        assertions.add(assertion);
    }

    /**
     * On an instance made with the no-argument constructor, assertions is still null and this
     * throws NullPointerException. A null argument is added as-is and later makes toJson return
     * null.
     */
    public SignedAssertions addAssertion(RegistrationAssertion2 assertion)
    {
        assertions.add(assertion);
        return this;
    }

    public SignedAssertions parseFromString(String jsonString)
    {
        try
        {
            return parseFromJson(new JSONObject(jsonString));
        } catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * header, fcParams and assertions are all required keys, and a missing one ends in null. An
     * empty assertions array yields an empty list. A failed element parse adds null to the list,
     * and a header that fails to parse leaves header null; either case makes toJson return null
     * later.
     */
    public SignedAssertions parseFromJson(JSONObject signedAssertions)
    {
        try
        {
            header = new Header().parse(signedAssertions.getJSONObject("header"));
            fcParams = signedAssertions.getString("fcParams");
            assertions = new ArrayList<RegistrationAssertion2>();
            JSONArray jAssertions = signedAssertions.getJSONArray("assertions");
            if (jAssertions != null && jAssertions.length() > 0)
            {
                for (int i = 0; i < jAssertions.length(); i++)
                {
                    RegistrationAssertion2 assertion = new RegistrationAssertion2().parseFromJson(jAssertions.getJSONObject(i));
                    assertions.add(assertion);
                }
            }
            return this;
        } catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<RegistrationAssertion2> getAssertions()
    {
        return assertions;
    }

    public String getFcParams()
    {
        return fcParams;
    }

    public Header getHeader()
    {
        return header;
    }

    public JSONObject toJson()
    {
        // A single null assertion makes the whole result null rather than being skipped. For
        // example, two assertions where the second is null give null, not a one-element array.
        if (header == null || fcParams == null || assertions == null) return null;
        try
        {
            JSONObject res = new JSONObject();
            res.put("header", header.toJSONObject());
            res.put("fcParams", fcParams);
            JSONArray jAssertions = new JSONArray();
            for (RegistrationAssertion2 assertion : assertions)
            {
                if (assertion == null) return null;
                jAssertions.put(assertion.toJson());
            }
            res.put("assertions", jAssertions);
            return res;
        } catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns a null from toJson into a NullPointerException so that one catch prints it and returns
     * null. On success the result is one-element array text such as [{...}] after unescapeSlashes.
     */
    public String toEncodedJson()
    {
        try
        {
            JSONObject json = toJson();
            if (json == null)
            {
                throw new NullPointerException();
            }
            JSONArray array = new JSONArray();
            array.put(json);
            return EncodingUtil.unescapeSlashes(array.toString());
        } catch (NullPointerException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
