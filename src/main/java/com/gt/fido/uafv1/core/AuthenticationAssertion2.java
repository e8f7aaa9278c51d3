/*
 * Holds one assertion scheme and assertion string pair, plus optional extensions, and converts it
 * to and from org.json objects. Parsing fills this instance and returns it, or returns null on
 * malformed JSON. toJson needs both strings set and writes the extension list under "exts" only
 * when one exists. SignedRegistrations builds its assertion list from these objects.
 */
package com.gt.fido.uafv1.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationAssertion2 {
    private String assertionScheme;

    private String assertion;

    private ArrayList<Extension> extensions;

    public AuthenticationAssertion2() {
    }

    public AuthenticationAssertion2(String assertionScheme, String assertion) {
        this.assertionScheme = assertionScheme;
        this.assertion = assertion;
    }

    /**
     * Null is ignored. The list is created lazily on the first add, so getExtensions stays null
     * until something is added or parsed.
     */
    public AuthenticationAssertion2 addExtension(Extension extension) {
        if (extension == null) {
            return this;
        }
        if (extensions == null) {
            extensions = new ArrayList<Extension>();
        }
        extensions.add(extension);
        return this;
    }

    public AuthenticationAssertion2 parseFromString(String jsonString) {
        try {
            return parseFromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both strings are required, because getString throws on a missing key and the method then
     * returns null. An absent or empty "exts" array leaves extensions as it was. A non-empty one
     * replaces any list built by earlier addExtension calls.
     */
    public AuthenticationAssertion2 parseFromJson(JSONObject json) {
        try {
            assertionScheme = json.getString("assertionScheme");
            assertion = json.getString("assertion");
            JSONArray jExts = json.optJSONArray("exts");
            if (jExts != null && jExts.length() > 0) {
                extensions = new ArrayList<Extension>();
                for (int i = 0; i < jExts.length(); i++) {
                    Extension extension = new Extension().fromJson(jExts.getJSONObject(i));
                    extensions.add(extension);
                }
            }
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAssertion() {
        return assertion;
    }

    public String getAssertionScheme() {
        return assertionScheme;
    }

    public ArrayList<Extension> getExtensions() {
        return extensions;
    }

    /**
     * Returns null before building anything when either required string is unset. The "exts" key
     * appears only when extensions is non-null.
     */
    public JSONObject toJson() {
        if (assertionScheme == null || assertion == null) return null;
        try {
            JSONObject res = new JSONObject();
            res.put("assertionScheme", assertionScheme);
            res.put("assertion", assertion);
            if (extensions != null) {
                JSONArray jsonArray = new JSONArray();
                for (Extension e : extensions) {
                    jsonArray.put(e.toJson());
                }
                res.put("exts", jsonArray);
            }
            return res;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            // toJson gives null when a required string is missing; the NullPointerException is
            // caught so toString returns null.
            return toJson().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
}
