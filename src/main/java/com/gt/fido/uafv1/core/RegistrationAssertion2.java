/*
 * Holds one registration assertion (scheme and assertion strings) with optional
 * PNG-characteristics and extension lists. It converts these to and from org.json objects under
 * the keys assertionScheme, assertion, tcDisplayPNGCharacteristics and exts. Both lists are
 * created lazily by the add methods, or replaced when parsing finds a non-empty array. toJson
 * writes each list only when it exists. SignedAssertions collects these objects and serialises
 * them through toJson.
 */
package com.gt.fido.uafv1.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.gt.fido.uafv1.core.PngCharacteristics;

public class RegistrationAssertion2 {
    private String assertionScheme;
    private String assertion;
    private ArrayList<Extension> exts;
    private ArrayList<PngCharacteristics> tcDisplayPngCharacteristics;

    public RegistrationAssertion2() {
    }

    public RegistrationAssertion2(String assertionScheme, String assertion) {
        this.assertionScheme = assertionScheme;
        this.assertion = assertion;
    }

    /**
     * Null is ignored, and the list is created on the first non-null add. getExtensions therefore
     * returns null until an extension is added or parsed.
     */
    public RegistrationAssertion2 addExtension(Extension extension) {
        if (extension == null) {
            return this;
        }
        if (exts == null) {
            exts = new ArrayList<Extension>();
        }
        exts.add(extension);
        return this;
    }

    /**
     * Follows the same lazy pattern as addExtension: null is ignored and the list appears on the
     * first add, so getTcDisplayPngCharacteristics returns null until then.
     */
    public RegistrationAssertion2 addTcDisplayPngCharacteristic(PngCharacteristics tcDisplayPngCharacteristic) {
        if (tcDisplayPngCharacteristic == null) {
            return this;
        }
        if (tcDisplayPngCharacteristics == null) {
            tcDisplayPngCharacteristics = new ArrayList<PngCharacteristics>();
        }
        tcDisplayPngCharacteristics.add(tcDisplayPngCharacteristic);
        return this;
    }

    public RegistrationAssertion2 parseFromString(String jsonString) {
        try {
            return parseFromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The two strings are required. Each optional array is read only when it is present and
     * non-empty, and then replaces any list built by earlier add calls; an absent or empty array
     * keeps that list. Any JSONException, including one from an array element that is not an
     * object, returns null and leaves the fields assigned so far in place.
     */
    public RegistrationAssertion2 parseFromJson(JSONObject json) {
        try {
            assertionScheme = json.getString("assertionScheme");
            assertion = json.getString("assertion");

            // The JSON key spells PNG in capitals. toJson writes the same key, so its output
            // parses back here.
            JSONArray jPngCharacteristics = json.optJSONArray("tcDisplayPNGCharacteristics");
            if (jPngCharacteristics != null && jPngCharacteristics.length() > 0) {
                tcDisplayPngCharacteristics = new ArrayList<PngCharacteristics>();
                for (int i = 0; i < jPngCharacteristics.length(); i++) {
                    PngCharacteristics tcDisplayPngCharacteristic = new PngCharacteristics().fromJson(jPngCharacteristics.getJSONObject(i));
                    tcDisplayPngCharacteristics.add(tcDisplayPngCharacteristic);
                }
            }

            JSONArray jExts = json.optJSONArray("exts");
            if (jExts != null && jExts.length() > 0) {
                exts = new ArrayList<Extension>();
                for (int i = 0; i < jExts.length(); i++) {
                    Extension extension = new Extension().fromJson(jExts.getJSONObject(i));
                    exts.add(extension);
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
        return exts;
    }

    /**
     * Returns null without partial output if either required string is unset. Characteristics are
     * written before extensions, and each element object comes from that item's own toJson.
     */
    public JSONObject toJson() {
        if (assertionScheme == null || assertion == null) return null;
        try {
            JSONObject res = new JSONObject();
            res.put("assertionScheme", assertionScheme);
            res.put("assertion", assertion);

            if (tcDisplayPngCharacteristics != null) {
                JSONArray jsonArray = new JSONArray();
                for (PngCharacteristics tdPngCharacteristics : tcDisplayPngCharacteristics) {
                    jsonArray.put(tdPngCharacteristics.toJson());
                }
                res.put("tcDisplayPNGCharacteristics", jsonArray);
            }

            if (exts != null) {
                JSONArray jsonArray = new JSONArray();
                for (Extension e : exts) {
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

    public ArrayList<PngCharacteristics> getTcDisplayPngCharacteristics() {
        return tcDisplayPngCharacteristics;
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
