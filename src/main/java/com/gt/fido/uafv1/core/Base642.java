package com.gt.fido.uafv1.core;

import android.util.Base64;

/**
 * Base64 with the flags of android.util.Base64, to which it hands the work.
 */
public class Base642 {
    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }
}
