/*
 * Carries the seven PNG display fields between a JSONObject and this object. fromJson overwrites
 * the fields in place and returns this. toJson builds a new object with the same seven keys.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A UAF DisplayPNGCharacteristicsDescriptor: width, height, bitDepth, colorType, compression,
 * filter, interlace. fromJson returns null when one is missing.
 */
public class PngCharacteristics {
    private long width;
    private long height;
    private int bitDepth;
    private int colorType;
    private int compression;
    private int filter;
    private int interlace;

    public PngCharacteristics fromJson(JSONObject json) {
        // Fields are set one at a time, so a missing or non-numeric key leaves the earlier fields
        // already overwritten while the method returns null.
        try {
            // Width and height are kept as long and the other five fields as int.
            width = json.getLong("width");
            height = json.getLong("height");
            bitDepth = json.getInt("bitDepth");
            colorType = json.getInt("colorType");
            compression = json.getInt("compression");
            filter = json.getInt("filter");
            interlace = json.getInt("interlace");
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("width", width).put("height", height).put("bitDepth", bitDepth)
                .put("colorType", colorType).put("compression", compression).put("filter", filter)
                .put("interlace", interlace);
    }
}
