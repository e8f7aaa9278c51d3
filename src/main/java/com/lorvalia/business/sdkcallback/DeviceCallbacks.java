/*
 * Pairs this phone with a computer from a scanned QR code. The scan result is parsed, a GET to the
 * server named in the payload returns CTAP commands, and ctapModule answers them to build the
 * extra JSON passed to the MFA SDK's registration. For computers other than Mac, a successful
 * registration is followed by polling the server's status endpoint every two seconds until the PIN
 * step ends; the result is either a stored paired device or a failure alert plus deregistration.
 * The fields connectedDeviceInfo and baseUrl carry state from the scan callback through the HTTP
 * callbacks into RegistrationCallback. The state machine brackets each registration:
 * startRegistration is called before the SDK call and endRegistration when its result arrives.
 */
package com.lorvalia.business.sdkcallback;

import static com.talrelio.mfasdk.MfaResultCode.getErrorLabel;

import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvalia.bluetooth.CTAPCommandConstants;
import com.lorvalia.bluetooth.CTAPModule;
import com.lorvalia.bluetooth.GTBluetoothLE;
import com.lorvalia.business.MainService;
import com.lorvalia.business.Preferences;
import com.lorvalia.business.R;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.model.ConnectedDeviceInfo;
import com.lorvalia.business.model.FiniteStateMachine;
import com.lorvalia.business.model.GTToken;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.model.QrCodePayload;
import com.lorvalia.business.push.MyFirebaseMessagingService;
import com.lorvalia.business.ui.MainActivity;
import com.lorvalia.business.ui.Theme;
import com.lorvalia.utility.DispatchQueue;
import com.lorvalia.utility.log.Logger;
import com.talrelio.mfasdk.ISdkCallback;
import com.talrelio.mfasdk.Mfa;
import com.talrelio.mfasdk.MfaResultCode;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceCallbacks {
    private static final String TAG = "DeviceCallbacks";

    /**
     * Gates registration: registerWithExtraInfo only calls the SDK when startRegistration accepts,
     * and RegistrationCallback.onResult calls endRegistration first.
     */
    FiniteStateMachine stateMachine;
    /**
     * Answers the server's device-info and registration commands and later turns the filled
     * ConnectedDeviceInfo into a ComputerDeviceEntity.
     */
    CTAPModule ctapModule;
    /**
     * Held weakly, so every callback re-reads it and returns early, or skips work, once the
     * activity has been collected.
     */
    private WeakReference<MainActivity> activityRef;
    /**
     * State for one registration: it is created when the CTAP command arrives, filled by
     * ctapModule and by the payload's username, and set back to null at the end of
     * RegistrationCallback.onResult.
     */
    private ConnectedDeviceInfo connectedDeviceInfo;
    /**
     * Used only to schedule status polls; it is null after release().
     */
    private DispatchQueue dispatchQueue;
    private OkHttpClient httpClient;
    private GTBluetoothLE bluetoothLE;
    /**
     * Server URL from the last QR payload that passed the checks in getCtapCommandFromPayloadUrl;
     * waitPinCodeConfirm appends "/reg/get_status" to it.
     */
    private String baseUrl;

    public DeviceCallbacks(
            @NonNull MainActivity activity,
            @NonNull DispatchQueue extDispatchQueue,
            @NonNull FiniteStateMachine stateMachine
    ) {
        this.stateMachine = stateMachine;
        this.activityRef = new WeakReference<>(activity);
        String androidId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        this.dispatchQueue = extDispatchQueue;
        Logger.i(TAG, "extDispatchQueue=" + this.dispatchQueue);
        httpClient = new OkHttpClient();

        final PackageManager packageManager = activity.getPackageManager();
        final String packageName = activity.getPackageName();

        Logger.i(TAG, ">> DeviceCallbacks:: GTToken.getInstance()");
        ctapModule = new CTAPModule(activity.getApplicationContext());
        GTToken.getInstance(activity.getApplicationContext());
        this.bluetoothLE = GTBluetoothLE.getInstance(activity);
    }

    /**
     * After this call delayCheckUserInputPinCode schedules nothing, so PIN-status polling stops at
     * its next attempt and shows no alert.
     */
    public void release() {
        dispatchQueue = null;
        Logger.i(TAG, "extDispatchQueue=NULL");
        httpClient = null;
    }

    /**
     * Returns the activity's Mfa instance, or null once the activity has been collected.
     */
    private Mfa getMfa() {
        Mfa retVal = null;

        final MainActivity activity = activityRef.get();
        if (null != activity) {
            retVal = activity.getMfa();
        }

        return retVal;
    }

    // QR Code 處理
    public final ISdkCallback scanQrCode =
            (int resultCode, int protocolResultCode, @Nullable Object object) -> {
                // The SDK delivers the scanned text as object. On failure the user gets an alert,
                // unless the user cancelled. On success the payload is parsed and the CTAP command
                // is fetched asynchronously; the SDK registration then starts from that HTTP
                // callback.
                Logger.i(TAG, "scanQrCode > resultCode: " + resultCode +
                        ", protocolResultCode: " + getErrorLabel(protocolResultCode));

                final String payload = (String) object;
                final MainActivity activity = activityRef.get();
                Logger.i(TAG, activity + " scanQrCode > payload = " + payload);

                if (activity == null) {
                    Logger.w(TAG, "scanQrCode > MainActivity is null");
                    return;
                } else if (resultCode != 0) {
                    // A user cancel shows nothing and only reads the paired flag; every other
                    // protocol failure shows the registration-failed alert with the SDK's error
                    // label.
                    if (protocolResultCode != MfaResultCode.MFA_FAIL_USER_CANCEL) {
                        activity.alertAndTryAgainQrCode(
                                R.string.title_registration_failed,
                                getErrorLabel(protocolResultCode),
                                false);
                    } else {
                        Preferences.isPaired(activity);
                    }
                    return;
                }

                final QrCodePayload extractedPayload = new QrCodePayload(payload);

                // The session key is needed later by makeRegResponse, so a payload that yields
                // none is rejected before any network call.
                if (extractedPayload.sessionKey == null) {
                    Logger.w(TAG, "scanQrCode > payload cannot generate session key");
                    activity.alertAndTryAgainQrCode(
                            R.string.alert_qrcode_incorrect,
                            activity.getString(R.string.alert_try_again),
                            false);
                    return;
                }
                // Returns false synchronously when the payload lacks url, gtid_res or otp, when
                // url does not start with "http", or when OkHttp rejects the built URL; that case
                // reaches the incorrect-QR alert below. When it returns true, the lambda runs
                // later on an OkHttp callback thread.
                if (!getCtapCommandFromPayloadUrl(extractedPayload, (isSucceed, ctapCommand, errorMsg) -> {
                    JSONObject jsonExtraInfo = null;
                    // isSucceed is the HTTP 2xx flag, and ctapCommand is the raw response body,
                    // which must be a JSON object or genExtraJsonObject throws.
                    if (isSucceed) {
                        // A fresh instance for this attempt; genExtraJsonObject fills it through
                        // ctapModule before registerWithExtraInfo reads machineId and userName
                        // from it.
                        connectedDeviceInfo = new ConnectedDeviceInfo();
                        Logger.i(TAG, "getCtapCommand : " + ctapCommand);
                        try {
                            jsonExtraInfo = genExtraJsonObject(extractedPayload.sessionKey, ctapCommand, connectedDeviceInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // payload is passed as null because the SDK has registered nothing
                            // yet, so no deregistration is attempted.
                            afterRegisterFailed(activity,
                                    R.string.title_registration_failed,
                                    R.string.alert_try_again, null);
                            return;
                        }
                        activity.showBusyIndicator(true);
                        registerWithExtraInfo(payload, jsonExtraInfo, connectedDeviceInfo);
                    } else {
                        // errorMsg is only set by onFailure, which covers network and IO errors. A
                        // non-2xx reply arrives with errorMsg null and is treated as an incorrect
                        // QR code.
                        if (errorMsg != null) {
                            afterRegisterFailed(activity,
                                    R.string.issue_no_internet_title,
                                    R.string.alert_fail_connected_to_server, null);
                            Logger.w(TAG, "scanQrCode > getCtapCommandFromPayloadUrl failed!! > " + errorMsg);
                        } else {
                            activity.alertAndTryAgainQrCode(
                                    R.string.alert_qrcode_incorrect,
                                    activity.getString(R.string.alert_try_again),
                                    false);
                        }
                    }
                })) {
                    activity.alertAndTryAgainQrCode(
                            R.string.alert_qrcode_incorrect,
                            activity.getString(R.string.alert_try_again),
                            false);

                }
            };

    /**
     * Returns the named value as a string, or an empty string when getString throws, so the result
     * is never null.
     */
    private static String getStringOrEmpty(JSONObject jsonObject, String name) {
        String value;
        try {
            value = jsonObject.getString(name);
        } catch (JSONException e) {
            value = "";
        }
        return value;
    }

    /**
     * Builds {"gtid": {...}} holding the BLE service UUID plus devinfo_response and reg_response.
     * Each of those is ctapModule's answer to the matching Base64url command in jsonMsg. For
     * example, jsonMsg {"devinfo_cmd":"X","reg_cmd":"Y"} gives bluetooth_uuid plus the encoded
     * answers to X and Y. A null answer simply omits its key. It throws JSONException when jsonMsg
     * is not a JSON object.
     */
    private JSONObject genExtraJsonObject(byte[] sessionKey, String jsonMsg, @NonNull ConnectedDeviceInfo connectedDeviceInfo) throws JSONException {
        final JSONObject jsonCommand = new JSONObject(jsonMsg);
        final JSONObject jsonExtraInfo = new JSONObject();
        final JSONObject json_gtid = new JSONObject();

        json_gtid.put("bluetooth_uuid", bluetoothLE.getServiceUUID().toString());
        String jsonValue = getStringOrEmpty(jsonCommand, "devinfo_cmd");
        if (null != jsonValue) {
            // Every decode and encode in this method uses the same flags: the URL-safe alphabet,
            // no line wraps and no '=' padding.
            byte[] devicesCmd = Base64.decode(jsonValue, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (null != devicesCmd) {
                // This runs before the registration step below, and both steps receive the same
                // connectedDeviceInfo instance.
                byte[] devInfoResponse = ctapModule.makeGetDeviceInfoResponse(devicesCmd, connectedDeviceInfo);
                if (devInfoResponse != null) {
                    String devInfoB64 = Base64.encodeToString(devInfoResponse,
                            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    json_gtid.put("devinfo_response", devInfoB64);
                }
            }
        }

        jsonValue = getStringOrEmpty(jsonCommand, "reg_cmd");
        if (null != jsonValue) {
            byte[] decodedCmd = Base64.decode(jsonValue, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (null != decodedCmd) {
                // The QR session key goes in with the decoded command, and the returned bytes
                // become reg_response.
                byte[] encryptedKey = ctapModule.makeRegResponse(sessionKey, decodedCmd, connectedDeviceInfo);
                if (null != encryptedKey) {
                    Logger.i(TAG, "Before Base64 Encode reg_response = " + Globals.convertToByteString(encryptedKey));
                    String encodedKey = Base64.encodeToString(encryptedKey,
                            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    json_gtid.put("reg_response", encodedKey);
                    Logger.i(TAG, "reg_response = " + encodedKey);
                }

            }
        }

        jsonExtraInfo.put("gtid", json_gtid);
        Logger.i(TAG, "genExtraJsonObject > " + jsonExtraInfo.toString());
        return jsonExtraInfo;
    }


    /**
     * Receives the SDK's registration result for one payload and, for computers other than Mac,
     * drives the PIN-status polling. The payload is kept so that each failure path can cancel or
     * deregister that same account.
     */
    private class RegistrationCallback implements ISdkCallback {
        private String payload;

        RegistrationCallback(final String payload) {
            this.payload = payload;
        }

        /**
         * Schedules waitPinCodeConfirm 2000 ms later, so repeated calls form a poll loop with a
         * two-second period. If release() has nulled the queue, nothing is scheduled and the loop
         * ends silently.
         */
        private void delayCheckUserInputPinCode(final MainActivity activity,
                                                final String account,
                                                final ComputerDeviceEntity computerDevice) {
            Logger.d(TAG, "delayCheckUserInputPinCode > extDispatchQueue=" + (null != DeviceCallbacks.this.dispatchQueue));
            if (null != DeviceCallbacks.this.dispatchQueue) {
                DeviceCallbacks.this.dispatchQueue.postDelay(
                        2000L,
                        () -> waitPinCodeConfirm(activity, account, computerDevice)
                );
            }
        }

        /**
         * One poll: it POSTs the account and this device's ANDROID_ID to the status endpoint and
         * maps the reply. Without a baseUrl it returns without any alert.
         */
        private void waitPinCodeConfirm(final MainActivity activity,
                                        final String account,
                                        final ComputerDeviceEntity computerDevice) {
            Logger.d(TAG, "registingWaitPinCodeConfirm > account = " + account);
            if (baseUrl == null) {
                Logger.w(TAG, "registingWaitPinCodeConfirm > mLastBaseURL is null");
                return;
            }

            final String androidId =
                    Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (false == registerGetStatus(account, androidId, new RegisterStatusCallback() {
                @Override
                public void onRegisterStatus(boolean success,
                                             @Nullable String errMsg,
                                             int status,
                                             int helloStatus,
                                             int errorCode) {
                    // Outcome table: helloStatus 0 polls again; helloStatus 1 with errorCode 0
                    // succeeds; errorCode 1 shows the timeout alert; errorCode 2 shows the
                    // canceled alert. Any other combination falls through to the generic failure
                    // below, for example helloStatus 1 with errorCode 3, or success false.
                    if (success) {
                        Logger.i(TAG, "registerGetStatus Success > status = " + status);
                        Logger.i(TAG, "registerGetStatus Success > helloStatus = " + helloStatus);
                        Logger.i(TAG, "registerGetStatus Success > errorCode = " + errorCode);
                        if (helloStatus == 0) {
                            // 未檢查/還在進行中
                            Logger.i(TAG, "registerGetStatus - Try Again");
                            delayCheckUserInputPinCode(activity, account, computerDevice);
                            return;
                        } else if (helloStatus == 1 && errorCode == 0) {
                            // 輸入成功Pin Code
                            afterRegisterSucc(activity, computerDevice);
                            return;
                        } else if (errorCode == 1) {
                            // 逾時
                            afterRegisterFailed(activity,
                                    R.string.title_registration_timeout,
                                    R.string.alert_try_again,
                                    RegistrationCallback.this.payload);
                            return;
                        } else if (errorCode == 2) {
                            afterRegisterFailed(activity,
                                    R.string.title_registration_canceled,
                                    R.string.alert_try_again,
                                    RegistrationCallback.this.payload);
                            return;
                        }
                    } else {
                        Logger.i(TAG, "registerGetStatus Error : " + errMsg);
                    }

                    afterRegisterFailed(activity, // use fail alert to cancel already registerd mfa account info
                            R.string.title_registration_failed,
                            R.string.alert_try_again,
                            RegistrationCallback.this.payload);
                }
            })) {
                // registerGetStatus returns false only when OkHttp cannot build a request from
                // baseUrl.
                Logger.w(TAG, "registerGetStatus exec failed");
                afterRegisterFailed(activity, // use fail alert to cancel already registerd mfa account info
                        R.string.title_registration_failed,
                        R.string.alert_try_again,
                        RegistrationCallback.this.payload);
            }
        }

        /**
         * endRegistration runs first and unconditionally, so the state machine is released even
         * when the activity is gone.
         */
        @Override
        public void onResult(final int resultCode, final int protocolResultCode, @Nullable final Object object) {
            Logger.d(TAG, "registration > resultCode: " + resultCode +
                    ", protocolResultCode: " + getErrorLabel(protocolResultCode));

            stateMachine.endRegistration();

            final MainActivity activity = activityRef.get();
            if (null != activity) {
                try {
                    // accountName becomes the account sent to the status endpoint. A payload
                    // without "username" leaves it unchanged, and a payload that is not JSON is
                    // only logged.
                    final JSONObject jsonObject = new JSONObject(payload);
                    connectedDeviceInfo.accountName = jsonObject.getString("username");
                } catch (JSONException e) {
                    Logger.d(TAG, "mPayload = " + payload);
                    Logger.e(TAG, "mPayload have no 'username'");
                }

                if (resultCode == 0) {
                    final ComputerDeviceEntity computerDevice = ctapModule.genComputerDevice(connectedDeviceInfo);
                    if (null != computerDevice) {
                        computerDevice.setMfaAccountInfo(payload);
                        Logger.d(TAG, "genComputerDevice SUCCESSFUL, platformId=" + computerDevice.getPlatform());
                        // Only Mac completes immediately; every other platform defers success to
                        // the polling loop, which waits for the server to confirm the PIN.
                        if (computerDevice.getPlatform() != CTAPCommandConstants.Platform.Mac.getId()) {
                            // waiting for user enter correct pin code, then end of registration
                            delayCheckUserInputPinCode(activity, connectedDeviceInfo.accountName, computerDevice);
                        } else {
                            Logger.d(TAG, "mac 註冊不需等待使用者輸入 PIN Code");
                            afterRegisterSucc(activity, computerDevice);
                        }
                    } else {
                        Logger.w(TAG, "registingWaitPinCodeConfirm > ComputerDeviceEntity is null");
                        // A device entity that cannot be built leads to the pending SDK
                        // registration being cancelled; then afterRegisterFailed deregisters the
                        // payload as well.
                        cancelRegistration(payload);
                        afterRegisterFailed(activity,
                                R.string.title_registration_failed,
                                R.string.alert_try_again,
                                RegistrationCallback.this.payload);
                    }
                } else {
                    // When the SDK reports a failed registration, the account is both cancelled
                    // and deregistered, and the auth-failed alert is shown.
                    cancelRegistration(payload);
                    afterRegisterFailed(activity,
                            R.string.auth_failed,
                            R.string.alert_try_again,
                            payload);
                }
            }

            // Cleared on every path, including when the activity is gone. The polling closure
            // holds its own account and computerDevice, so it does not read this field.
            connectedDeviceInfo = null;
        }
    }

    /**
     * Shows the retry alert and hides the busy indicator on the UI thread; an errorMsgId of 0 or
     * less gives an empty message. With a payload, it also parses the payload as JSON and asks Mfa
     * to deregister that account, only logging the result. A payload that is not valid JSON skips
     * deregistration.
     */
    private void afterRegisterFailed(MainActivity activity,
                                     int titleId,
                                     int errorMsgId,
                                     String payload) {
        Logger.d(TAG, "afterRegisterFailed");
        activity.runOnUiThread(() -> {
            activity.showBusyIndicator(false);
            activity.alertAndTryAgainQrCode(titleId,
                    errorMsgId > 0 ? activity.getString(errorMsgId) : "",
                    false);
        });

        if (payload != null) {
            // Deregister
            JSONObject jsonAccountInfo = null;
            try {
                jsonAccountInfo = new JSONObject(payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (null != jsonAccountInfo) {
                Logger.d(TAG, "jsonAccountInfo = " + jsonAccountInfo.toString());
                getMfa().mfaDeregister(jsonAccountInfo, (int resultCode,
                                                         int protocolResultCode,
                                                         Object object) -> {
                    Logger.d(TAG, "afterRegisterFailed - Deregister onResult > resultCode: " + resultCode +
                            ", protocolResultCode: " + getErrorLabel(protocolResultCode)
                    );
                });
            }
        }
    }

    /**
     * Stores the device when one is given, marks the app as paired, hides the busy indicator on
     * the calling thread, and posts the success dialog to the UI thread.
     */
    private void afterRegisterSucc(MainActivity activity,
                                   ComputerDeviceEntity computerDevice) {
        Logger.d(TAG, "afterRegisterSucc");
        if (null != computerDevice)
            activity.addPairedComputerDevice(computerDevice);

        Preferences.setPaired(activity);

        activity.showBusyIndicator(false);
        activity.runOnUiThread(() ->
                Theme.newMaterialDialogBuilder(activity)
                        .title(R.string.title_success)
                        .content(R.string.message_setting_complete)
                        .positiveText(R.string.btn_ok)
                        .onPositive((final MaterialDialog dialog, final DialogAction which) ->
                                dialog.dismiss()
                        )
                        .build()
                        .show()
        );
    }

    /**
     * Asks the SDK to drop the pending registration for this payload; the result is only logged.
     */
    private void cancelRegistration(String payload) {
        getMfa().mfaCancelRegistration(payload,
                (int resultCode, int protocolResultCode, Object object) ->
                        Logger.d(TAG, "cancelRegistration > resultCode: " + resultCode +
                                ", protocolResultCode: " + getErrorLabel(protocolResultCode)
                        )
        );
    }

    /**
     * The SDK call is guarded by the state machine. If startRegistration refuses, the payload is
     * cancelled and deregistered, and the failure alert is shown. connectedDeviceInfo must already
     * be filled, because machineId and userName are read from it here.
     */
    private void registerWithExtraInfo(
            String payload,
            JSONObject jsonExtraInfo,
            ConnectedDeviceInfo connectedDeviceInfo) {
        final String fcmToken = MyFirebaseMessagingService.getFcmToken(activityRef.get());
        Logger.i(TAG, "mfaRegisterWithExtraInfo fcmToken : " + fcmToken);
        Logger.i(TAG, "mfaRegisterWithExtraInfo jsonExtraInfo : " + jsonExtraInfo.toString());
        if (stateMachine.startRegistration(payload, connectedDeviceInfo.machineId, connectedDeviceInfo.userName)) {
            getMfa().mfaRegisterWithExtraInfo(payload, fcmToken,
                    new RegistrationCallback(payload),
                    jsonExtraInfo);
        } else {
            Logger.w(TAG, "mfaRegisterWithExtraInfo > BUSY IN AUTH Screen");
            cancelRegistration(payload);
            afterRegisterFailed(activityRef.get(), // use fail alert to cancel already registerd mfa account info
                    R.string.title_registration_failed,
                    R.string.alert_try_again,
                    payload);
        }
    }

    /**
     * success is the HTTP 2xx flag; jsonCtapCMD is the response body, or null on a network
     * failure; errorMsg is set only on a network failure.
     */
    interface CtapCommandCallback {
        void onCtapCommand(boolean success, String jsonCtapCMD, String errorMsg);
    }

    /**
     * Returns true once the GET is queued; the outcome then arrives only through callback.
     */
    private boolean getCtapCommandFromPayloadUrl(QrCodePayload qrcodePayload,
                                                 CtapCommandCallback callback) {

        if ((qrcodePayload.url == null) ||
                (qrcodePayload.gtid_res == null) ||
                (qrcodePayload.otp == null)) {
            Logger.w(TAG, "getCtapCommandFromPayloadUrl > url = " + qrcodePayload.url + " gtid_res = " + qrcodePayload.gtid_res);
            return false;
        } else if (!qrcodePayload.url.startsWith("http")) {
            Logger.w(TAG, "getCtapCommandFromPayloadUrl > url = " + qrcodePayload.url);
            return false;
        }

        // Recorded before the request, so later status polls target this server even if this fetch
        // fails.
        baseUrl = qrcodePayload.url;
        // Plain concatenation without separators: url "A/", gtid_res "B/" and otp "C" give
        // "A/B/C", so any slash must already be inside the parts.
        final String url = qrcodePayload.url + qrcodePayload.gtid_res + qrcodePayload.otp;
        Logger.i(TAG, "getCtapCommandFromPayloadUrl > " + url);

        Request request = null;
        try {
            // OkHttp throws IllegalArgumentException for a URL it cannot parse; request then stays
            // null and the method returns false.
            request = new Request.Builder().url(url).method("GET", null).build();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (null != request) {
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.w(TAG, "getCtapCommand > onFailure : " + e.getLocalizedMessage());
                    if (callback != null) {
                        callback.onCtapCommand(false, null, e.getLocalizedMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    boolean success = response.isSuccessful();
                    if (callback != null) {
                        // The body is read whatever the status, so a non-2xx reply hands its error
                        // body over with success false.
                        callback.onCtapCommand(success,
                                response.body().string(),
                                null);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * On a network failure errMsg carries the message and all three ints are 0; otherwise errMsg
     * is null.
     */
    interface RegisterStatusCallback {
        void onRegisterStatus(boolean success, @Nullable String errMsg, int status, int helloStatus, int errorCode);
    }

    /**
     * POSTs {"account": accountId, "device_id": deviceId} as UTF-8 JSON to baseUrl +
     * "/reg/get_status". It returns true when the request is queued and false when the URL cannot
     * be built.
     */
    private boolean registerGetStatus(String accountId,
                                      String deviceId,
                                      RegisterStatusCallback callback) {
        final String url = baseUrl + "/reg/get_status";

        JSONObject json = new JSONObject();
        String jsonString = null;
        try {
            json.put("account", accountId);
            json.put("device_id", deviceId);
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(mediaType, jsonString);

        Request request = null;
        try {
            request = new Request.Builder().url(url).post(requestBody).build();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (null != request) {
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.w(TAG, "registerGetStatus > onFailure : " + e.getLocalizedMessage());
                    if (callback != null) {
                        callback.onRegisterStatus(false, e.getLocalizedMessage(),
                                0, 0, 0);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    boolean success = response.isSuccessful();
                    // These defaults stay in place for any field read after a failed getInt. For
                    // example, if "status" is missing, all three stay 0, which the caller reads as
                    // helloStatus 0 and polls again.
                    int status = 0, hello_status = 0, error_code = 0;
                    if (success) {
                        String jsonString = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            status = jsonObject.getInt("status");
                            hello_status = jsonObject.getInt("hello_status");
                            error_code = jsonObject.getInt("error_code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Logger.i(TAG, "registerGetStatus success > jsonString : " + jsonString);
                    } else {
                        Logger.i(TAG, "registerGetStatus failed + " + response.toString());
                        // A non-2xx response is closed here; on the 2xx path body().string() reads
                        // and closes the body.
                        response.close();
                    }
                    if (callback != null) {
                        // success reflects the HTTP status only, so a 2xx reply with unparsable
                        // JSON reports success with the zero defaults.
                        callback.onRegisterStatus(response.isSuccessful(), null,
                                status, hello_status, error_code);
                    }
                }
            });
            return true;
        }
        return false;
    }

    public void setService(MainService mainService) {
    }
}
