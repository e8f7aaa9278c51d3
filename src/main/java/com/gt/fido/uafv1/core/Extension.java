package com.gt.fido.uafv1.core;

import org.json.JSONObject;

/**
 * The extension of headers, responses and assertions: the same thing as ExtensionEntry.
 */
public class Extension extends ExtensionEntry {
    @Override
    public Extension fromJson(JSONObject ee) {
        return (Extension) super.fromJson(ee);
    }
}
