/*
 * Loads a trusted facets document, a JSON object whose "trustedFacets" array holds TrustedFacet
 * entries, either from a URL or from text, and picks the entry for version 1.0. loadFromUrl
 * fetches the text with an HTTP GET, then fromJsonString and fromJson parse it, dropping any entry
 * TrustedFacet rejects. Each of these steps returns null on failure instead of throwing. A
 * successfully parsed result holds at least one facet, since an empty list is treated as an error.
 */
package com.gt.fido.uafv1.core;

import android.content.Context;

import com.gt.common.MyHttpClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrustedFacets
{
    private ArrayList<TrustedFacet> facets;

    public TrustedFacets()
    {
        super();
    }
    
    /**
     * A non-OK status and an unparsable body both become an exception that is printed, so either
     * case ends in the same null result for the caller.
     */
    public static TrustedFacets loadFromUrl(Context ctx, String url)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            // sb is passed in and read afterwards as the response body, so the call must fill it.
            int ret = new MyHttpClient(ctx).doGet(url, null, null, sb);
            if(ret != MyHttpClient.HTTP_OK)
            {
                throw new FidoException("Can not load trustedFacets from server: " + ret);
            }
            TrustedFacets tfs = new TrustedFacets().fromJsonString(sb.toString());
            if (tfs == null)
            {
                throw new FidoException("Inavalid format of TrustedFacets");
            }
            return tfs;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public TrustedFacets fromJsonString(String tfs)
    {
        try
        {
            return fromJson(new JSONObject(tfs));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Invalid entries are skipped rather than failing the whole document, so three entries of
     * which one lacks "ids" give a list of two. If none survive, or the array is missing, the
     * result is null.
     */
    public TrustedFacets fromJson(JSONObject tfs)
    {
        try
        {
            JSONArray trustedFacets = tfs.getJSONArray("trustedFacets");
            if (trustedFacets != null)
            {
                this.facets = new ArrayList<>();
                for (int i = 0; i < trustedFacets.length(); i++)
                {
                    JSONObject facet = trustedFacets.getJSONObject(i);
                    TrustedFacet f = new TrustedFacet().fromJson(facet);
                    if (f != null)
                    {
                        this.facets.add(f);
                    }
                }
            }
            if(this.facets == null || this.facets.size() == 0)
            {
                throw new FidoException("Null or Empty trustedFacets");
            }
            return this;
        }
        catch (JSONException | FidoException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Refuses to write an empty document, mirroring the check in fromJson, so the output always
     * holds at least one facet.
     */
    public JSONObject toJson()
    {
        try
        {
            if (this.facets == null || this.facets.size() == 0)
            {
                throw new FidoException("Null or Empty trustedFacets");
            }
            JSONArray taf = new JSONArray();
            for(TrustedFacet f:this.facets)
            {
                taf.put(f.toJson());
            }
            JSONObject tas = new JSONObject();
            tas.put("trustedFacets", taf);
            return tas;
        }
        catch (JSONException | FidoException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first facet, in list order, whose version equals 1.0 by Version.equals. Returns
     * null when none match, and also when facets is unset, because the resulting exception is
     * caught.
     */
    public TrustedFacet findDefaultFacet()
    {
        Version mFacetVersion = new Version(1, 0);
        try
        {
            for (TrustedFacet f_tmp : facets)
            {
                if (f_tmp.getVersion().equals(mFacetVersion))
                {
                    return f_tmp;
                }
            }
            return null;
        }
        catch (Exception e)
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
