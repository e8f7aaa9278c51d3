package com.lorvalia.business.proxy;

import android.content.Context;

import com.lorvalia.utility.log.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts a command's JSON body to the proxy server and hands the reply to the callback on the
 * calling thread. With a sign key (PKCS#8 EC private key as hex) the body is signed:
 * header "X-Signature" = Utils.generateSignatureToken(key, body). respCode is 0 for a 2xx reply,
 * otherwise the HTTP status, or -1 when the server could not be reached.
 */
public class ProxyHandler {
    private static final String TAG = "ProxyHandler";

    // The proxy server: on this machine, served by the MFA server stand-in.
    public static final String SERVER_URL = "http://127.0.0.1:8181";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public interface Callback {
        void onResult(int respCode, String respContent);
    }

    private final String signKeyHex;

    public ProxyHandler(Context context, String signKeyHex) {
        this.signKeyHex = signKeyHex;
    }

    public void doPost(Command command, String json, Callback callback) {
        Request.Builder builder = new Request.Builder()
                .url(SERVER_URL + command.path)
                .post(RequestBody.create(JSON, json));
        if (signKeyHex != null) {
            builder.header("X-Signature", Utils.generateSignatureToken(signKeyHex, json));
        }
        int respCode;
        String respContent = null;
        try (okhttp3.Response response = new OkHttpClient().newCall(builder.build()).execute()) {
            respCode = response.isSuccessful() ? 0 : response.code();
            respContent = response.body().string();
        } catch (Exception e) {
            Logger.w(TAG, command + " failed: " + e);
            respCode = -1;
        }
        callback.onResult(respCode, respContent);
    }
}
