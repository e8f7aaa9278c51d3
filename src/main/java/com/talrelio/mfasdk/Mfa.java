/*
 * Wraps an RPClient and a local account store so that an app can register, authenticate and
 * deregister accounts described by scanned payloads, and sends simpler HTTP requests on
 * AsyncTasks. Most network operations first check connectivity, then the license status, and
 * report any failure through the ISdkCallback before doing any work. They then parse the URL and
 * user from the payload, pick either the injected UafClient or a fresh MfaServerConnector using
 * the stored timeout, and hand that connector to rpClient before calling it. Protocol results pass
 * through ProtocolCallback, whose subclasses update the account store before forwarding. The
 * fields serverConnector, httpTimeoutMillis and licenseStatus are shared by every call and are
 * read again by the tasks on their background threads.
 */
package com.talrelio.mfasdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.gt.common.MyHttpClient;
import com.gt.common.SdkLog;
import com.gt.fido.uafv1.client.RegisteredInfo;
import com.gt.license.CheckLicense;
import com.gt.rpclientsdk.RPClient;
import com.gt.rpclientsdk.RPClientCallback;
import com.gt.rpclientsdk.RPClientUtil;
import com.gt.rpclientsdk.RPCode;
import com.gt.rpclientsdk.UAFServerConnector;

import java.util.ArrayList;

import org.json.JSONObject;

public class Mfa {

    public static final int MFA_REGISTER = 0xCB;
    public static final int MFA_AUTHENTICATE = 0xCC;
    public static final int MFA_DEREGISTER = 0xCD;
    /**
     * Account-type filters for mfaGetRegisteredAccounts. MFA_ALL_USER is what the no-argument
     * overload passes, and MFA_2FA_USER is the type RegisterCallback saves when no matching saved
     * registration data exists.
     */
    public static final int MFA_ALL_USER = 0x0;
    public static final int MFA_2FA_USER = 0x1;
    public static final int MFA_UNLOCK_USER = 0x2;

    private Context context;
    /**
     * Optional injected connector. When it is null, each operation builds its own
     * MfaServerConnector instead.
     */
    private UafClient serverConnector;
    private ConnectivityManager connectivityManager;
    /**
     * Applied only to MfaServerConnector instances built here, never to an injected connector.
     */
    private int httpTimeoutMillis = 0;
    private MfaAccountDatabase accountStore;
    private RPClient rpClient;
    /**
     * 0 means the license validated. Any other value blocks the guarded operations and is passed
     * to the callback as the detail code. Because it starts non-zero, an instance built without a
     * license rejects those operations until mfaSetLicenseCode succeeds.
     */
    private int licenseStatus = 10919;

    /**
     * Passes a null license, so licenseStatus keeps its initial non-zero value.
     */
    public Mfa(Context context) {
        this(context, null);
    }

    public Mfa(Context context, String license) {
        // The application context is kept so that this long-lived object holds no Activity. Every
        // later system-service, preference and activity call goes through it.
        this.context = context.getApplicationContext();
        rpClient = new RPClient(this.context);

        if (this.context != null)
            connectivityManager = (ConnectivityManager)this.context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

        accountStore = new MfaAccountDatabase(this.context);

        // A null or empty license skips validation and leaves the status unchanged.
        if (license != null && !license.isEmpty()) {
            // The license is stored first because validateLicenseFormat reads it back from the
            // context rather than taking it as an argument.
            RPClientUtil.setLicenseInit(this.context, null, license);
            if (CheckLicense.validateLicenseFormat(this.context) == 0)
                licenseStatus = 0;
            else
                licenseStatus = 10919;
        }
    }

    /**
     * The callback, payload, this instance and display name go through static setters because the
     * Intent carries only the register flag. Those setters are static, so a second call made
     * before the activity reads them replaces the values from the first.
     */
    private void startScanActivity(boolean doRegister, String payload, String displayName, ISdkCallback callback) {
        BarcodeScanHelperActivity.setCallback(callback);
        BarcodeScanHelperActivity.forwardScanResult(payload);
        BarcodeScanHelperActivity.setMfa(this);
        BarcodeScanHelperActivity.setAccountName(displayName);

        Intent intent = new Intent(context, BarcodeScanHelperActivity.class);
        intent.putExtra("register", doRegister);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 'context' is not an Activity.

        context.startActivity(intent);
    }

    @Deprecated
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Retries getting the ConnectivityManager in case the constructor got none. With no manager
     * the method returns false, so a missing service counts as offline.
     */
    private boolean isNetworkAvailable() {
        if (connectivityManager == null && context != null)
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return false;

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected())
            return true;

        return false;
    }

    /**
     * A payload is accepted when it uses the expected protocol and is either a 1003 event or still
     * has time left. The 1003 event (CANCEL_AUTH in mfaGetCommand) therefore passes regardless of
     * expiry.
     */
    public static boolean mfaValidatePayload(String payload) {
        return MfaUtil.isGtfidoProtocol(payload)
                && (MfaUtil.isEvent1003(payload) || MfaUtil.getTimeLeftMillis(payload) > 0);
    }

    public static String mfaGetSdkVersion() {
        return "1.1.17";
    }

    /**
     * Also pushed to rpClient right away. Later operations push it again after setting the
     * payload's URL.
     */
    public void mfaSetServerConnector(UafClient serverConnector) {
        this.serverConnector = serverConnector;

        rpClient.setServerConnector(this.serverConnector);
    }

    /**
     * Affects only connectors built after this call, not any already running in a task.
     */
    public void mfaSetHttpTimeoutMillis(int value) {
        httpTimeoutMillis = value;
    }

    /**
     * Runs the same validation as the constructor and returns the new status, 0 on success. An
     * invalid code also revokes a previously valid status.
     */
    public int mfaSetLicenseCode(String licenseCode) {
        RPClientUtil.setLicenseInit(context, null, licenseCode);
        boolean validFormat = CheckLicense.validateLicenseFormat(context) == 0;
        licenseStatus = validFormat ? 0 : 10919;
        return licenseStatus;
    }

    /**
     * Without a valid license every payload maps to UNKNOWN. The event checks run in order, and
     * the first one that matches decides the command.
     */
    public MfaCommand mfaGetCommand(String payload) {
        if (licenseStatus != 0)
            return MfaCommand.UNKNOWN;

        if (MfaUtil.isEventE1000(payload))
            return MfaCommand.AUTH;
        else if (MfaUtil.isEvent1001(payload))
            return MfaCommand.REMOVE_CONFIRM;
        else if (MfaUtil.isEvent1002(payload))
            return MfaCommand.REMOVE;
        else if (MfaUtil.isEvent1003(payload))
            return MfaCommand.CANCEL_AUTH;

        return MfaCommand.UNKNOWN;
    }

    /**
     * Opens the scanner with the register flag false.
     */
    public void mfaScanQrCode(String license, ISdkCallback callback) {
        startScanActivity(false, license, null, callback);
    }

    /**
     * A license failure is reported synchronously, and no activity is launched.
     */
    public void mfaScanQrCodeAndRegister(String license, String displayName, ISdkCallback callback) {
        if (licenseStatus != 0) {
            callback.onResult(10001, licenseStatus, null);
            return;
        }
        startScanActivity(true, license, displayName, callback);
    }

    public void mfaSetBioPromptText(String title, String guide) {
        RPClientUtil.setFingerDialogText(context, title, guide);
    }

    /**
     * The text is set before the prompt starts so that the prompt shows it. The result arrives
     * through ProtocolCallback.
     */
    public void mfaStartBioPrompt(String title, String guide, ISdkCallback callback) {
        RPClientUtil.setFingerDialogText(context, title, guide);
        rpClient.startBioPrompt(context, new ProtocolCallback(callback));
    }

    public void mfaRegister(String payload, String displayName, ISdkCallback callback) {
        mfaRegisterWithExtraInfo(payload, displayName, callback, null);
    }

    public void mfaRegisterWithExtraInfo(String payload, String displayName, ISdkCallback callback, JSONObject extraInfo) {
        // The network check comes first, so an offline device reports network unavailable even
        // when it is also unlicensed.
        if (!isNetworkAvailable()) {
            callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, MfaResultCode.MFA_FAIL_NETWORK_UNAVAILABLE, null);
            return;
        }

        if (licenseStatus != 0) {
            callback.onResult(10001, licenseStatus, null);
            return;
        }

        // The payload's OTP field serves as the session token and its license field as the
        // registration key. Only the default connector uses these two.
        String userId = MfaUtil.getUsername(payload);
        String url = MfaUtil.getUrl(payload);
        String sessionToken = MfaUtil.getOtp(payload);
        String registrationKey = MfaUtil.getLicense(payload);

        UAFServerConnector serverConnector;
        // The injected connector only gets the URL. Display name, session token and extra info are
        // not passed to it.
        if (this.serverConnector != null) {
            serverConnector = this.serverConnector;
            serverConnector.setServerUrl(url);
            rpClient.setServerConnector(this.serverConnector);
        } else {
            SdkLog.d("mfaRegisterWithExtraInfo", "extraInfo is null? "+(extraInfo == null));
            serverConnector = new MfaServerConnector(context)
                    .setTimeoutMillis2(httpTimeoutMillis);
            serverConnector.setServerUrl(url);

            // With both a name and extraInfo, the four-argument form is used. With only a name,
            // the three-argument form is used. With no name, no registration info is set at all,
            // and extraInfo is ignored.
            if (displayName != null && extraInfo != null) {
                ((MfaServerConnector) serverConnector).setRegistrationInfo(
                        sessionToken,
                        registrationKey,
                        displayName,
                        extraInfo
                );
            } else if (displayName != null) {
                ((MfaServerConnector) serverConnector).setRegistrationInfo(
                        sessionToken,
                        registrationKey,
                        displayName
                );
            }

            rpClient.setServerConnector(serverConnector);
        }

        // The wrapper keeps the payload so that, on success, it can re-parse the user and URL and
        // save the account locally.
        RegisterCallback callbackWrapper = new RegisterCallback(callback);
        callbackWrapper.setPayload(payload);
        rpClient.register(userId, callbackWrapper);
    }

    public void mfaAuthenticate(String payload, ISdkCallback callback) {
        mfaAuthenticateWithExtraInfo(payload, callback, null);
    }

    public void mfaAuthenticateWithExtraInfo(String payload, ISdkCallback callback, JSONObject extraInfo) {
        // Read up front so the injected-connector path, which never reaches the assignment below,
        // still passes the transaction.
        String transaction = (extraInfo != null) ? extraInfo.optString("transaction", null) : null;

        if (!isNetworkAvailable()) {
            callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, MfaResultCode.MFA_FAIL_NETWORK_UNAVAILABLE, null);
            return;
        }

        if (licenseStatus != 0) {
            callback.onResult(10001, licenseStatus, null);
            return;
        }

        String url = MfaUtil.getUrl(payload);
        String userId = MfaUtil.getUsername(payload);
        String providerId = MfaUtil.getProviderId(payload);

        UAFServerConnector serverConnector;
        if (this.serverConnector != null) {
            serverConnector = this.serverConnector;
            serverConnector.setServerUrl(url);
            rpClient.setServerConnector(serverConnector);
        } else {

            serverConnector = new MfaServerConnector(context)
                    .setTimeoutMillis2(httpTimeoutMillis);
            serverConnector.setServerUrl(url);

            if (extraInfo != null) {
                ((MfaServerConnector) serverConnector).setProviderId(providerId, extraInfo);
                transaction = extraInfo.optString("transaction", null);
            } else {
                ((MfaServerConnector) serverConnector).setProviderId(providerId);
            }

            rpClient.setServerConnector(serverConnector);
        }

        // The local store decides the path. An unknown account goes to AuthTask with
        // registered=false, which still sends a flagged request but always reports no account. A
        // known account goes to rpClient.authenticate with the transaction.
        JSONObject account = accountStore.getAccount(userId, url);
        boolean notRegistered = (account == null);

        if (notRegistered) {
            AuthTask task = new AuthTask(payload, false, new StringBuilder(), callback);
            task.execute();
        } else {
            rpClient.authenticate(userId, transaction, new ProtocolCallback(callback));
        }
    }

    /**
     * Queries the server for all locally registered accounts in one batch via
     * RegisteredAccountsTask. The result arrives in onPostExecute on the main thread.
     */
    public void mfaCheckLatestRequest(ISdkCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, MfaResultCode.MFA_FAIL_NETWORK_UNAVAILABLE, null);
            return;
        }

        if (licenseStatus != 0) {
            callback.onResult(10001, licenseStatus, null);
            return;
        }

        StringBuilder httpResult = new StringBuilder();
        RegisteredAccountsTask task = new RegisteredAccountsTask(httpResult, callback);
        task.execute();
    }

    /* param payload, The authentication json payload */
    public void mfaCancelAuthentication(String payload, ISdkCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, MfaResultCode.MFA_FAIL_NETWORK_UNAVAILABLE, null);
            return;
        }

        if (licenseStatus != 0) {
            callback.onResult(10001, licenseStatus, null);
            return;
        }

        // The registered flag lets AuthTask report the server result, instead of no account, for
        // accounts known locally.
        String user = MfaUtil.getUsername(payload);
        String url = MfaUtil.getUrl(payload);
        JSONObject account = accountStore.getAccount(user, url);
        boolean registered = (account != null);

        StringBuilder httpResult = new StringBuilder();
        AuthTask task = new AuthTask(payload, registered, httpResult, callback);
        task.execute();
    }

    /* To cancel the MFA-SDK UI.*/
    public void mfaCancelBioPrompt() {
        Log.v("Mfa", "mfaCancelBioPrompt()");
        // The call is static, so it cancels whatever prompt the RP client is showing, whichever
        // Mfa instance started it.
        RPClient.cancelBioPrompt();
    }

    /* param payload, The register cancel json payload */
    public void mfaCancelRegistration(String payload, ISdkCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, MfaResultCode.MFA_FAIL_NETWORK_UNAVAILABLE, null);
            return;
        }

        if (licenseStatus != 0) {
            callback.onResult(10001, licenseStatus, null);
            return;
        }

        // The OTP field acts as the request id. A missing or empty id is rejected before any
        // network call.
        String requestId = MfaUtil.getOtp(payload);
        if (requestId == null || requestId.isEmpty()) {
            callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, MfaResultCode.MFA_FAIL_UNACCEPTABLE_CONTENT, null);
            return;
        }

        StringBuilder response = new StringBuilder();
        // The task runs asynchronously. The bio prompt below is cancelled straight away, without
        // waiting for the server's reply.
        CancelRegistrationTask task = new CancelRegistrationTask(payload, response, callback);
        task.execute();

        /* To cancel the MFA-SDK BioPrompt UI, when canceling the registration. */
        mfaCancelBioPrompt();
    }

    public void mfaDeregister(JSONObject json, ISdkCallback callback) {
        // When offline, the local record is still removed if present, but the server is not told
        // and the callback reports network unavailable.
        if (!isNetworkAvailable()) {
            /* Remove in local (offline) */
            String u = json.toString();
            String url = MfaUtil.getUrl(u);
            String user = MfaUtil.getUsername(u);
            JSONObject account = accountStore.getAccount(user, url);
            boolean notRegistered = (account == null);
            if (!notRegistered)
                accountStore.deleteAccount(user, url);

            callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, MfaResultCode.MFA_FAIL_NETWORK_UNAVAILABLE, null);
            return;
        }

        if (licenseStatus != 0) {
            callback.onResult(10001, licenseStatus, null);
            return;
        }

        String u = json.toString();
        String url = MfaUtil.getUrl(u);
        String user = MfaUtil.getUsername(u);

        // The RP client's registration record decides the outcome. If it is missing, the local
        // copy is removed and no account is reported without contacting the server.
        RegisteredInfo regInfo = rpClient.readRegisteredInfo(user);
        if (regInfo == null) {
            JSONObject account = accountStore.getAccount(user, url);
            boolean notRegistered = (account == null);
            if (!notRegistered)
                accountStore.deleteAccount(user, url);

            callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, MfaResultCode.MFA_FAIL_NO_ACCOUNT, null);
            return;
        }

        UAFServerConnector serverConnector;
        if (this.serverConnector != null) {
            serverConnector = this.serverConnector;
            serverConnector.setServerUrl(url);
            rpClient.setServerConnector(this.serverConnector);
        } else {
            serverConnector = new MfaServerConnector(context)
                    .setTimeoutMillis2(httpTimeoutMillis);
            serverConnector.setServerUrl(url);
            rpClient.setServerConnector(serverConnector);
        }

        // The wrapper carries the URL and user so it can delete the local account once the
        // protocol result arrives.
        DeregisterCallback callbackWrapper = new DeregisterCallback(callback);
        callbackWrapper.setServerUrl(url);
        callbackWrapper.setAccountId(user);
        rpClient.deregister(regInfo, callbackWrapper);
    }

    /**
     * The URL and user are taken from json inside SigninHistoryTask. On HTTP OK the response body
     * is returned as the result object.
     */
    public void mfaGetAccountSigninHistory(JSONObject json, ISdkCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, MfaResultCode.MFA_FAIL_NETWORK_UNAVAILABLE, null);
            return;
        }

        if (licenseStatus != 0) {
            callback.onResult(10001, licenseStatus, null);
            return;
        }

        StringBuilder httpResult = new StringBuilder();
        SigninHistoryTask task = new SigninHistoryTask(json, httpResult, callback);
        task.execute();
    }
    /**
     * Runs on the calling thread and reports through its return value, not a callback. It returns
     * 0 when the payload has no url (nothing to acknowledge) or the server answers HTTP OK, and a
     * server error for any other status. Malformed JSON or a missing providerId throws and becomes
     * MFA_OTHER_ERROR.
     */
    public int mfaIgnoreAuthentication(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            String cancelUrl = json.optString("url", null);
            if (cancelUrl == null) {
                SdkLog.d("mfaIgnoreAuth", "(no url to echo)");
                return 0; /* no url for acknowledgement. */
            }
            String transaction = json.getString("providerId");
            MfaServerConnector client = new MfaServerConnector(context)
                    .setTimeoutMillis2(httpTimeoutMillis);
            int response = client.processRequest(cancelUrl, transaction);
            return response == MyHttpClient.HTTP_OK ? 0 : MfaResultCode.MFA_SERVER_ERROR;
        } catch (Exception e) {
            SdkLog.t("mfaIgnoreAuth", e);
            return MfaResultCode.MFA_OTHER_ERROR;
        }
    }

    /**
     * Same structure as mfaIgnoreAuthentication, but it calls verifyOperation on the url instead
     * of processRequest.
     */
    public int mfaEchoAuthentication(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            String echoUrl = json.optString("url", null);
            if (echoUrl == null) {
                SdkLog.d("mfaEchoAuth", "Need no ack. (no url to echo)");
                return 0;
            }
            String transaction = json.getString("providerId");
            MfaServerConnector client = new MfaServerConnector(context)
                    .setTimeoutMillis2(httpTimeoutMillis);
            int response = client.verifyOperation(echoUrl, transaction);
            return response == MyHttpClient.HTTP_OK ? 0 : MfaResultCode.MFA_SERVER_ERROR;
        } catch (Exception e) {
            SdkLog.t("mfaEchoAuth", e);
            return MfaResultCode.MFA_OTHER_ERROR;
        }
    }

    /**
     * Only changes the local store and contacts no server. It returns 0 when deleteAccount reports
     * success and MFA_FAIL otherwise.
     */
    public int mfaRemoveAccount(String payload) {
        String url = MfaUtil.getUrl(payload);
        String user = MfaUtil.getUsername(payload);
        boolean ret = accountStore.deleteAccount(user, url);
        return  ret? 0 : MfaResultCode.MFA_FAIL;
    }

    /**
     * When unlicensed, it returns the raw license status rather than 10001. A null json yields
     * MFA_FAIL.
     */
    public int mfaRemoveAccount(JSONObject json) {
        if (licenseStatus != 0)
            return licenseStatus;

        return (json != null)? mfaRemoveAccount(json.toString())
                : MfaResultCode.MFA_FAIL;
    }

    public ArrayList<JSONObject> mfaGetRegisteredAccounts() {
        return mfaGetRegisteredAccounts(MFA_ALL_USER);
    }

    /**
     * Returns null when unlicensed, so callers, including RegisteredAccountsTask, must handle
     * null.
     */
    public ArrayList<JSONObject> mfaGetRegisteredAccounts(int accountType) {
        if (licenseStatus != 0)
            return null;

        return accountStore.getAccountsByType(accountType);
    }

    /**
     * Registration callback that also records the new account in the local store before
     * forwarding.
     */
    private class RegisterCallback extends ProtocolCallback {
        private String payload;

        public RegisterCallback(ISdkCallback callback) {
            super(callback);
        }

        RegisterCallback setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        @Override
        public void onResult(int protocolResult, Object o) {
            if (protocolResult == RPCode.SUCC) {
                String userId = MfaUtil.getUsername(payload);
                String url = MfaUtil.getUrl(payload);
                // The saved "regInfo" data supplies the app name, company details and account type
                // only when its user and URL match this payload. Otherwise fixed defaults with
                // empty company fields and MFA_2FA_USER are saved.
                SharedPreferences prefs = context.getSharedPreferences(
                        "mfa_pref", Context.MODE_PRIVATE);
                String oldData = prefs.getString("regInfo", "");
                int accountType = MFA_2FA_USER;
                String appName, companyName, companyLogo;
                if (userId.compareTo(MfaUtil.getUsername(oldData)) == 0 &&
                        url.compareTo(MfaUtil.getUrl(oldData)) == 0) {
                    appName = MfaUtil.getWebAppName(oldData);
                    companyName = MfaUtil.getCompanyName(oldData);
                    companyLogo = MfaUtil.getCompanyLogo(oldData);
                    accountType = MfaUtil.getUserType(oldData);
                } else {
                    appName = "Microsoft Office 365";
                    companyName = "";
                    companyLogo = "";
                }
                // Saved before super.onResult, so the caller can already find the account when
                // success is delivered.
                accountStore.saveAccount(userId, url, appName, companyName, companyLogo, accountType);
            }
            // Every result is forwarded, failures included.
            super.onResult(protocolResult, o);
        }
    }

    private class ProtocolCallback implements RPClientCallback {
        private ISdkCallback callback;

        public ProtocolCallback(ISdkCallback callback) {
            this.callback = callback;
        }

        /**
         * Both biometric cancel codes collapse into one SDK user-cancel code. Every other code
         * passes through unchanged.
         */
        private int mapResultCode(int code) {
            if (code == RPCode.BIO_USER_CANCELED ||
                    code == RPCode.BIO_DEVLOCK_USER_CANCELED)
                code = MfaResultCode.MFA_FAIL_USER_CANCEL;
            return code;
        }

        @Override
        public void onResult(int protocolResult, Object o) {
            protocolResult = mapResultCode(protocolResult);
            SdkLog.d("MfaDefaultCallback:", "onResult: CheckPoint#3: protocolResult = "+protocolResult);

            // Success arrives as (0, 0, o). Failures arrive as (MFA_CLIENT_ERROR, mapped code, o).
            if (protocolResult == 0)
                callback.onResult(0, 0, o);
            else
                callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, protocolResult, o);
        }
    }

    private class DeregisterCallback extends ProtocolCallback {
        private String serverUrl;
        private String accountId;

        public DeregisterCallback(ISdkCallback callback) {
            super(callback);
        }

        DeregisterCallback setServerUrl(String url) {
            this.serverUrl = url;
            return this;
        }

        DeregisterCallback setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        @Override
        public void onResult(int protocolResult, Object o) {
            // Read before deletion, so the callback receives the removed account record. The
            // protocol object o is dropped.
            JSONObject account = accountStore.getAccount(accountId, serverUrl);
            // No account counts as success too: the local record is cleared and success is
            // reported.
            if (protocolResult == RPCode.SUCC || protocolResult == MfaResultCode.MFA_FAIL_NO_ACCOUNT) {
                accountStore.deleteAccount(accountId, serverUrl);
                protocolResult = RPCode.SUCC;
            }
            super.onResult(protocolResult, account);
        }
    }

    /**
     * Fetches sign-in history off the main thread. The response body collects in builder.
     */
    private class SigninHistoryTask extends AsyncTask<Void, Void, Integer> {
        String accountId;
        String serverUrl;
        StringBuilder builder;
        ISdkCallback callback;

        SigninHistoryTask(JSONObject payload, StringBuilder builder, ISdkCallback callback) {
            String p = payload.toString();
            this.accountId = MfaUtil.getUsername(p);
            this.serverUrl = MfaUtil.getUrl(p);
            this.builder = builder;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The injected connector gets the URL as an argument and is not given it through
            // setServerUrl.
            if (serverConnector != null)
                return serverConnector.processRequestWithResponse(accountId, serverUrl, builder);

            /* Default. */
            MfaServerConnector client = new MfaServerConnector(context)
                    .setTimeoutMillis2(httpTimeoutMillis);
            return client.processRequestWithResponse(accountId, serverUrl, builder);
        }

        @Override
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            // On HTTP OK the body text is returned. Otherwise the HTTP status is the detail code
            // and no body is sent.
            if (success == MyHttpClient.HTTP_OK) {
                callback.onResult(0, 0, builder.toString());
            } else {
                callback.onResult(MfaResultCode.MFA_SERVER_ERROR, success, null);
            }
        }
    }

    /**
     * Sends the flagged auth or cancel request off the main thread and interprets the result
     * according to whether the account is registered locally.
     */
    private class AuthTask extends AsyncTask<Void, Void, Integer> {
        String accountId;
        String providerId;
        boolean unregistered;
        String serverUrl;
        StringBuilder builder;
        ISdkCallback callback;

        AuthTask(String payload, boolean registered, StringBuilder builder, ISdkCallback callback) {
            this.accountId = MfaUtil.getUsername(payload);
            this.providerId = MfaUtil.getProviderId(payload);
            // Stored inverted because the connector's flag means unregistered.
            this.unregistered = !registered;
            this.serverUrl = MfaUtil.getUrl(payload);
            this.builder = builder;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int response;
            if (serverConnector != null) {
                serverConnector.setServerUrl(this.serverUrl);
                response = serverConnector.sendRequestWithFlag(accountId, unregistered, builder);
            } else {
                /* Default. */
                MfaServerConnector client = new MfaServerConnector(context)
                        .setTimeoutMillis2(httpTimeoutMillis);
                client.setServerUrl(this.serverUrl);
                // The provider id is set only on the default connector.
                client.setProviderId(providerId);
                response = client.sendRequestWithFlag(accountId, unregistered, builder);
            }
            return response;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            // For an unregistered account the request is still sent, but the outcome is always no
            // account, whatever the HTTP status.
            if (unregistered)
                callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, MfaResultCode.MFA_FAIL_NO_ACCOUNT, null);
            else if (success == MyHttpClient.HTTP_OK) {
                callback.onResult(0, 0, builder.toString());
            } else {
                // Unlike the sign-in history task, the body is passed on failure too.
                callback.onResult(MfaResultCode.MFA_SERVER_ERROR, success, builder.toString());
            }
        }
    }

    /**
     * Sends the registration cancel request, keyed by the payload's OTP as request id, off the
     * main thread.
     */
    private class CancelRegistrationTask extends AsyncTask<Void, Void, Integer> {
        String requestId;
        String serverUrl;
        StringBuilder builder;
        ISdkCallback callback;

        CancelRegistrationTask(String payload, StringBuilder builder, ISdkCallback callback) {
            this.requestId = MfaUtil.getOtp(payload);
            this.serverUrl = MfaUtil.getUrl(payload);
            this.builder = builder;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int response;

            if (serverConnector != null) {
                serverConnector.setServerUrl(this.serverUrl);
                response = serverConnector.sendRequest(this.requestId, builder);
            } else {
                /* Default. */
                MfaServerConnector client = new MfaServerConnector(context)
                        .setTimeoutMillis2(httpTimeoutMillis);
                client.setServerUrl(this.serverUrl);
                response = client.sendRequest(this.requestId, builder);
            }
            return response;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            if (success == MyHttpClient.HTTP_OK) {
                callback.onResult(0, 0, builder.toString());
            } else {
                callback.onResult(MfaResultCode.MFA_SERVER_ERROR, success, builder.toString());
            }
        }
    }

    /**
     * Sends all locally registered accounts to the server in one batch.
     */
    private class RegisteredAccountsTask extends AsyncTask<Void, Void, Integer> {
        StringBuilder builder;
        ISdkCallback callback;

        RegisteredAccountsTask(StringBuilder builder, ISdkCallback callback) {
            this.builder = builder;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The list is read on the background thread. It is null if the license became invalid
            // after mfaCheckLatestRequest checked it.
            if (serverConnector != null)
                return serverConnector.processBatch(mfaGetRegisteredAccounts(), builder);

            /* Default. */
            MfaServerConnector client = new MfaServerConnector(context)
                    .setTimeoutMillis2(httpTimeoutMillis);
            return client.processBatch(mfaGetRegisteredAccounts(), builder);
        }

        @Override
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            if (success == MyHttpClient.HTTP_OK) {
                callback.onResult(0, 0, builder.toString());
            } else {
                // On failure the HTTP status is the detail code and the body is dropped.
                callback.onResult(MfaResultCode.MFA_SERVER_ERROR, success, null);
            }
        }
    }
}
