/*
 * Reports the SDK version in two forms, a plain integer code and a dotted display string.
 */
package com.gt.fido;

public class Fido2SDK {
    private final static int VERSION = 1;
    private final static String VERSION_STR = "1.1.4";

    public static int getFidoSdkVersionCode() {
        return VERSION;
    }

    public static String getFidoSdkVersionName() {
        return VERSION_STR;
    }
}
