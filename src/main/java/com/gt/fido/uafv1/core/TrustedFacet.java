/*
 * Describes one trusted facet entry, a Version plus a list of facet ID strings, read from and
 * written to JSON under "version" and "ids". Parsing requires both keys and a version that
 * Version.parse accepts, and it skips empty IDs. containsId reports whether a given ID is in the
 * list. TrustedFacets builds its list from these entries.
 */
package com.gt.fido.uafv1.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrustedFacet
{
    private Version version;

    private ArrayList<String> ids;

    public TrustedFacet()
    {
        super();
    }
    
    public TrustedFacet(Version version, ArrayList<String> ids)
    {
        this.version = version;
        this.ids = ids;
    }

    public TrustedFacet fromJsonString(String trustedFacet)
    {
        try
        {
            return fromJson(new JSONObject(trustedFacet));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when "version" or "ids" is missing or of the wrong type, or when Version.parse
     * yields null; by then the version field may already have been replaced.
     */
    public TrustedFacet fromJson(JSONObject tf)
    {
        try
        {
            JSONObject version = tf.getJSONObject("version");
            this.version = new Version().parse(version);
            // Raises a rejected version as a FidoException so it shares the catch with JSON
            // errors.
            if(this.version == null)
            {
                throw new FidoException("invalid version");
            }
            JSONArray ids = tf.getJSONArray("ids");
            if(ids != null)
            {
                this.ids = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++)
                {
                    // Empty strings are dropped, so ["a", "", "b"] gives the list [a, b].
                    String id = ids.getString(i);
                    if((id == null) || id.isEmpty())
                    {
                        continue;
                    }
                    this.ids.add(id);
                }
            }
            return this;
        }
        catch (JSONException | FidoException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<String> getIds()
    {
        return ids;
    }

    /**
     * Both fields are required, and a null one becomes a FidoException that makes the method
     * return null. IDs are written in list order.
     */
    public JSONObject toJson()
    {
        try
        {
            JSONObject obj = new JSONObject();
            if(version == null)
            {
                throw new FidoException("null field: version");
            }
            obj.put("version", version.getJSONObject());

            if(ids == null)
            {
                throw new FidoException("null field: ids");
            }
            JSONArray ids = new JSONArray();
            for(String id:this.ids)
            {
                ids.put(id);
            }
            obj.put("ids", ids);
            return obj;
        }
        catch (JSONException | FidoException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses an exact, case-sensitive comparison against each stored ID; ids must have been set by a
     * constructor or a successful parse.
     */
    public boolean containsId(String id)
    {
        for (String i : ids)
        {
            if (i.equals(id))
            {
                return true;
            }
        }
        return false;
    }

    public Version getVersion()
    {
        return version;
    }
    
    /**
     * Returns null when toJson does, instead of throwing.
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
