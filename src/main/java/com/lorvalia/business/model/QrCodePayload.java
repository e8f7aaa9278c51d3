package com.lorvalia.business.model;

import com.lorvalia.utility.Sha;
import com.lorvalia.utility.log.Logger;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A scanned registration QR code (or the same text sent by a computer in RegisterHybridInit): the
 * MFA payload JSON. "url", "otp" and, for a computer registration, "gtid_res" (the relay resource:
 * the CTAP commands are fetched from url + gtid_res + otp). The session key that protects the
 * registration keys is SHA-256 of the otp, the session token both sides hold; it stays null when
 * the text is no JSON or carries no otp.
 */
public class QrCodePayload {
    private static final String TAG = "QrCodePayload";

    public String url;
    public String gtid_res;
    public String otp;
    public byte[] sessionKey;

    public QrCodePayload(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            url = json.optString("url", null);
            gtid_res = json.optString("gtid_res", null);
            otp = json.optString("otp", null);
            if (otp != null) {
                sessionKey = Sha.sha256(otp.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Logger.w(TAG, "not a payload: " + e);
        }
    }
}
