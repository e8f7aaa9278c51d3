/*
 * Talks to a FIDO UAF server over HTTP for the UafClient base class. Each request method builds a
 * JSON body, in most cases tagged with the device's ANDROID_ID as deviceId, sends it to a fixed
 * path under the server URL, and writes the reply into the caller's StringBuilder. It returns the
 * HTTP status, or UNEXPECT_ERROR when an exception is thrown before a status arrives. The setters
 * store registration data, a provider id and extra fields that later calls read, so they must run
 * before regreq, regresp, authreq or authresp. authreq records the user name that authresp later
 * sends. After a successful regresp, the new account is saved as JSON under "regInfo" in the
 * private "mfa_pref" preferences.
 */
package com.talrelio.mfasdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.gt.common.MyHttpClient;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.GetUAFRequest;
import com.gt.fido.uafv1.core.Operation;
import com.gt.fido.uafv1.core.SendUAFResponse;
import com.gt.fido.uafv1.core.ServerResponse;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MfaServerConnector extends UafClient {
    /**
     * otp, license and fcmToken are set by setRegistrationInfo and read only by regreq; until then
     * they are null.
     */
    private String otp;
    private String license;
    private String fcmToken;
    /**
     * Sent by authreq, authresp and sendRequestWithFlag. It stays null until setProviderId is
     * called.
     */
    private String providerId;
    /**
     * Shared by setRegistrationInfo and setProviderId, so whichever runs last wins, and the short
     * overloads reset it to null. authresp and regresp copy its entries into the UAF context,
     * replacing keys with the same name.
     */
    private JSONObject extraFields;
    private Context appContext;
    /**
     * Set only by authreq and read by authresp. If authresp runs first, Android's JSONObject.put
     * with a null value leaves the username key out.
     */
    private String userName;
    /**
     * Timeout in milliseconds used for every request; setTimeoutMillis2 changes it.
     */
    private int timeoutMillis = 20000;

    public MfaServerConnector(Context context) {
        this.appContext = context;
    }

    @Override
    public int processRequest(String serverUrl, String requestId) {
        int httpCode = UNEXPECT_ERROR;
        try {
            if (serverUrl == null || serverUrl.isEmpty()) {
                throw new FidoException("Server URL not set!");
            }
            String uri = serverUrl + "/api/fido/auth/ignored_push";
            uri += "/" + requestId;
            StringBuilder response = new StringBuilder();
            MyHttpClient httpClient = new MyHttpClient(appContext);
            httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                    .setContentType("application/json")
                    .doGet(uri, null, null, response);
            Log.v("MfaServerConnector", "[PUSH IGNORE] httpCode = " + httpCode + ", response = " + response.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpCode;
    }

    @Override
    public int processRequestWithResponse(String username, String serverUrl, StringBuilder response) {
        int httpCode = UNEXPECT_ERROR;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("deviceId", getDeviceId());
            jsonObject.put("count", 10);
            String uri = serverUrl + "/api/fido/history";
            byte[] postBytes = jsonObject.toString().getBytes("UTF-8");
            MyHttpClient httpClient = new MyHttpClient(appContext);
            httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                    .setContentType("application/json")
                    .doPost(uri, postBytes, null, response);
            if (response.length() > 0) {
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpCode;
    }

    @Override
    public int sendRequest(String otp, StringBuilder response) {
        int httpCode = UNEXPECT_ERROR;
        try {
            if (getServerUrl() == null || getServerUrl().isEmpty()) {
                throw new FidoException("Server URL not set!");
            }
            if (otp != null && !otp.isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("otp", otp);
                String uri = getServerUrl() + "/api/fido/reg/cancel";
                // Records the last body sent in the inherited mSentData field, as every posting
                // method here does.
                mSentData = jsonObject.toString();
                byte[] postBytes = mSentData.getBytes("UTF-8");
                MyHttpClient httpClient = new MyHttpClient(appContext);
                httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                        .setContentType("application/json")
                        .doPost(uri, postBytes, null, response);
            } else {
                throw new FidoException("otp could not be null for authcancel");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpCode;
    }

    @Override
    public int sendRequestWithFlag(String userName, boolean flag, StringBuilder response) {
        int httpCode = UNEXPECT_ERROR;
        try {
            if (getServerUrl() == null || getServerUrl().isEmpty()) {
                throw new FidoException("Server URL not set!");
            }
            if (userName != null && !userName.isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("username", userName);
                jsonObject.put("deviceId", getDeviceId());
                jsonObject.put("providerId", providerId);
                jsonObject.put("nouser", flag);
                String uri = getServerUrl() + "/api/fido/auth/cancel";
                mSentData = jsonObject.toString();
                byte[] postBytes = mSentData.getBytes("UTF-8");
                MyHttpClient httpClient = new MyHttpClient(appContext);
                httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                        .setContentType("application/json")
                        .doPost(uri, postBytes, null, response);
            } else {
                throw new FidoException("userName could not be null for authcancel");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpCode;
    }

    @Override
    public int processBatch(ArrayList<JSONObject> authRequests, StringBuilder response) {
        int httpCode = UNEXPECT_ERROR;
        if (authRequests != null && !authRequests.isEmpty()) {
            try {
                // Collects distinct URLs in first-seen order, so entries with URLs A, B, A give A,
                // B.
                ArrayList<String> urls = new ArrayList<>();
                for (JSONObject authRequest : authRequests) {
                    boolean exist = false;
                    for (String url : urls) {
                        if (url.equals(authRequest.getString("url"))) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        urls.add(authRequest.getString("url"));
                    }
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceId", getDeviceId());
                mSentData = jsonObject.toString();
                byte[] postBytes = mSentData.getBytes("UTF-8");
                // ask each distinct server for a pending push until one returns data
                for (String url : urls) {
                    String uri = url + "/api/fido/auth/get_push";
                    StringBuilder httpResponse = new StringBuilder();
                    MyHttpClient httpClient = new MyHttpClient(appContext);
                    // httpCode is overwritten on each pass, so the status returned belongs to the
                    // last server contacted.
                    httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                            .setContentType("application/json")
                            .doPost(uri, postBytes, null, httpResponse);
                    if (httpResponse.length() > 0) {
                        // Clears output on every non-empty reply, so a reply without usable data
                        // never leaves text behind. For example, if A answers {"data":""} it is
                        // skipped, and if B then answers {"data":"x"}, response becomes "x" and
                        // B's status is returned.
                        response.setLength(0);
                        // A substring check skips replies that cannot hold the key before any JSON
                        // parsing. A body that contains the text but is not valid JSON throws,
                        // which ends the loop.
                        if (!httpResponse.toString().contains("data")) {
                            continue;
                        }
                        JSONObject jsonResponse = new JSONObject(httpResponse.toString());
                        // optString yields "" when the key is absent, and the string form of any
                        // non-string value.
                        String data = jsonResponse.optString("data", "");
                        if (data.length() == 0) {
                            continue;
                        }
                        response.append(data);
                        break;
                    }
                }
                if (response.length() > 0) {
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            httpCode = MfaResultCode.MFA_FAIL_NO_ACCOUNT;
        }
        return httpCode;
    }

    public MfaServerConnector setTimeoutMillis2(int timeoutMillis) {
        // A zero or negative value restores the 20000 ms default.
        this.timeoutMillis = (timeoutMillis > 0) ? timeoutMillis : 20000;
        return this;
    }

    public MfaServerConnector setProviderId(String providerId) {
        // Passes null, so this also clears any extra fields set earlier.
        return setProviderId(providerId, null);
    }

    public MfaServerConnector setRegistrationInfo(String otp, String license, String fcmToken) {
        // Passes null, so this also clears any extra fields set earlier.
        return setRegistrationInfo(otp, license, fcmToken, null);
    }

    public MfaServerConnector setRegistrationInfo(String otp, String license, String fcmToken, JSONObject extraFields) {
        this.otp = otp;
        this.license = license;
        this.fcmToken = fcmToken;
        this.extraFields = extraFields;
        return this;
    }

    public MfaServerConnector setProviderId(String providerId, JSONObject extraFields) {
        this.providerId = providerId;
        this.extraFields = extraFields;
        return this;
    }

    /**
     * Throws NameNotFoundException. regresp calls it inside its try, so a failure there returns
     * UNEXPECT_ERROR before anything is posted.
     */
    public String getAppVersion() throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        return pInfo.versionName;
    }

    @Override
    public int authreq(String userName, String localizedReason, StringBuilder response) {
        int httpCode = UNEXPECT_ERROR;
        try {
            if (getServerUrl() == null || getServerUrl().isEmpty()) {
                throw new FidoException("Server URL not set!");
            }
            JSONObject jsonObject = new JSONObject();
            if (userName != null) {
                this.userName = userName;
                jsonObject.put("username", userName);
            } else {
                throw new FidoException("User name could not be null");
            }
            jsonObject.put("deviceId", getDeviceId());
            jsonObject.put("providerId", providerId);
            if (localizedReason != null) {
                jsonObject.put("transaction", localizedReason);
            }
            String uri = getServerUrl() + "/api/fido/auth/request";
            mSentData = jsonObject.toString();
            Log.d("DefaultServerConnector", "authreq SentData = " + mSentData);
            byte[] postBytes = mSentData.getBytes("UTF-8");
            MyHttpClient httpClient = new MyHttpClient(appContext);
            httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                    .setContentType("application/json")
                    .doPost(uri, postBytes, null, response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpCode;
    }

    @Override
    public int authresp(SendUAFResponse uafResponse, StringBuilder response) {
        int httpCode = UNEXPECT_ERROR;
        try {
            if (getServerUrl() == null || getServerUrl().isEmpty()) {
                throw new FidoException("Server URL not set!");
            }
            String uri = getServerUrl() + "/api/fido/auth/response";
            JSONObject jsonObject = uafResponse.getContext();
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            jsonObject.put("username", userName);
            jsonObject.put("deviceId", getDeviceId());
            jsonObject.put("providerId", providerId);
            if (extraFields != null) {
                for (Iterator it = extraFields.keys(); it.hasNext(); ) {
                    String keyStr = (String) it.next();
                    // A key whose value cannot be read is skipped, and the remaining keys are
                    // still copied.
                    try {
                        jsonObject.putOpt(keyStr, extraFields.get(keyStr));
                    } catch (JSONException e) {
                    }
                }
            }
            Log.d("DefaultServerConnector", "Full AuthResp:" + jsonObject);
            uafResponse.setContext(jsonObject);
            mSentData = uafResponse.toString();
            byte[] postBytes = mSentData.getBytes("UTF-8");
            MyHttpClient httpClient = new MyHttpClient(appContext);
            httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                    .setContentType("application/json")
                    .doPost(uri, postBytes, null, response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpCode;
    }

    @Override
    public int verifyOperation(String serverUrl, String requestId) {
        int httpCode = UNEXPECT_ERROR;
        try {
            if (serverUrl == null || serverUrl.isEmpty()) {
                throw new FidoException("Server URL not set!");
            }
            String uri = serverUrl + "/api/fido/auth/received_push";
            uri += "/" + requestId;
            StringBuilder response = new StringBuilder();
            MyHttpClient httpClient = new MyHttpClient(appContext);
            httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                    .setContentType("application/json")
                    .doGet(uri, null, null, response);
            Log.v("MfaServerConnector", "[PUSH ACK] httpCode = " + httpCode + ", response = " + response.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpCode;
    }

    /**
     * Sends to the same endpoint as dereg, but the body is a GetUAFRequest for the Dereg operation
     * wrapping the user name, not a plain JSON object.
     */
    public int requestDeregistration(String userName, StringBuilder response) {
        int httpCode = UNEXPECT_ERROR;
        try {
            if (getServerUrl() == null || getServerUrl().isEmpty()) {
                throw new FidoException("Server URL not set!");
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", userName);
            GetUAFRequest uafRequest = new GetUAFRequest(Operation.Dereg, jsonObject);
            String uri = getServerUrl() + "/api/fido/dereg/request";
            mSentData = uafRequest.toString();
            byte[] postBytes = mSentData.getBytes("UTF-8");
            MyHttpClient httpClient = new MyHttpClient(appContext);
            httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                    .setContentType("application/json")
                    .doPost(uri, postBytes, null, response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpCode;
    }

    /**
     * Supplies the deviceId that most request bodies carry.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDeviceOs() {
        // SDK_INT 33, for example, gives "Android 33".
        return "Android " + Build.VERSION.SDK_INT;
    }

    @Override
    public int dereg(String userName, String aaid, String keyId, StringBuilder response) {
        int httpCode = UNEXPECT_ERROR;
        try {
            if (getServerUrl() == null || getServerUrl().isEmpty()) {
                throw new FidoException("Server URL not set!");
            }
            if (userName != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("username", userName);
                jsonObject.put("deviceId", getDeviceId());
                String uri = getServerUrl() + "/api/fido/dereg/request";
                mSentData = jsonObject.toString();
                byte[] postBytes = mSentData.getBytes("UTF-8");
                MyHttpClient httpClient = new MyHttpClient(appContext);
                httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                        .setContentType("application/json")
                        .doPost(uri, postBytes, null, response);
            } else {
                throw new FidoException("userName could not be null for deregistration");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpCode;
    }

    @Override
    public String getServerResponseField(String fieldName) {
        if ("username".equals(fieldName)) {
            return serverResponse.getExtraInfo()[0].userName;
        } else if ("aaid".equals(fieldName)) {
            return serverResponse.getExtraInfo()[0].aaid;
        } else if ("keyID".equals(fieldName)) {
            return serverResponse.getExtraInfo()[0].keyID;
        } else {
            return null;
        }
    }

    @Override
    public int regreq(String userName, StringBuilder response) {
        int httpCode = UNEXPECT_ERROR;
        try {
            if (getServerUrl() == null || getServerUrl().isEmpty()) {
                throw new FidoException("Server URL not set!");
            }
            String uri = getServerUrl() + "/api/fido/reg/request";
            Log.v("DefSvrCon", "url = " + uri);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", userName);
            jsonObject.put("otp", otp);
            jsonObject.put("deviceId", getDeviceId());
            jsonObject.put("fcmToken", fcmToken);
            jsonObject.put("license", license);

            mSentData = jsonObject.toString();
            byte[] postBytes = mSentData.getBytes("UTF-8");
            MyHttpClient httpClient = new MyHttpClient(appContext);
            httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                    .setContentType("application/json")
                    .doPost(uri, postBytes, null, response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpCode;
    }

    @Override
    public int regresp(SendUAFResponse uafResponse, StringBuilder response) {
        int httpCode = UNEXPECT_ERROR;
        try {
            if (getServerUrl() == null || getServerUrl().isEmpty()) {
                throw new FidoException("Server URL not set!");
            }
            String uri = getServerUrl() + "/api/fido/reg/response";

            JSONObject jsonObject = uafResponse.getContext();
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            jsonObject.put("deviceId", getDeviceId());
            jsonObject.put("deviceModel", getDeviceModel());
            jsonObject.put("deviceOS", getDeviceOs());
            jsonObject.put("appVer", getAppVersion());
            if (appContext != null) {
                jsonObject.put("appIdentity", appContext.getPackageName());
            }
            if (extraFields != null) {
                for (Iterator it = extraFields.keys(); it.hasNext(); ) {
                    String keyStr = (String) it.next();
                    try {
                        jsonObject.putOpt(keyStr, extraFields.get(keyStr));
                    } catch (JSONException e) {
                    }
                }
            }
            Log.d("DefaultServerConnector", "Full RegResp:" + jsonObject);
            uafResponse.setContext(jsonObject);
            mSentData = uafResponse.toString();
            byte[] postBytes = mSentData.getBytes("UTF-8");
            MyHttpClient httpClient = new MyHttpClient(appContext);
            httpCode = httpClient.setTimeoutMillis(timeoutMillis)
                    .setContentType("application/json")
                    .doPost(uri, postBytes, null, response);
            // The context must contain "userName"; if it is missing, getString throws and nothing
            // is saved, but the status already stored in httpCode is still returned.
            if (httpCode == MyHttpClient.HTTP_OK) {
                // remember the newly registered account
                String userName = uafResponse.getContext().getString("userName");
                String url = getServerUrl();
                String webAppName = MfaUtil.getWebAppName(response.toString());
                String companyName = MfaUtil.getCompanyName(response.toString());
                String companyLogo = MfaUtil.getCompanyLogo(response.toString());
                // The type is 2 when the sent context has a "gtid" key and 1 otherwise; these are
                // the only two values MfaAccountDatabase.saveAccount accepts.
                int userType = jsonObject.has("gtid") ? 2 : 1;
                JSONObject accountInfo = new JSONObject();
                accountInfo.put("username", userName);
                accountInfo.put("url", url);
                accountInfo.put("webAppName", webAppName);
                accountInfo.put("companyName", companyName);
                accountInfo.put("companyLogo", companyLogo);
                accountInfo.put("userType", userType);
                SharedPreferences sp = appContext.getSharedPreferences("mfa_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("regInfo", accountInfo.toString());
                // apply writes in the background, and each successful registration replaces the
                // previous "regInfo" value.
                editor.apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpCode;
    }

    @Override
    public void setServerResponse(ServerResponse serverResponse) {
        this.serverResponse = serverResponse;
    }

    /**
     * Null until setServerResponse is called; getServerResponseField reads it.
     */
    private ServerResponse serverResponse;
}
