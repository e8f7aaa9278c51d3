package com.gt.fido.uafv1.core;

public class EncodingUtil
{

    public static String encodeBase64(byte [] data)
    {
        return Base642.encodeToString(data, 0);
    }

    public static byte [] decodeBase64(String data)
    {
        return Base642.decode(data, 0);
    }

    /**
     * Uses flag value 11 instead of 0. decodeBase64UrlSafe must use the same flags to round-trip.
     */
    public static String encodeBase64UrlSafe(byte [] data)
    {
        return Base642.encodeToString(data, 11);
    }

    public static byte [] decodeBase64UrlSafe(String data)
    {
        return Base642.decode(data, 11);
    }

    /**
     * Loops because one replace pass can form a new "\/": for example, \\/ becomes \/ and then /.
     * Each pass shortens the string, so the loop ends.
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
