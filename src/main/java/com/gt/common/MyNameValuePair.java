/*
 * Holds one name and value and renders them as name=value, either raw through toString or
 * form-encoded through toUrlEncodeString; both return null when either part is null.
 */
package com.gt.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MyNameValuePair {

    private String name;
    private String value;

    public MyNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        if (name == null || value == null) {
            return null;
        }
        return name + "=" + value;
    }

    /**
     * URLEncoder applies form encoding, so ("a b", "x&y") gives a+b=x%26y.
     */
    public String toUrlEncodeString() {
        if (name == null || value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

}
