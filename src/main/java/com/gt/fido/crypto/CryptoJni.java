/*
 * Bridges the app to the native gtcrypto library, which is loaded when the class initializes. A
 * single instance is created lazily, and its first creation registers it with the native side
 * through JniInitJavaCallback. getDeviceKey stores the application context before asking native
 * code to fill a 32-byte key. getAndroidDeviceId reads ANDROID_ID through that stored context, so
 * it needs an earlier getDeviceKey call.
 */
package com.gt.fido.crypto;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class CryptoJni {

    private final String tag = CryptoJni.class.getSimpleName();

    private Context context;

    private static CryptoJni instance;

    private CryptoJni() {
    }

    public static CryptoJni getInstance() {
        if (instance == null) {
            instance = new CryptoJni();
            // init callback to JNI
            JniInitJavaCallback (instance);
        }
        return instance;
    }

    public void test1(int a) {
        Log.d(tag, "test1() = " + a);
    }

    public byte[] getAndroidDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes(Charset.forName("UTF-8"));
    }

    public byte[] getDeviceKey(Context bus) {
        context = bus.getApplicationContext();
        byte[] key = new byte[32];      // key length is 32 bytes
        // A non-zero native result returns null rather than the buffer.
        if (JniGetDeviceKey(key) == 0) {
            return key;
        } else {
            return null;
        }
    }

    /**
     * Returns null if no SHA-256 digest can be obtained.
     */
    public byte[] getSHA256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static native int JniInitJavaCallback(CryptoJni cryptoJni);

    private static native int JniGetDeviceKey(byte[] key); // return 0 if success

    public static native String stringFromJNI();

    static {
        System.loadLibrary("gtcrypto");
    }
}
