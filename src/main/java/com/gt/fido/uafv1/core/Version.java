/*
 * Holds a major and minor version number and converts it to and from a JSON object with "major"
 * and "minor" keys.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class Version {
    private int major;
    private int minor;

    public Version() {
    }

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * This overload takes a Version, so equals(Object) is not overridden and code comparing
     * through Object still uses identity; a null argument throws NullPointerException.
     */
    public boolean equals(Version version) {
        return this.major == version.getMajor() && this.minor == version.getMinor();
    }

    public JSONObject getJSONObject() {
        try {
            JSONObject JSONObject = new JSONObject();
            JSONObject.put("major", this.major);
            JSONObject.put("minor", this.minor);
            return JSONObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public Version parse(String json_str) {
        try {
            return parse(new JSONObject(json_str));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Version parse(JSONObject jsonVersion) {
        try {
            // major is assigned before minor is read, so {"major":1} leaves major set to 1 on this
            // instance yet returns null.
            this.major = jsonVersion.getInt("major");
            this.minor = jsonVersion.getInt("minor");
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            return getJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
}
