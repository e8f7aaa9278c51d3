/*
 * Wraps the platform Base64 codec in two flavors, standard and URL-safe, and adds a helper that
 * removes JSON slash escaping.
 */
package com.gt.fido.uafv1.core;

import android.util.Base64;

public class EncodingUtil
{

    /**
     * DEFAULT adds padding and line breaks, so this output cannot be decoded with the URL-safe
     * flags.
     */
    public static String encodeBase64(byte [] data)
    {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte [] decodeBase64(String data)
    {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * Uses URL_SAFE, NO_WRAP and NO_PADDING instead of DEFAULT. decodeBase64UrlSafe must use the same flags to round-trip.
     */
    public static String encodeBase64UrlSafe(byte [] data)
    {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static byte [] decodeBase64UrlSafe(String data)
    {
        return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Each pass replaces every backslash-slash pair with a slash, and the loop repeats until none
     * remain. For example, the three characters \\/ become \/ after one pass and / after the
     * second.
     */
    public static String unescapeSlashes(String data)
    {
        while (data.contains("\\/"))
        {
            data = data.replace("\\/", "/");
        }
        return data;
    }

}
