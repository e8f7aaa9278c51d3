/*
 * Decides whether the SDK may run on this install. A package-name prefix list and a five-day
 * in-memory cache can approve at once. Otherwise the stored 249-character license string is split
 * and checked against a built-in EC public key. A license server is then asked, with a fresh
 * random challenge, to echo the request fields and to sign productKey plus that challenge with the
 * key carried in the license. The static licenseCode and challenge fields link these steps, so
 * validateLicenseFormat must run before checkLicenseWithServer, which is the order
 * checkLicenseCodeTask uses.
 */
package com.gt.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.gt.common.MyHttpClient;
import com.gt.fido.uafv1.client.AppContext;
import com.gt.rpclientsdk.RPClientUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckLicense {

    private static final String TAG = "GT_License";
    /**
     * Zero means success for every check here. Any other returned value is an error: a local code
     * in the 207xx range, an HTTP status, 900, or a status sent by the server.
     */
    public static final int LICENSE_OK = 0;
    /**
     * Matched with startsWith, so any package whose name begins with one of these entries skips
     * all checks.
     */
    private static final String[] packageWhitelist = {
            "com.lorvalia.mfa.authenticator.consumer.lorvalia",
            "com.lorvalia.business",
            "com.sparsa.enterprise"
    };
    private static final String FACET_ID = "FIDO SDK";
    /**
     * Set by validateLicenseFormat and read by the server check and its signature check. It stays
     * null until the format check has run once.
     */
    private static LicenseCode licenseCode;
    /**
     * A new value is created for each server request and kept here so verifySignature can check
     * the server's signature over productKey plus this exact value.
     */
    private static String challenge;
    /**
     * length is a count of random bytes, not characters; 16 bytes give 24 Base64 characters
     * including padding. NO_WRAP keeps line breaks out of the JSON value.
     */
    private static String randomBase64(int length) {
        return Base64.encodeToString(randomBytes(length), Base64.NO_WRAP);
    }
    /**
     * Returns a random UUID that is created on first use and stored in shared preferences under a
     * fixed key, so later calls and later runs report the same instance id.
     */
    private static String getAppInstanceId(Context context) {
        AppContext.setContext(context);
        SharedPreferences prefs= AppContext.getPrefs();
        String uuid = prefs.getString("com.gt.license.uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is sent to the server.
            prefs.edit().putString("com.gt.license.uuid", uuid).commit();
        }
        return uuid;
    }
    /**
     * Checks the server's SHA256withECDSA signature over productKey followed by the current
     * challenge. The public key comes from the license payload, which is Base64 of an
     * X.509-encoded EC key. Any of the listed crypto exceptions yields false. It depends on the
     * caller having already set licenseCode and challenge.
     */
    private static boolean verifySignature(String signature)
    {
        try {
            byte[] pubKeyData = Base64.decode(licenseCode.getPayload(), Base64.DEFAULT);
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(pubKeyData);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PublicKey serverPubKey = keyFactory.generatePublic(x509EncodedKeySpec);
            Signature ecdsaSign= Signature.getInstance("SHA256withECDSA");
            ecdsaSign.initVerify(serverPubKey);
            ecdsaSign.update((licenseCode.getProductKey()+challenge).getBytes());
            return ecdsaSign.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Posts a JSON request to the license server and reduces the outcome to one int. It returns 0
     * only when the echoed fields match and the signature verifies, 20703 for a mismatched echo,
     * and 20704 for a missing or bad signature. Otherwise it returns the server's own nonzero
     * status, 900 for unreadable JSON or an exception before the post, or the HTTP status when
     * that is not 200. It needs licenseCode set and does network I/O.
     */
    private static int checkLicenseWithServer(final Context ctx) {

        Log.d("LicenseSDK", "Check license ...");
        // 900 stays the result if an exception is caught before doPost returns.
        int code = 900, statusFromServer;
        MyHttpClient httpClient = new MyHttpClient(ctx);
        httpClient.setContentType("application/json");
        try {
            String licenseServerURL = RPClientUtil.getLicenseServerUrl(ctx);
            StringBuilder stringBuilder = new StringBuilder();
            String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            String uuid = getAppInstanceId(ctx);
            String model= Build.SERIAL;                 //Disc :- it shows device's serial id
            String manufacturer= Build.MODEL;           //Disc :- it shows device's model/name
            // Because the challenge is fresh for each request, a signature from an earlier reply
            // covers a different value and fails verifySignature.
            challenge=randomBase64(16);
            JSONObject postObject = new JSONObject();
            postObject.put("productKey",licenseCode.getProductKey());
            postObject.put("challenge", challenge);
            postObject.put("appId", FACET_ID);
            postObject.put("appVer", version);
            postObject.put("appInstanceId", uuid);
            postObject.put("devId", model);
            postObject.put("devModel", manufacturer);
            byte[] postData = postObject.toString().getBytes("UTF-8");
            // The returned code is treated as an HTTP status, and the response body is read from
            // stringBuilder afterwards.
            code = httpClient.doPost(licenseServerURL, postData, null, stringBuilder);
            if (code == 200) {
                try {
                    JSONObject responseJsonObject = new JSONObject(stringBuilder.toString());
                    // The server must echo productKey, appId, appVer and devId exactly. optString
                    // gives an empty string for a missing key, so an absent field also fails with
                    // 20703. appInstanceId and devModel are not compared.
                    if (!licenseCode.getProductKey().equals(responseJsonObject.optString("productKey")))
                        return 20703;
                    else if (!FACET_ID.equals(responseJsonObject.optString("appId")))
                        return 20703;
                    else if (!version.equals(responseJsonObject.optString("appVer")))
                        return 20703;
                    else if (!model.equals(responseJsonObject.optString("devId")))
                        return 20703;
                    statusFromServer = responseJsonObject.optInt("status");
                    if(statusFromServer == LICENSE_OK) {
                        String sign = responseJsonObject.optString("sign");
                        // optString returns an empty string when sign is absent, so a missing sign
                        // and an empty one both give 20704.
                        if (sign.isEmpty())
                            return 20704;
                        else {
                            if(verifySignature(sign))
                                return LICENSE_OK;
                            else
                                return 20704;
                        }
                    } else
                        return statusFromServer;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return 900;
                }
            }
            else
            {
                // Toasts need a looper thread; this runs on a worker thread
                final String message = stringBuilder.toString();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached after a non-200 reply, which returns that HTTP status, or after a caught
        // exception, which returns 900.
        return code;
    }
    private static byte[] randomBytes(int length) {
        SecureRandom random = new SecureRandom();
        byte[] result = new byte[length];
        random.nextBytes(result);
        return result;
    }

    // Check the license time, 5 days
    private static final long EXPIRE_TIME_IN_MILLISECONDS = 1000 * 60 * 60 * 24 *5;
    /**
     * Static and held in memory only. Starting at 0 makes the first call in each process run the
     * full check, and the value is updated only when the server check succeeds.
     */
    private static long lastValidatedTime=0;
    /**
     * Runs the checks cheapest first: package prefix list, five-day cache, local format and
     * signature check, then the server. The local step must come before the server step because it
     * sets licenseCode. Returns 0 or the first failing code.
     */
    public static int checkLicenseCodeTask(Context context) {

        String packID= context.getPackageName();      //Disc :- it shows current packageId
        Log.v(TAG,"this package = "+packID);
        for(String s: packageWhitelist)
        {
            if(packID.startsWith(s))
                return LICENSE_OK;
        }

        if (System.currentTimeMillis() - lastValidatedTime < EXPIRE_TIME_IN_MILLISECONDS) {
            Log.i(TAG, "Still valid");
            return LICENSE_OK;
        }

        int localCheck= validateLicenseFormat(context);
        if (localCheck != LICENSE_OK)
            return localCheck;

        int serverCheck= checkLicenseWithServer(context);

        if (serverCheck == LICENSE_OK)
            lastValidatedTime= System.currentTimeMillis();

        return serverCheck;
    }
    /**
     * Maps server status codes to text for log and exception messages. Codes not listed here,
     * including the local 207xx codes and HTTP statuses, fall through to the generic unknown-error
     * text.
     */
    public static String getLicenseErrorMessage(int error) {

        if (error == 910)
            return "Parameter error.";
        else if (error == 911)
            return "Database input error.";
        else if (error == 917)
            return "License no authorization.";
        else if (error == 918)
            return "Authorization start date is not yet reached.";
        else if (error == 919)
            return "Authorization expired.";
        else if (error == 920)
            return "Authorization Started (Repeated Start)";
        else if (error == 921)
            return "Authorization not started";
        else if (error == 922)
            return "Invalid content";
        else if (error == 923)
            return "Failed to send mail";
        else if (error == 999)
            return "Unknown error.";
        else
            return "Unkonwn error.";
    }

    /**
     * Holds the three fixed-width parts of a 249-character license string.
     */
    private static class LicenseCode
    {
        private String productKey;
        private String payload;
        private String signature;

        /**
         * Splits by position: characters 0–28 are the product key (29), 29–152 the payload (124)
         * and 153–248 the signature (96). The caller checks the length first, because a shorter
         * string would make substring throw.
         */
        public LicenseCode(String licenseCode) {
            this.productKey= licenseCode.substring(0,29);
            this.payload= licenseCode.substring(29,153);
            this.signature= licenseCode.substring(153,249);
        }

        /**
         * Verifies SHA256withECDSA over productKey followed by payload, using the EC public key
         * embedded here. The payload key later used for server replies has therefore been signed
         * itself. Crypto exceptions give false.
         */
        private boolean verifySignature () {

            try {
                byte[] pubKeyData = Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBJe9O/JmQlHL//JA/ZqiePI6Rmazjd4LXWVQg0rxbNQE4fAi4q1DkMPLeJn9fWT9m6vclIbG+fJriI2SdZOziQ==", Base64.DEFAULT);
                X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(pubKeyData);
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
                Signature ecdsaSign= Signature.getInstance("SHA256withECDSA");
                ecdsaSign.initVerify(publicKey);
                ecdsaSign.update((productKey+payload).getBytes());
                return ecdsaSign.verify(Base64.decode(signature, Base64.DEFAULT));
            } catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            }

            return false;
        }

        private String getProductKey () {
            return productKey;
        }

        private String getPayload() {
            return payload;
        }
    }
    /**
     * Reads the stored license string and returns 20701 for null or any length other than 249. It
     * then replaces the static licenseCode and returns 20702 if the embedded-key signature fails.
     * licenseCode is replaced even when that signature check fails.
     */
    public static int validateLicenseFormat(Context ctx) {

        String licenseCodeStr = RPClientUtil.getLicenseCode(ctx);
        if (licenseCodeStr == null)
            return 20701;

        if (licenseCodeStr.length() != 249)
            return 20701;

        licenseCode = new LicenseCode(licenseCodeStr);

        if (!licenseCode.verifySignature())
            return 20702;

        return LICENSE_OK;
    }
}
