/*
 * Runs the app's main screen and drives pairing of a computer or a cloud MFA account from a
 * scanned QR code. onCreate builds the whole view tree in code, hooks observers onto shared
 * Globals observables and replays intent extras; onResume replays the extras again and polls once
 * for a pending push request. A scan result enters hybridQrCodeCallback, which sends payloads
 * without gtid_res to plain cloud registration and the rest to scanQrCode, which fetches commands
 * over HTTP, answers them through CTAPModule and registers through the Mfa SDK;
 * RegistrationCallback then polls the server every two seconds until the PIN step succeeds or
 * fails. Each registration shares connectedDeviceInfo and baseUrl, must be opened with
 * stateMachine.startRegistration and closed with endRegistration, and defers its work onto
 * mDispatchQueue, which onDestroy closes.
 */
package com.lorvalia.business.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.lorvalia.bluetooth.CTAPCommandConstants;
import com.lorvalia.bluetooth.CTAPModule;
import com.lorvalia.bluetooth.GTBluetooth;
import com.lorvalia.bluetooth.GTBluetoothLE;
import com.lorvalia.business.BuildConfig;
import com.lorvalia.business.MainApplication;
import com.lorvalia.business.MainService;
import com.lorvalia.business.Preferences;
import com.lorvalia.business.R;
import com.lorvalia.business.Utils;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.model.BusyIndicatorObservable;
import com.lorvalia.business.model.CloudAccount;
import com.lorvalia.business.model.ComputerDevice;
import com.lorvalia.business.model.ConnectedDeviceInfo;
import com.lorvalia.business.model.FiniteStateMachine;
import com.lorvalia.business.model.GTToken;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.model.QrCodePayload;
import com.lorvalia.business.push.MyFirebaseMessagingService;
import com.lorvalia.business.viewmodel.CloudAccountListViewModel;
import com.lorvalia.business.viewmodel.ComputerDeviceListViewModel;
import com.lorvalia.utility.DispatchQueue;
import com.lorvalia.utility.log.Logger;
import com.talrelio.mfasdk.ISdkCallback;
import com.talrelio.mfasdk.Mfa;
import com.talrelio.mfasdk.MfaResultCode;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * isNetworkOn, isBlekOn and the updateStatus hook are not declared here, so they come from
 * BaseActivity; updateUnavailableStatus and checkRegistrationPrerequisites read those flags as
 * they stand when called.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Compared against the DeviceAuthentication channel id in processIntentMessages; an intent
     * without it reads as 0, which sends the intent to the generic branch.
     */
    private static final String EXTRA_TRIGGERED_NOTIFICATION_CHANNEL = "EXTRA_TRIGGERED_NOTIFICATION_CHANNEL";
    /**
     * Read from notification intents and reused as the key of the outgoing device-approval-result
     * broadcast, so receivers of that broadcast look up the same name.
     */
    private static final String EXTRA_AUTHENTICATION_RESULT = "EXTRA_AUTHENTICATION_RESULT";

    /**
     * Read only when EXTRA_HYBRID_DEVICE_REG is true, and then handed to hybridQrCodeCallback as
     * if a QR scan had just returned it.
     */
    public static final String EXTRA_RECEIVED_MFA_PAYLOAD = "EXTRA_RECEIVED_MFA_PAYLOAD";
    public static final String EXTRA_RECEIVED_MFA_REQUEST_TIME = "EXTRA_RECEIVED_MFA_REQUEST_TIME";
    public static final String EXTRA_HYBRID_DEVICE_REG = "EXTRA_HYBRID_DEVICE_REG";
    public static final String EXTRA_CLEAR_DATA = "EXTRA_CLEAR_DATA";
    public static final String EXTRA_START_DEVICE_REG = "EXTRA_START_DEVICE_REG";
    public static final String EXTRA_REMOVE_ALL_MFA_ACCOUNTS = "EXTRA_REMOVE_ALL_MFA_ACCOUNTS";
    public static final String EXTRA_START_MFA_REGISTRATION = "EXTRA_START_MFA_REGISTRATION";
    public static final String EXTRA_SKIP_WALKTHROUGH_BOOLEAN = "ExtraSkipWalkThough";

    public static final int ACTIVITY_REQUEST_DEVICE_AUTH_CONFIRM = 200;
    public static final int ACTIVITY_REQUEST_MFA_AUTH_CONFIRM = 300;

    /**
     * Only this request code, combined with a granted camera permission, makes
     * onRequestPermissionsResult go on to qrRegistration.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 8002;
    private static final int REQUEST_CODE_WRITE_LOG = 8003;
    private static final int REQUEST_CODE_BLUETOOTH = 8004;
    /**
     * Delay in milliseconds between get_status polls while a non-Mac registration waits for the
     * PIN to be confirmed.
     */
    private static final long GET_STATUS_RETRY_AFTER = 2000L;

    private ConstraintLayout rootLayout;
    private TabLayout tabLayout;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private ViewPager viewPager;
    private MenuItem settingMenuItem;
    private MenuItem deleteMenuItem;
    private ConstraintLayout busyIndicatorLayout;
    /**
     * Status banners whose visibility updateUnavailableStatus sets; settingText always shares the
     * screen-lock banner's visibility.
     */
    private TextView screenLockText, settingText, noInternetText, noBleText;

    /**
     * Menu item ids handed to menu.add in onCreateOptionsMenu and matched in
     * onOptionsItemSelected; they only need to differ from each other and from android.R.id.home.
     */
    private static final int MenuItemId_Setting = Menu.FIRST;
    private static final int MenuItemId_Delete = Menu.FIRST + 1;

    /**
     * Created in onCreate and closed and nulled in onDestroy; deferred work such as PIN polling
     * checks for null first, so a destroyed activity stops scheduling instead of posting to a
     * closed queue.
     */
    private DispatchQueue mDispatchQueue = null;
    /**
     * Kept as a field so onDestroy can remove this exact instance from
     * Globals.busyIndicatorObserver.
     */
    private Observer mBusyIndicatorObserver = null;
    /**
     * Not removed in onDestroy; onCreate instead clears every observer of Globals.regBleObservable
     * before adding this one, so only the most recently created activity receives registration
     * status.
     */
    private Observer mBleStatusObserver = null;

    CTAPModule ctapModule;
    private String fcmToken;
    /**
     * Lives for one device registration: created when the command fetch succeeds, filled in by
     * buildExtraJsonObject and CTAPModule, read by RegistrationCallback and set back to null at
     * the end of its onResult.
     */
    private ConnectedDeviceInfo connectedDeviceInfo;

    private OkHttpClient client;
    /**
     * Taken from the QR payload URL in fetchCtapCommand; registerGetStatus appends
     * "/reg/get_status" to it, and waitPinCodeConfirm gives up if it is still null.
     */
    private String baseUrl;

    /**
     * The item whose detail page is open; the delete menu acts on it, and onBackPressed clears
     * both selections.
     */
    ComputerDevice selectedComputerDevice = null;
    CloudAccount selectedCloudAccount = null;
    FragmentManager fragmentManager = null;

    private FiniteStateMachine stateMachine = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long starttime = System.currentTimeMillis();
        Logger.d(TAG, "onCreate");
        // The state machine is a singleton built from the application context, so it outlives this
        // activity and is shared with whatever else calls getInstance.
        if (stateMachine == null) {
            stateMachine = FiniteStateMachine.getInstance(getApplicationContext());
        }
        // The background service is started before any registration or push handling, because
        // onRegisterSuccess later binds to it and expects MainService.
        if (!MainService.isRunning()) {
            Logger.w(TAG, "onCreate: MainService is not running. Start it....");
            MainService.startService(this);
        }

        Globals.saveAppVersion(this);

        mDispatchQueue = new DispatchQueue("MainActivity");
        fragmentManager = getSupportFragmentManager();
        client = new OkHttpClient();
        ctapModule = new CTAPModule(getApplicationContext());
        @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Fills the process-wide Bluetooth name and advertisement identifier in Globals before the
        // layout or any registration can ask for them.
        initBluetoothModule();
        // initLayout must run before updateUnavailableStatus, showBusyIndicator and
        // checkMfaLatestRequest, since all three dereference views that only initLayout creates.
        initLayout();

        mBusyIndicatorObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                onBusyIndicatorUpdate(observable, data);
            }
        };

        Globals.busyIndicatorObserver.addObserver(mBusyIndicatorObserver);

        mBleStatusObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Observable notifications may arrive on any thread, while MaterialDialog has to
                // be shown on the UI thread, hence runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRegistrationCompletedDialog(Globals.regBleObservable.getCurrentStatus());
                    }
                });
            }
        };
        // Clearing first drops observers left by an earlier activity instance, so a completion
        // dialog is not also aimed at a destroyed activity.
        Globals.regBleObservable.deleteObservers();
        Globals.regBleObservable.addObserver(mBleStatusObserver);

        setupActionBar(getSupportActionBar(), true);

        // From API level S onward, Bluetooth connect and advertise are runtime permissions; they
        // are requested together with notifications, and only when connect is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_BLUETOOTH);
        }
        // The external-storage permission is requested only when file logging is switched on and
        // the permission is still missing.
        if (Logger.isOutputFileEnabled()) {
            if (!Logger.checkRequiredPermissionIsGranted()) {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_LOG);
            }
        }
        // Reset so that alertAndTryAgainQrCode shows a retry button only after qrRegistration has
        // set INTERNET_REG in this activity's lifetime.
        Globals.currentRegType = null;
        // onResume calls this again with the same intent, so the branches that must run once strip
        // their extra before acting.
        processIntentMessages(getIntent());
        Logger.d(TAG, "onCreate > elapsed time = " + (System.currentTimeMillis() - starttime));
    }

    @Override
    protected void onResume() {
        super.onResume();
        long starttime = System.currentTimeMillis();
        Logger.i(TAG, "onResume");
        // Refreshes the banners on every return to the foreground, because network, Bluetooth or
        // screen-lock state may have changed while the activity was away.
        updateUnavailableStatus();
        processIntentMessages(getIntent());
        // Waits 500 ms before polling for a pending push; checkMfaLatestRequest still skips if
        // there is no network, the busy overlay is showing or the phone is locked.
        mDispatchQueue.postDelay(500L, () -> checkMfaLatestRequest());
        Logger.d(TAG, "onResume > elapsed time = " + (System.currentTimeMillis() - starttime));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");

        // Closing the queue ends deferred tasks such as PIN polling; later posts are avoided
        // because the field becomes null.
        if (mDispatchQueue != null) {
            mDispatchQueue.close();
            mDispatchQueue = null;
        }
        Globals.busyIndicatorObserver.deleteObserver(mBusyIndicatorObserver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i(TAG, "onNewIntent");
        // The new intent is handled directly; setIntent is not called, so onResume's getIntent()
        // still returns the launch intent.
        processIntentMessages(intent);
    }

    @Override
    public void updateStatus(Observable observable, Object data) {
        // BaseActivity calls this when one of its observed states changes; the banners and any
        // visible detail fragment are refreshed in response.
        super.updateStatus(observable, data);
        updateUnavailableStatus();
    }

    /**
     * Handles three kinds of intent. A hybrid registration replays a received payload through the
     * QR path. A DeviceAuthentication notification cancels that notification and broadcasts its
     * stored result. Any other intent, including a plain launch, broadcasts a result of true.
     */
    private void processIntentMessages(Intent intent) {
        Logger.d(TAG, "processIntentMessages...");
        if (intent.getBooleanExtra(EXTRA_HYBRID_DEVICE_REG, false)) {
            intent.removeExtra(EXTRA_HYBRID_DEVICE_REG);    // run once: onResume processes getIntent() again
            // Result code 0 and protocol code 0 make hybridQrCodeCallback treat the payload
            // exactly like a successful scan.
            hybridQrCodeCallback.onResult(0, 0, intent.getStringExtra(EXTRA_RECEIVED_MFA_PAYLOAD));
        } else {
            // Defaults to 0, so an intent with no channel extra never matches the
            // DeviceAuthentication id and falls to the else branch.
            int triggeredNotifyChannelId = intent.getIntExtra(EXTRA_TRIGGERED_NOTIFICATION_CHANNEL, 0);
            Globals.NotificationChannels authChannel = Globals.NotificationChannels.DeviceAuthentication;
            if (triggeredNotifyChannelId == authChannel.mChannelId) {
                intent.removeExtra(EXTRA_TRIGGERED_NOTIFICATION_CHANNEL);    // run once, as above
                Globals.cancelNotification(this, authChannel);
                // A missing result extra reads as false, so a notification without it is broadcast
                // as a rejected approval.
                boolean bAuthResult = intent.getBooleanExtra(EXTRA_AUTHENTICATION_RESULT, false);
                Logger.d(TAG, "processIntentMessages > " +
                        "from NotificationChannels.DeviceAuthentication, EXTRA_AUTHENTICATION_RESULT = " + bAuthResult);
                Intent bleIntent = new Intent("com.lorvalia.business.intent.action.DEVICE_APPROVAL_RESULT");
                bleIntent.putExtra(EXTRA_AUTHENTICATION_RESULT, bAuthResult);
                sendBroadcast(bleIntent);
            } else {
                // Every intent that is neither hybrid registration nor an authentication
                // notification ends here, so each onResume without those extras sends an approval
                // result of true.
                Intent bleIntent = new Intent("com.lorvalia.business.intent.action.DEVICE_APPROVAL_RESULT");
                boolean bResult = true;
                bleIntent.putExtra(EXTRA_AUTHENTICATION_RESULT, bResult);
                sendBroadcast(bleIntent);
                Logger.d(TAG, "processIntentMessages > Bring MainActivity to FOREGROUND or UNKNOWN Intent");
            }
        }
    }

    /**
     * bLogo is true only from onCreate; showSettingMenuItem passes false, so returning to the main
     * page restores the logo, home and title settings without resetting elevation or background.
     */
    private void setupActionBar(ActionBar ab, boolean bLogo) {
        if (bLogo) {
            ab.setElevation(0);
            ab.setBackgroundDrawable(Theme.newDrawable(Theme.actionBarBgColor));
        }
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayUseLogoEnabled(true);
        ab.setLogo(R.drawable.ic_actionbar_logo);
        ab.setTitle(R.string.app_name);
    }

    /**
     * Allows one level of pushed pages: it skips when any entry is already on the back stack or a
     * fragment with this tag exists, so a double tap cannot stack two detail pages. addToBackStack
     * lets onBackPressed pop back to the pager.
     */
    private synchronized void enterFragment(Fragment newFragment, String tag) {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            Logger.i(TAG, "enterFragment > BackStackEntryCount = " + count + ", SKIP");
            return;
        }

        Fragment fmx = fragmentManager.findFragmentByTag(tag);
        if (fmx != null) {
            Logger.i(TAG, "enterFragment > " + tag + " exist, SKIP");
            return;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(
                R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_pop_in,
                R.anim.slide_pop_out);
        // The new fragment replaces the contents of the root ConstraintLayout, which covers the
        // pager and banners until it is popped.
        ft.replace(ROOT_LAYOUT_ID, newFragment, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    // region Cloud Registration

    private void showRemoveDeviceDialog(ComputerDevice computerDevice) {
        // The buttons are swapped on purpose: positive is Cancel and negative is Delete, so only
        // the negative callback removes the device and then goes back.
        String title = String.format(getString(R.string.delete_account_dialog_title), computerDevice.getFullName());
        Theme.newMaterialDialogBuilder(this)
                .title(title)
                .positiveText(R.string.btn_cancel)
                .negativeText(R.string.btn_delete)
                .onNegative((MaterialDialog dialog, DialogAction which) -> removeRegisteredDevice(computerDevice, true))
                .show();
    }

    /**
     * Same swapped buttons as the device dialog; Delete deregisters the cloud account and returns
     * to the list once RefreshMfaTask runs.
     */
    public void showConfirmRemoveCloudAccountDialog(CloudAccount account) {
        String title = String.format(getString(R.string.delete_account_dialog_title), account.userName);
        Theme.newMaterialDialogBuilder(this)
                .title(title)
                .positiveText(R.string.btn_cancel)
                .negativeText(R.string.btn_delete)
                .onNegative((MaterialDialog dialog, DialogAction which) -> removeMfaAccount(account, true))
                .show();
    }

    /**
     * Shows the result of a Bluetooth registration only while the app is in the foreground, and
     * drops a repeat of the same code that arrives within
     * BuildConfig.TIME_THRESHOLD_CONTIGUOUS_ALERT of the last dialog.
     */
    private synchronized void showRegistrationCompletedDialog(int resultCode) {
        Logger.d(TAG, "showRegistrationCompletedDialog >>> " + resultCode);

        if (!Globals.mIsInForeground) {
            return;
        }

        // elapsedRealtime is monotonic, so changes to the wall clock cannot break the debounce.
        // For example, with a 3000 ms threshold, two Failed results 1000 ms apart show one dialog,
        // while a Timeout 1000 ms after a Failed still shows.
        long tNow = SystemClock.elapsedRealtime();
        boolean bSameAsLastResult = (resultCode == lastResultCode);
        boolean noPass = (tNow - lastAlertTime) < BuildConfig.TIME_THRESHOLD_CONTIGUOUS_ALERT;
        // Don't show the same result again within the contiguous alert threshold
        if (bSameAsLastResult && noPass) {
            return;
        }
        // Updated only when a dialog is actually shown, so a burst of identical results measures
        // from the first dialog, not the latest result.
        lastResultCode = resultCode;
        lastAlertTime = tNow;

        // Message mapping: Timeout and OtherError keep the try-again text, Failed gets the
        // pairing-failed text, and every other code counts as success. Titles follow a parallel
        // chain; OtherError, for example, gets the canceled title and the try-again message.
        int message_id = R.string.alert_try_again;
        if (CTAPCommandConstants.OperationStatus.Timeout.getId() != resultCode) {
            if (CTAPCommandConstants.OperationStatus.Failed.getId() == resultCode) {
                message_id = R.string.pairing_failed_description_general;
            } else if (CTAPCommandConstants.OperationStatus.OtherError.getId() == resultCode) {
                // keeps the "try again" message
            } else {
                message_id = R.string.message_setting_complete;
            }
        }

        int title_id = R.string.title_success;
        if (CTAPCommandConstants.OperationStatus.Timeout.getId() == resultCode) {
            title_id = R.string.title_registration_timeout;
        } else if (CTAPCommandConstants.OperationStatus.Failed.getId() == resultCode) {
            title_id = R.string.pairing_failed_title;
        } else if (CTAPCommandConstants.OperationStatus.OtherError.getId() == resultCode) {
            title_id = R.string.title_registration_canceled;
        }

        // Built without Theme and neither cancelable nor dismissible by outside touch, so the user
        // must press OK.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.cancelable(false)
                .canceledOnTouchOutside(false)
                .title(title_id)
                .content(message_id)
                .positiveText(R.string.btn_ok)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {
                })
                .show();
        Logger.d(TAG, "showRegistrationCompletedDialog <<< " + resultCode);
    }

    /**
     * Handles device QR payloads, the ones with gtid_res; hybridQrCodeCallback forwards them here
     * unchanged. A non-zero result code is a scan failure, and any failure other than user cancel
     * raises the retry alert.
     */
    public final ISdkCallback scanQrCode = (resultCode, protocolResultCode, obj) -> {
        Logger.i(TAG, "scanQrCode > resultCode: " + resultCode + ", protocolResultCode: "
                + MfaResultCode.getErrorLabel(protocolResultCode));
        String payload = (String) obj;
        if (0 != resultCode) {
            if (protocolResultCode != MfaResultCode.MFA_FAIL_USER_CANCEL) {
                alertAndTryAgainQrCode(R.string.title_registration_failed,
                        MfaResultCode.getErrorLabel(protocolResultCode),
                        false);   // register failed
            } else {
                Preferences.isPaired(this);
            }
        } else {
            // The payload must yield a session key, because buildExtraJsonObject passes it to
            // makeRegResponse; without it, registration stops before any network call.
            QrCodePayload qrCodePayload = new QrCodePayload(payload);
            if (qrCodePayload.sessionKey == null) {
                Logger.w(TAG, "scanQrCode > payload cannot generate session key");
                alertAndTryAgainQrCode(R.string.alert_qrcode_incorrect, getString(R.string.alert_try_again), false);
                return;
            }

            // fetchCtapCommand returns false when no request could be sent, which raises the
            // incorrect-QR alert below; otherwise this callback later runs on an OkHttp worker
            // thread.
            boolean bCallRegistration = fetchCtapCommand(qrCodePayload, new CtapCommandCallback() {
                @Override
                public void onCtapResult(boolean b, String jsonString, String errorMsg) {
                    JSONObject jsonExtraInfo = null;
                    if (b) {
                        connectedDeviceInfo = new ConnectedDeviceInfo();

                        Logger.i(TAG, "getCtapCommand : " + jsonString);
                        try {
                            // A malformed command body aborts with a null payload, so
                            // onRegisterFailed skips deregistration because nothing has been
                            // registered with the SDK yet.
                            jsonExtraInfo = buildExtraJsonObject(qrCodePayload.sessionKey, jsonString, connectedDeviceInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onRegisterFailed(R.string.title_registration_failed, R.string.alert_try_again, null);
                            return;
                        }
                        // The overlay stays up until onRegisterSuccess or onRegisterFailed hides
                        // it, which also blocks checkMfaLatestRequest during the registration.
                        showBusyIndicator(true);
                        startMfaRegistration(payload, jsonExtraInfo, connectedDeviceInfo);

                    } else {
                        // A non-null error message only comes from onFailure, meaning a transport
                        // failure, shown as a server connection problem. An HTTP response that is
                        // not a success arrives with a null message and is treated as an incorrect
                        // QR code.
                        if (errorMsg != null) {
                            onRegisterFailed(R.string.issue_no_internet_title,
                                    R.string.alert_fail_connected_to_server,
                                    null);
                            Logger.w(TAG, "scanQrCode > getCtapCommandFromPayloadUrl failed!! > " + errorMsg);
                        } else {
                            alertAndTryAgainQrCode(R.string.alert_qrcode_incorrect, getString(R.string.alert_try_again), false);
                        }
                    }
                }
            });

            if (!bCallRegistration) {
                alertAndTryAgainQrCode(R.string.alert_qrcode_incorrect, getString(R.string.alert_try_again), false);
            }

        }
    };

    /**
     * Builds {"gtid": {...}}, where the inner object always carries the local BLE service UUID and
     * carries devinfo_response and reg_response when CTAPModule produced them. Commands and
     * responses use URL-safe Base64 without padding or line wraps. Throws JSONException if the
     * fetched body is not a JSON object.
     */
    private JSONObject buildExtraJsonObject(byte[] sessionKey, String jsonString,
                                            @NonNull ConnectedDeviceInfo connectedInfo) throws JSONException {
        JSONObject result, jsonObject, gtidObj;
        jsonObject = new JSONObject(jsonString);
        result = new JSONObject();
        gtidObj = new JSONObject();
        gtidObj.put("bluetooth_uuid", GTBluetoothLE.getInstance(this).getServiceUUID().toString());

        String devinfo_cmd = getJsonString(jsonObject, "devinfo_cmd");
        if (devinfo_cmd != null) {
            byte[] commandBytes = Base64.decode(devinfo_cmd, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (commandBytes != null) {
                // Besides building the response bytes, CTAPModule receives connectedInfo, which
                // RegistrationCallback later turns into the stored ComputerDevice.
                byte[] responseBytes = ctapModule.makeGetDeviceInfoResponse(commandBytes, connectedInfo);
                if (responseBytes != null) {
                    String base64Encode = Base64.encodeToString(responseBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    gtidObj.put("devinfo_response", base64Encode);
                }
            }
        }

        String reg_cmd = getJsonString(jsonObject, "reg_cmd");
        if (reg_cmd != null) {
            byte[] commandBytes = Base64.decode(reg_cmd, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (commandBytes != null) {
                // Only the registration response uses the session key derived from the QR payload;
                // the device-info response does not.
                byte[] responseBytes = ctapModule.makeRegResponse(sessionKey, commandBytes, connectedInfo);
                if (responseBytes != null) {
                    Logger.i(TAG, "Before Base64 Encode reg_response = " + Globals.convertToByteString(responseBytes));

                    String base64Encode = Base64.encodeToString(responseBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    gtidObj.put("reg_response", base64Encode);
                    Logger.i(TAG, "reg_response = " + base64Encode);
                }
            }
        }

        result.put("gtid", gtidObj);
        Logger.i(TAG, "genExtraJsonObject > " + result.toString());
        return result;
    }

    /**
     * Returns an empty string instead of throwing when the key is absent; JSONObject.getString
     * turns non-string values into their text form.
     */
    private static String getJsonString(JSONObject jsonObject, String key) {
        String result = "";
        try {
            result = jsonObject.getString(key);
        } catch (JSONException e) {
            // missing key yields an empty string
        }
        return result;
    }

    /**
     * Runs on an OkHttp thread. The boolean is the HTTP success flag, jsonString is the response
     * body, and the last argument is set only on transport failure.
     */
    interface CtapCommandCallback {
        void onCtapResult(boolean b, String jsonString, String str);
    }

    /**
     * Builds the command URL by plain concatenation of url, gtid_res and otp with no separators,
     * so url "A", gtid_res "B" and otp "C" request "ABC". Only URLs beginning with "http" are
     * accepted, which covers https. Returns true once the call is queued.
     */
    private boolean fetchCtapCommand(QrCodePayload qrCodePayload, CtapCommandCallback callback) {
        if (qrCodePayload.url == null || qrCodePayload.gtid_res == null || qrCodePayload.otp == null) {
            Logger.w(TAG, "getCtapCommandFromPayloadUrl > url = "
                    + qrCodePayload.url + " gtid_res = " + qrCodePayload.gtid_res);
            return false;
        }
        if (qrCodePayload.url.startsWith("http")) {
            // baseUrl is stored before the request is built, so even a URL that the builder later
            // rejects becomes the base for get_status polling.
            baseUrl = qrCodePayload.url;
            String getCmdUrl = qrCodePayload.url + qrCodePayload.gtid_res + qrCodePayload.otp;
            Logger.i(TAG, "getCtapCommandFromPayloadUrl > " + qrCodePayload.url);
            Request request = null;
            try {
                // OkHttp's Request.Builder.url throws IllegalArgumentException for a URL it cannot
                // parse; request then stays null and the method returns false.
                request = new Request.Builder()
                        .url(getCmdUrl)
                        .method("GET", null)
                        .build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (request != null) {
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, @NonNull IOException e) {
                        Logger.w(TAG, "getCtapCommand > onFailure : " + e.getLocalizedMessage());
                        if (callback != null) {
                            callback.onCtapResult(false, null, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(Call call, @NonNull Response response) throws IOException {
                        boolean isOk = response.isSuccessful();
                        if (callback != null) {
                            // Reading the body with string() consumes and closes it; a failed HTTP
                            // status still passes its body here alongside isOk false.
                            callback.onCtapResult(isOk, response.body().string(), null);
                        }
                    }
                });

                return true;
            } else {
                return false;
            }
        } else {
            Logger.w(TAG, "getCtapCommandFromPayloadUrl > url = " + qrCodePayload.url);
            return false;
        }
    }

    /**
     * On transport failure all three ints are 0. On a response that parses only partly, fields
     * after the missing key keep 0.
     */
    interface RegisterStatusCallback {
        void onRegisterStatus(boolean b, String errorMsg, int status, int helloStatus, int errorCode);
    }

    /**
     * POSTs {"account": ..., "device_id": ...} as JSON to baseUrl plus "/reg/get_status" and
     * reports status, hello_status and error_code through the callback on an OkHttp thread;
     * returns false only when the request cannot be built.
     */
    private boolean registerGetStatus(String account, String deviceId, RegisterStatusCallback callback) {
        String mGetStatusUrl = baseUrl + "/reg/get_status";
        JSONObject regObj = new JSONObject();
        String json = null;
        try {
            regObj.put("account", account);
            regObj.put("device_id", deviceId);
            json = regObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        Request request = null;
        try {
            request = new Request.Builder()
                    .url(mGetStatusUrl)
                    .post(body)
                    .build();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (request != null) {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, @NonNull IOException e) {
                    Logger.w(TAG, "registerGetStatus > onFailure : " + e.getLocalizedMessage());
                    if (callback != null) {
                        callback.onRegisterStatus(false, e.getLocalizedMessage(), 0, 0, 0);
                    }
                }

                @Override
                public void onResponse(Call call, @NonNull Response response) throws IOException {
                    // Defaults matter for partial replies: if the body has "status" but no
                    // "hello_status", getInt throws, hello_status and error_code stay 0, the
                    // callback still reports success, and waitPinCodeConfirm reads helloStatus 0
                    // as not yet confirmed and polls again.
                    int status = 0, hello_status = 0, error_code = 0;
                    JSONObject statusJson;
                    if (response.isSuccessful()) {
                        String jsonString = response.body().string();
                        try {
                            statusJson = new JSONObject(jsonString);
                            status = statusJson.getInt("status");
                            hello_status = statusJson.getInt("hello_status");
                            error_code = statusJson.getInt("error_code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Logger.i(TAG, "registerGetStatus success > jsonString : " + jsonString);
                    } else {
                        Logger.i(TAG, "registerGetStatus failed + " + response.toString());
                        // Only the failure path closes the response explicitly; the success path
                        // is closed by reading the body with string().
                        response.close();
                    }

                    if (callback != null) {
                        callback.onRegisterStatus(response.isSuccessful(),
                                null, status, hello_status, error_code);
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Can be called from an OkHttp or SDK thread; showBusyIndicator posts to the UI thread itself,
     * and the success dialog is wrapped in runOnUiThread for the same reason.
     */
    private void onRegisterSuccess(ComputerDeviceEntity entity) {
        Logger.d(TAG, "afterRegisterSucc");
        if (entity != null) {
            addPairedComputerDevice(entity);
        }
        // Marks the app as paired whether or not an entity was stored.
        Preferences.setPaired(this);

        showBusyIndicator(false);
        runOnUiThread(() -> {
            Theme.newMaterialDialogBuilder(this)
                    .title(R.string.title_success)
                    .content(R.string.message_setting_complete)
                    .positiveText(R.string.btn_ok)
                    .onPositive((MaterialDialog dialog, DialogAction which) -> dialog.dismiss())
                    .build()
                    .show();
        });

        // For every registration type except INTERNET_REG, a null type included, the foreground
        // setting is switched on and the running service is moved into the foreground.
        if (Globals.currentRegType != Globals.RegType.INTERNET_REG) {
            Logger.w(TAG, Globals.currentRegType + " success, turn foreground service ON!");
            SettingFragment.setForegroundSwitch(MainActivity.this, true);

            Intent intent = new Intent(this, MainService.class);
            // The binding exists only to reach the service object: the connection unbinds itself
            // right after setServiceForeground, and BIND_AUTO_CREATE creates the service if it is
            // not running.
            bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Logger.d(TAG, "onServiceConnected()... " + name);
                    MainService.MyBinder binder = (MainService.MyBinder) service;
                    MainService mainService = binder.getService();
                    mainService.setServiceForeground(null);
                    unbindService(this);
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, BIND_AUTO_CREATE);
        }
    }

    // 註冊過程發生錯誤，刪除已註冊的裝置
    private void onRegisterFailed(int titleId, int detailTextId, String mPayload) {
        // With a payload, it parses the payload as account JSON and deregisters it through the
        // SDK, logging the result only; a null payload, as used for command-fetch failures, skips
        // that step. A detailTextId of 0 or less shows an empty message.
        Logger.d(TAG, "afterRegisterFailed");
        runOnUiThread(() -> {
            showBusyIndicator(false);
            String msg = detailTextId > 0 ? getString(detailTextId) : "";
            alertAndTryAgainQrCode(titleId, msg, false);
        });
        if (mPayload != null) {
            JSONObject jsonAccountInfo = null;
            try {
                jsonAccountInfo = new JSONObject(mPayload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonAccountInfo != null) {
                Logger.d(TAG, "jsonAccountInfo length = " + jsonAccountInfo.length());
                getMfa().mfaDeregister(jsonAccountInfo, (int resultCode, int protocolResultCode, Object obj) -> {
                    Logger.d(TAG, "afterRegisterFailed - Deregister onResult > resultCode: " + resultCode + ", protocolResultCode: "
                            + MfaResultCode.getErrorLabel(protocolResultCode));
                });
            }
        }
    }

    /**
     * Cancellation is fire-and-forget; its result is only logged, and callers go on to their
     * failure handling without waiting for it.
     */
    private void cancelRegistration(String payload) {
        getMfa().mfaCancelRegistration(payload, (int resultCode, int protocolResultCode, Object obj) -> {
            Logger.d(TAG, "cancelRegistration > resultCode: " + resultCode + ", protocolResultCode: "
                    + MfaResultCode.getErrorLabel(protocolResultCode));
        });
    }

    /**
     * Bound to one registration payload. Non-Mac devices must confirm a PIN, which
     * waitPinCodeConfirm checks by polling get_status every GET_STATUS_RETRY_AFTER ms through
     * delayPinCodeCheck.
     */
    private class RegistrationCallback implements ISdkCallback {
        private String mPayload;

        RegistrationCallback(String payload) {
            mPayload = payload;
        }

        @Override
        public void onResult(int resultCode, int protocolResultCode, Object obj) {
            Logger.d(TAG, "registration > resultCode: " + resultCode + ", protocolResultCode: "
                    + MfaResultCode.getErrorLabel(protocolResultCode));

            // Ends the state machine's registration first, whatever the outcome, so a new
            // registration can start even while PIN polling continues.
            stateMachine.endRegistration();
            try {
                // Copies "username" from the payload into the shared device info before
                // genComputerDevice reads it; if the key is missing, accountName keeps its
                // previous value and only a log line is written.
                JSONObject jsonObject = new JSONObject(mPayload);
                connectedDeviceInfo.accountName = jsonObject.getString("username");
            } catch (JSONException e) {
                Logger.d(TAG, "mPayload length = " + (mPayload == null ? 0 : mPayload.length()));
                Logger.e(TAG, "mPayload have no 'username'");
            }

            if (resultCode == 0) {
                ComputerDeviceEntity entity = ctapModule.genComputerDevice(connectedDeviceInfo);
                if (entity != null) {
                    entity.setMfaAccountInfo(mPayload);
                    Logger.d(TAG, "genComputerDevice SUCCESSFUL, platformId=" + entity.getPlatform());
                    // Mac registrations finish at once; every other platform needs the user's PIN,
                    // so success waits for the get_status poll.
                    if (entity.getPlatform() != CTAPCommandConstants.Platform.Mac.getId()) {
                        delayPinCodeCheck(connectedDeviceInfo.accountName, entity);
                    } else {
                        Logger.d(TAG, "mac 註冊不需等待使用者輸入 PIN Code");
                        onRegisterSuccess(entity);
                    }
                } else {
                    // With no entity there is nothing to store, so the SDK registration is
                    // cancelled and the payload deregistered through onRegisterFailed.
                    Logger.w(TAG, "registingWaitPinCodeConfirm > ComputerDeviceEntity is null");
                    cancelRegistration(mPayload);
                    onRegisterFailed(R.string.title_registration_failed, R.string.alert_try_again, mPayload);
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Error ComputerDevice", Toast.LENGTH_SHORT).show());
                }
            } else if (resultCode == MfaResultCode.MFA_CLIENT_ERROR && protocolResultCode == MfaResultCode.MFA_FAIL_USER_CANCEL) {
                cancelRegistration(mPayload);
                onRegisterFailed(R.string.auth_failed, R.string.alert_try_again, mPayload);
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "MFA_USER_CANCEL", Toast.LENGTH_SHORT).show());
            } else {
                cancelRegistration(mPayload);
                onRegisterFailed(R.string.auth_failed, R.string.alert_try_again, mPayload);
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Error: " + protocolResultCode, Toast.LENGTH_SHORT).show());
            }
            // Cleared once the result is handled; later polls only need the account and entity
            // captured as arguments, not the shared field.
            connectedDeviceInfo = null;
        }

        /**
         * Decides from one get_status reply: hello_status 0 schedules another poll, hello_status 1
         * with error_code 0 succeeds, error_code 1 reports a timeout, error_code 2 a cancel, and
         * anything else a failure. For example, hello 1 with error 2 shows the canceled title, and
         * hello 2 with error 0 falls to the generic failure.
         */
        private void waitPinCodeConfirm(String account, ComputerDeviceEntity entity) {
            Logger.d(TAG, "registingWaitPinCodeConfirm > account = " + account);
            if (baseUrl == null) {
                Logger.w(TAG, "registingWaitPinCodeConfirm > mLastBaseURL is null");
                return;
            }

            // The device id sent to the server is the Android ID, read fresh on each poll.
            @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            boolean bStatus = registerGetStatus(account, androidId, new RegisterStatusCallback() {
                @Override
                public void onRegisterStatus(boolean b, String errorMsg, int status, int helloStatus, int errorCode) {
                    if (b) {
                        Logger.i(TAG, "registerGetStatus Success > status = " + status);
                        Logger.i(TAG, "registerGetStatus Success > helloStatus = " + helloStatus);
                        Logger.i(TAG, "registerGetStatus Success > errorCode = " + errorCode);

                        if (helloStatus == 0) {
                            Logger.i(TAG, "registerGetStatus - Try Again");
                            // Polling repeats until the server reports a non-zero hello_status or
                            // the request fails; each retry is posted with a new 2000 ms delay.
                            delayPinCodeCheck(account, entity);

                        } else if (helloStatus == 1 && errorCode == 0) {
                            onRegisterSuccess(entity);

                        } else if (errorCode == 1) {
                            getOuterActivity().onRegisterFailed(R.string.title_registration_timeout, R.string.alert_try_again, mPayload);

                        } else if (errorCode == 2) {
                            getOuterActivity().onRegisterFailed(R.string.title_registration_canceled, R.string.alert_try_again, mPayload);

                        } else {
                            getOuterActivity().onRegisterFailed(R.string.title_registration_failed, R.string.alert_try_again, mPayload);
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "GetStatus: HelloError", Toast.LENGTH_SHORT).show());
                        }

                    } else {
                        Logger.i(TAG, "registerGetStatus Error : " + errorMsg);
                        getOuterActivity().onRegisterFailed(R.string.title_registration_failed, R.string.alert_try_again, mPayload);
                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), "GetStatus: " + errorMsg, Toast.LENGTH_SHORT).show());
                    }
                }
            });
            // False means the request could not be built, for example when baseUrl plus the path
            // is not a valid URL, and the registration is failed with its payload deregistered.
            if (!bStatus) {
                Logger.w(TAG, "registerGetStatus exec failed");
                onRegisterFailed(R.string.title_registration_failed, R.string.alert_try_again, mPayload);
            }
        }

        /**
         * If the activity has been destroyed and the queue is null, nothing is posted and polling
         * stops without reporting a result.
         */
        private void delayPinCodeCheck(String account, ComputerDeviceEntity entity) {
            Logger.d(TAG, "delayCheckUserInputPinCode > extDispatchQueue=" + (mDispatchQueue != null));
            if (mDispatchQueue != null) {
                mDispatchQueue.postDelay(GET_STATUS_RETRY_AFTER, () -> {
                    waitPinCodeConfirm(account, entity);
                });
            }
        }

        final MainActivity getOuterActivity() {
            return MainActivity.this;
        }
    }

    /**
     * Handles cloud-account registration started from hybridQrCodeCallback: success reloads the
     * account list, user cancel stays silent, and other errors show a toast. The busy overlay is
     * hidden in every case.
     */
    public final ISdkCallback mfaRegistrationCallback = new ISdkCallback() {
        @Override
        public void onResult(int resultCode, int protocolResultCode, Object obj) {
            Logger.d(TAG, "mfaRegistrationCallback onResult > resultCode: " + resultCode
                    + ", protocolResultCode: " + MfaResultCode.getErrorLabel(protocolResultCode));

            // Ends the registration opened by startRegistration in hybridQrCodeCallback, so the
            // state machine is free again whatever the result.
            stateMachine.endRegistration();
            if (resultCode == 0) {
                refreshMfaAccountList();
            } else if ((resultCode == MfaResultCode.MFA_CLIENT_ERROR) &&
                    (protocolResultCode == MfaResultCode.MFA_FAIL_USER_CANCEL)) {
                // canceled by the user, no message
            } else {
                Toast.makeText(getApplicationContext(), R.string.title_registration_failed, Toast.LENGTH_SHORT).show();
            }
            showBusyIndicator(false);
        }
    };

    /**
     * Entry point for every QR payload, whether it comes from a scan started by qrRegistration or
     * is replayed by processIntentMessages. Payloads with no gtid_res are cloud MFA accounts; the
     * others are device registrations passed on to scanQrCode.
     */
    private final ISdkCallback hybridQrCodeCallback = (resultCode, protocolResultCode, obj) -> {
        Logger.i(TAG, "scanQrCodeForBoth > resultCode: " + resultCode + ", protocolResultCode: "
                + MfaResultCode.getErrorLabel(protocolResultCode));

        String payload = (String) obj;
        Logger.d(TAG, this + " scanQrCodeForBoth > "
                + "payload length = " + (payload == null ? 0 : payload.length()));

        // While the state machine shows an authentication screen, registration is refused with the
        // user-cancel label instead of running alongside it.
        if (stateMachine.inAuthScreen(null)) {
            alertAndTryAgainQrCode(R.string.title_registration_failed,
                    MfaResultCode.getErrorLabel(MfaResultCode.MFA_FAIL_USER_CANCEL),
                    false);   // register failed
            return;
        }

        if (0 != resultCode) {
            if (protocolResultCode != MfaResultCode.MFA_FAIL_USER_CANCEL) {
                alertAndTryAgainQrCode(R.string.title_registration_failed,
                        MfaResultCode.getErrorLabel(protocolResultCode),
                        false);   // register failed
            }
        } else {
            QrCodePayload qrCodePayload = new QrCodePayload(payload);
            if (qrCodePayload.sessionKey == null) {
                Logger.w(TAG, "scanQrCode > payload cannot generate session key");
                alertAndTryAgainQrCode(R.string.alert_qrcode_incorrect, getString(R.string.alert_try_again), false);
                return;
            }
            String gtid_res = qrCodePayload.gtid_res;
            if (gtid_res == null || gtid_res.isEmpty()) {
                //Cloud Service QR code
                if (Preferences.isEnableCloudServiceMfa(getApplicationContext())) {
                    if (Mfa.mfaValidatePayload(payload)) {
                        // A null machine id marks this as a cloud registration in the state
                        // machine; if it refuses, the registration already announced in the
                        // payload is cancelled.
                        if (stateMachine.startRegistration(payload, null, "2FA Registration")) {
                            getMfa().mfaRegister(payload, fcmToken, mfaRegistrationCallback);
                        } else {
                            Logger.w(TAG, "mfaRegisterWithExtraInfo > BUSY IN AUTH Screen");
                            Toast.makeText(getApplicationContext(), R.string.title_registration_failed, Toast.LENGTH_SHORT).show();
                            cancelRegistration(payload);
                        }
                    } else {
                        Logger.d(TAG, "scanQrCodeForBoth > mfaValidatePayload FAILED");
                    }
                } else {
                    Toast.makeText(this, "2FA was not turned ON", Toast.LENGTH_SHORT).show();
                }
            } else {
                //Device Payload
                Logger.d(TAG, "qrDeviceRegistration()...");
                // The original result and payload are forwarded, so scanQrCode repeats the
                // session-key check on the same string.
                scanQrCode.onResult(resultCode, protocolResultCode, obj);
            }
        }
    };

    /**
     * An empty string means no pending request. Any other string is handed to the state machine on
     * mDispatchQueue, not run on the SDK's callback thread.
     */
    private ISdkCallback getPushCallback = new ISdkCallback() {
        @Override
        public void onResult(int resultCode, int protocolResultCode, Object obj) {
            Logger.d(TAG, "[GetPush] protocolResultCode = " + protocolResultCode);
            if (resultCode == 0 && obj != null) {
                String pushRequest = (String) obj;
                if (pushRequest.length() == 0) {
                    Logger.i(TAG, "[GetPush] > No push request. (only keep for 75 seconds on server)");
                } else {
                    Logger.d(TAG, "[GetPush]\n!!!!!!\n" + pushRequest + "\n!!!!!!\n");
                    mDispatchQueue.post(() -> stateMachine.processInternetPush(pushRequest, false));
                }
            } else {
                Logger.w(TAG, "[GetPush] > protocolResultCode: " + protocolResultCode + ", "
                        + MfaResultCode.getErrorLabel(protocolResultCode));
            }
        }
    };

    /**
     * Reads the FCM token again instead of using the field set by qrRegistration, so the
     * hybrid-intent path, which skips qrRegistration, still gets a token.
     */
    private void startMfaRegistration(String payload, JSONObject jsonExtraInfo, ConnectedDeviceInfo connectedInfo) {
        String fcmToken = MyFirebaseMessagingService.getFcmToken(this);
        Logger.i(TAG, "mfaRegisterWithExtraInfo fcmToken present : " + (fcmToken != null));
        Logger.i(TAG, "mfaRegisterWithExtraInfo jsonExtraInfo : " + jsonExtraInfo.toString());

        // The state machine records machine id and user name from the device info; if it is busy,
        // the SDK registration is cancelled and the payload deregistered.
        if (stateMachine.startRegistration(payload,
                connectedInfo.machineId, connectedInfo.userName)) {
            getMfa().mfaRegisterWithExtraInfo(payload, fcmToken,
                    new RegistrationCallback(payload), jsonExtraInfo);
        } else {
            Logger.w(TAG, "mfaRegisterWithExtraInfo > BUSY IN AUTH Screen");
            cancelRegistration(payload);
            onRegisterFailed(R.string.title_registration_failed, R.string.alert_try_again, payload);
        }
    }

    // endregion

    // region CloudAccount helper
    public void refreshMfaAccountList() {
        // The ViewModel is scoped to this activity, so fragments that read the same
        // CloudAccountListViewModel see the update.
        Logger.i(TAG, "refreshMfaAccountList");
        CloudAccountListViewModel viewModel = ViewModelProviders.of(this).get(CloudAccountListViewModel.class);
        viewModel.postUpdate(getMfa());
    }

    /**
     * Walks the tree depth-first and makes every TextView bold Roboto at 15sp; nested ViewGroups
     * are recursed into, and other views are left alone.
     */
    void applyFontsRecursively(ViewGroup root) {
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View v = root.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                Typeface boldTypeface = Typeface.create("Roboto", Typeface.BOLD);
                tv.setTypeface(boldTypeface);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            } else if (v instanceof ViewGroup) {
                applyFontsRecursively((ViewGroup) v);
            }

        }
    }

    void applyTabFonts(TabLayout tabLayout) {
        // Starts from the TabLayout's first child, so all tab text views below it get the tab
        // font.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        applyFontsRecursively(vg);
    }

    /**
     * Does nothing when there is no Mfa instance. Otherwise it shows the busy overlay and, once
     * Utils reports any result, runs RefreshMfaTask on the UI thread with the back flag.
     */
    void removeMfaAccount(CloudAccount account, boolean backAfterComplete) {
        Mfa mfa = getMfa();
        if (mfa == null) {
            Logger.d(TAG, "removeMfaAccount > SKIP, MFA is null");
            return;
        }
        JSONObject jsonAccountInfo = null;
        try {
            jsonAccountInfo = new JSONObject(account.accountInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "removeMfaAccount > Account Info = " + account.accountInfo);

        showBusyIndicator(true);
        Utils.removeMfaAccount(mfa, jsonAccountInfo, (int resultCode, int protocolResultCode, Object obj) -> {
            Logger.d(TAG, "MfaDeRegistrationCallback onResult > resultCode: " + resultCode + ", protocolResultCode: "
                    + MfaResultCode.getErrorLabel(protocolResultCode));
            runOnUiThread(new RefreshMfaTask(this, backAfterComplete));
        });
    }

    /**
     * The insert is posted to mDispatchQueue rather than run on the caller's thread; the logged
     * fields are the ones the device list shows.
     */
    public void addPairedComputerDevice(ComputerDeviceEntity computerDevice) {
        Logger.i(TAG, "addPairedComputerDevice DomainName = " + computerDevice.getDomainName());
        Logger.i(TAG, "addPairedComputerDevice UserName = " + computerDevice.getUserName());
        Logger.i(TAG, "addPairedComputerDevice MachineId = " + computerDevice.getMachineId());
        Logger.i(TAG, "addPairedComputerDevice AccountName = " + computerDevice.getAccountName());
        mDispatchQueue.post(() -> ViewModelProviders.of(this).get(ComputerDeviceListViewModel.class).insert(computerDevice));
    }

    /**
     * Devices without MFA account info were registered over Bluetooth and are removed locally at
     * once. The others are first deregistered through the SDK, and the local data is removed in
     * its callback whatever the result code.
     */
    public void removeRegisteredDevice(ComputerDevice computerDevice, boolean backAfterComplete) {
        Logger.d(TAG, "removeRegisteredDevice");
        String strAccountInfo = computerDevice.getMfaAccountInfo();
        if (strAccountInfo == null) {
            Logger.w(TAG, ">> removeRegisteredDevice > strAccountInfo is null, setup through BT");
            Logger.i(TAG, ">> removeRegisteredDevice:: GTToken.getInstance()" );
            // Local registration data is keyed by platform and by the machine id turned into
            // bytes; the same key is used again in the cloud path below.
            GTToken.getInstance(getApplicationContext()).deleteRegistrationData(
                    CTAPCommandConstants.Platform.fromId(computerDevice.getPlatform()),
                    Globals.convertToByteArray(computerDevice.getMachineId()));

            if (null == mDispatchQueue) {
                Logger.i(TAG, ">> removeRegisteredDevice, mDispatchQueue == null");
            } else {
                ComputerDeviceListViewModel viewModel = ViewModelProviders.of(MainActivity.this).get(ComputerDeviceListViewModel.class);
                // The cast requires the device passed in to be a ComputerDeviceEntity, the type
                // the Room-backed ViewModel removes.
                mDispatchQueue.post(()->viewModel.remove((ComputerDeviceEntity) computerDevice));
            }

            if (backAfterComplete) {
                onBackPressed();
            }
            return;
        }

        //Cloud Registration
        JSONObject jsonAccountInfo = null;
        try {
            jsonAccountInfo = new JSONObject(strAccountInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Invalid account JSON or a missing Mfa instance returns before the busy overlay is shown,
        // so no cleanup runs and the device stays listed.
        if (jsonAccountInfo == null) {
            Logger.w(TAG, "removeRegisteredDevice > accountInfo is null");
            return;
        }
        Mfa mfa = getMfa();
        if (mfa == null) {
            return;
        }

        showBusyIndicator(true);

        // Platform and machine id are read before the asynchronous deregistration so the callback
        // does not depend on the device object's state later.
        int platformId = computerDevice.getPlatform();
        String machineId = computerDevice.getMachineId();

        mfa.mfaDeregister(jsonAccountInfo, (int resultCode, int protocolResultCode, Object object) -> {
            Logger.d(TAG, "removeRegisteredDevice > MfaDeRegistration onResult > resultCode: " + resultCode + ", ErrorLabel: "
                        + MfaResultCode.getErrorLabel(protocolResultCode));
            GTToken.getInstance(getApplicationContext()).deleteRegistrationData(
                                CTAPCommandConstants.Platform.fromId(platformId),
                                Globals.convertToByteArray(machineId));

            Logger.i(TAG, "before remove device from local database");

            if (null == mDispatchQueue) {
                Logger.i(TAG, ">> removeRegisteredDevice, mDispatchQueue == null");
            } else {
                ComputerDeviceListViewModel viewModel = ViewModelProviders.of(MainActivity.this).get(ComputerDeviceListViewModel.class);
                mDispatchQueue.post(()->viewModel.remove((ComputerDeviceEntity) computerDevice));
            }

            if (backAfterComplete) {
                onBackPressed();
            }

            showBusyIndicator(false);
        });
    }

    // Shows a registration error; internet registration also offers a retry
    public void alertAndTryAgainQrCode(int titleRes, String msg, boolean backAfterComplete) {
        // Both buttons are set only when currentRegType is INTERNET_REG, where positive restarts
        // qrRegistration for another scan; other types get a single dismiss button.
        Logger.w(TAG, "alertAndTryAgainQrCode:::currentRegType=" + Globals.currentRegType);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MaterialDialog.Builder builder = Theme.newMaterialDialogBuilder(MainActivity.this)
                        .cancelable(false)
                        .title(titleRes)
                        .content(msg)
                        .negativeText(R.string.btn_cancel)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Logger.d(TAG, "alertAndTryAgainQrCode cancel");
                                dialog.dismiss();
                                Preferences.isPaired(MainActivity.this);
                            }
                        });
                if (Globals.currentRegType == Globals.RegType.INTERNET_REG) {
                    builder.positiveText(R.string.button_try_again)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                qrRegistration();
                            }
                        });
                } else {
                    builder.negativeText(R.string.btn_ok);
                }
                builder.build().show();
            }
        });
    }

    /**
     * The biometric prompt is cancelled before the authentication itself, so a prompt that is
     * still showing closes along with the token's request.
     */
    public void cancelAuth(String token, ISdkCallback callback) {
        Logger.i(TAG, "cancelAuth > " + token);
        getMfa().mfaCancelBioPrompt();
        getMfa().mfaCancelAuthentication(token, callback);
    }

    // endregion

    public void qrRegistration() {
        // Order matters: a missing FCM token stops everything first; the registration type is then
        // set before the prerequisite check, so that check's no-network alert already offers the
        // try-again button.
        fcmToken = MyFirebaseMessagingService.getFcmToken(this);
        Logger.d(TAG, "qrMfaRegistration()... fcmToken present = " + (fcmToken != null && !fcmToken.isEmpty()));
        if (fcmToken == null || fcmToken.isEmpty()) {
            Toast.makeText(this, R.string.toast_get_fcm_token_failure, Toast.LENGTH_SHORT).show();
            return;
        }

        Globals.currentRegType = Globals.RegType.INTERNET_REG;
        Mfa mfa = getMfa();
        if (checkRegistrationPrerequisites() && mfa != null) {
            mfa.mfaScanQrCode(getString(R.string.scan_qr_code_content), hybridQrCodeCallback);
            Logger.i(TAG, "qrRegistration ScanQrCode");
        }
    }

    /**
     * Checks network and screen lock in order: both missing gives one combined dialog, missing
     * network gives the retry alert, and a missing lock gives the settings prompt. Returns true
     * only when both are present.
     */
    private boolean checkRegistrationPrerequisites() {
        boolean isNetAvailable = isNetworkOn;
        boolean isSecureLockOn = Globals.isSecureLockActivated(this);

        if (!isNetAvailable && !isSecureLockOn) {
            // Both problems go into one dialog body on separate lines, each line starting with the
            // same marker character.
            String content = "\u3002" + getString(R.string.issue_screen_lock_title)
                    + "\n\u3002" + getString(R.string.issue_no_internet_title);
            Theme.newMaterialDialogBuilder(this)
                    .title(R.string.issue_all_title)
                    .content(content)
                    .positiveText(R.string.btn_ok)
                    .onPositive((dialog, which) -> dialog.dismiss())
                    .show();
            return false;

        } else if (!isNetAvailable) {
            alertAndTryAgainQrCode(R.string.issue_no_internet_title,
                    getString(R.string.alert_no_internet_msg),
                    false);   // network issue
            return false;

        } else if (!isSecureLockOn) {
            showScreenLockDialog();
            return false;

        } else {
            return true;
        }
    }

    /**
     * Not cancelable; the positive button opens the system Settings root, where the user can set a
     * screen lock.
     */
    private void showScreenLockDialog() {
        Theme.newMaterialDialogBuilder(this)
                .cancelable(false)
                .title(getString(R.string.issue_screen_lock_title))
                .content(getString(R.string.issue_screen_lock_content))
                .negativeText(R.string.btn_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.setting_title)
                .onPositive((dialog, which) -> startActivity(new Intent(Settings.ACTION_SETTINGS)))
                .build()
                .show();
    }

    private void checkMfaLatestRequest() {
        if (!isNetworkOn) {
            Logger.w(TAG, "checkMfaLatestRequest > Skip, No Network");
            return;
        }
        // A visible overlay means a registration or removal is running, and a push processed now
        // could collide with it.
        if (busyIndicatorLayout.getVisibility() == View.VISIBLE) {
            Logger.w(TAG, "checkMfaLatestRequest > Skip, Busy Indicator is visible");
            return;
        }
        if (((MainApplication) getApplication()).isPhoneLocked()) {
            Logger.w(TAG, "checkMfaLatestRequest > Skip, Phone is Locked.");
            return;
        }
        Logger.d(TAG, "[GetPush] begin ...");
        // getPushCallback receives the result; an empty string means the server has no pending
        // request.
        getMfa().mfaCheckLatestRequest(getPushCallback);
    }


    @Override
    public void onBackPressed() {
        // At the root the task is moved to the back instead of finishing, so the activity and its
        // observers stay alive.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            moveTaskToBack(true);
        } else {
            fragmentManager.popBackStack();
        }
        // Clearing both selections makes the delete menu do nothing until a detail page sets one
        // again.
        selectedComputerDevice = null;
        selectedCloudAccount = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.i(TAG, "onCreateOptionsMenu");

        // Items have empty titles and show only icons; delete stays hidden until a detail fragment
        // calls showDeleteMenuItem(true).
        settingMenuItem = menu.add(0, MenuItemId_Setting, 0, "");
        settingMenuItem.setIcon(R.drawable.sl_actionbar_setting);
        settingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        deleteMenuItem = menu.add(0, MenuItemId_Delete, 0, "");
        deleteMenuItem.setIcon(R.drawable.ic_delete);
        deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        deleteMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.i(TAG, "onOptionsItemSelected : " + item.getItemId());
        // Always returns true. A device selection takes precedence over a cloud-account selection
        // on delete, and the settings page is not opened while a detail page is on the back stack.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case MenuItemId_Setting:
                SettingFragment settingFragment = new SettingFragment();
                enterFragment(settingFragment, "SettingFragment");
                break;
            case MenuItemId_Delete:
                Logger.d(TAG, "MenuItemId_Delete");
                if (selectedComputerDevice != null) {
                    showRemoveDeviceDialog(selectedComputerDevice);
                } else if (selectedCloudAccount != null) {
                    showConfirmRemoveCloudAccountDialog(selectedCloudAccount);
                }
                break;
        }

        return true;
    }

    public synchronized void showComputerDeviceDetailFragment(ComputerDevice computerDevice) {
        // The selection is set even if enterFragment then skips, so delete would act on this
        // device while another page is showing.
        selectedComputerDevice = computerDevice;
        ComputerDeviceDetailFragment computerDetailFragment = ComputerDeviceDetailFragment.forComputerDevice(computerDevice);
        // The local TAG shadows the class log tag; this string must match the one
        // updateUnavailableStatus looks up.
        String TAG = "ComputerDeviceDetailFragment";
        enterFragment(computerDetailFragment, TAG);
    }

    public synchronized void showCloudAccountDetailFragment(final CloudAccount cloudAccount) {
        selectedCloudAccount = cloudAccount;
        CloudAccountDetailFragment cloudAccountDetailFragment = CloudAccountDetailFragment.forCloudAccount(cloudAccount.accountInfo);
        // The tag must match the one updateUnavailableStatus looks up.
        String TAG = "CloudAccountDetailFragment";
        enterFragment(cloudAccountDetailFragment, TAG);
    }

    public void showDeleteMenuItem(boolean visible) {

        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(visible);
        }
    }

    public void showSettingMenuItem(boolean enable) {
        if (settingMenuItem != null) {
            settingMenuItem.setVisible(enable);
        }
        // Showing the settings item means the main page is back, so the action bar is reset
        // without changing its background.
        if (enable) {
            this.setupActionBar(getSupportActionBar(), false);
        }
    }

    /**
     * Returns the shared SDK instance from Globals; several callers here check for null before
     * use, others do not.
     */
    public Mfa getMfa() {
        return Globals.mMfa;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Logger.i(TAG, "onActivityResult > requestCode: " + requestCode + ", resultCode: " + resultCode);
        Mfa mfa = getMfa();
        if (mfa == null) {
            return;
        }
        // Only the SDK's register, authenticate and deregister request codes are forwarded to Mfa.
        switch (requestCode) {
            case Mfa.MFA_REGISTER:
            case Mfa.MFA_AUTHENTICATE:
            case Mfa.MFA_DEREGISTER:
                mfa.onActivityResult(requestCode, resultCode, data);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Can be called from any thread because the change is posted to the UI thread. bringToFront
     * lifts the overlay above views added after it, and its clickable layout absorbs touches meant
     * for the screen below.
     */
    public void showBusyIndicator(boolean bVisible) {
        Logger.i(TAG, "showBusyIndicator : " + bVisible);
        runOnUiThread(() -> {
            if (bVisible) {
                busyIndicatorLayout.setVisibility(View.VISIBLE);
                busyIndicatorLayout.bringToFront();
            } else {
                // Hiding uses GONE while initLayout starts it as INVISIBLE; checkMfaLatestRequest
                // only tests for VISIBLE, so both count as not busy.
                busyIndicatorLayout.setVisibility(View.GONE);
            }
        });
    }

    private void onBusyIndicatorUpdate(Observable obj, Object data) {
        // The Boolean payload is only logged; visibility follows the observable's own current
        // state, so an older notification cannot override a newer one.
        boolean busy = ((Boolean) data).booleanValue();
        Logger.i(TAG, ">> updateBusyIndicator, busy=" + busy);
        BusyIndicatorObservable observer = (BusyIndicatorObservable) obj;
        showBusyIndicator(observer.getBusyIndicator());
    }

    /**
     * Turns each available state into a visibility value and passes the same triple to whichever
     * detail fragment is visible. For example, network on, Bluetooth off and lock set give GONE,
     * VISIBLE and GONE.
     */
    private void updateUnavailableStatus() {
        Logger.i(TAG, "checkSecureLockAndInternetAndBleReady");

        boolean isScreenUnlock = Globals.isSecureLockActivated(this);
        int screenLockUnlocked = isScreenUnlock ? View.GONE : View.VISIBLE;
        int networkUnavailable = isNetworkOn ? View.GONE : View.VISIBLE;
        int bleUnavailable = isBlekOn ? View.GONE : View.VISIBLE;

        noInternetText.setVisibility(networkUnavailable);
        noBleText.setVisibility(bleUnavailable);
        settingText.setVisibility(screenLockUnlocked);
        screenLockText.setVisibility(screenLockUnlocked);

        //Cloud Account details
        Fragment fragment = fragmentManager.findFragmentByTag("CloudAccountDetailFragment");
        if (fragment != null && fragment.isVisible()) {
            ((CloudAccountDetailFragment) fragment).setUnavailableStatus(
                    networkUnavailable, bleUnavailable, screenLockUnlocked);
        }

        //Computer Device details
        fragment = fragmentManager.findFragmentByTag("ComputerDeviceDetailFragment");
        if (fragment != null && fragment.isVisible()) {
            ((ComputerDeviceDetailFragment) fragment).setUnavailableStatus(
                    networkUnavailable, bleUnavailable, screenLockUnlocked);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission of each request is checked. A denial for which Android no
        // longer shows a rationale, as after "don't ask again", opens the app's own explanation
        // dialog.
        if (permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
                    qrRegistration();
                }
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Theme.showDenyCameraPermissionDialog(this);
                }
            }
        }

        // Confirms log-file output only when the storage request started from onCreate is granted;
        // a denial is ignored.
        if (permissions.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "LOG File: On", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initBluetoothModule() {
        // Set once per process, because Globals outlives the activity; a recreated activity reuses
        // the stored values.
        if (Globals.btDeviceName == null) {
            Globals.btDeviceName = GTBluetooth.getLocalDeviceName();
            Logger.i(TAG, "initBluetoothModuleForGetInfo > Globals.btDeviceName = " + Globals.btDeviceName);
        }
        if (Globals.btAdvertisementIdentifier == null) {
            Globals.btAdvertisementIdentifier = GTBluetoothLE.getInstance(this).getBleAdvertisementIdentifier();
        }
    }

    /**
     * Fixed view ids let each ConstraintSet refer to views by id; the tab bar's top is tied to
     * SCREEN_LOCK_STATUS_ID, a view that initLayout adds later.
     */
    private final static int ROOT_LAYOUT_ID = 2147353089;
    private final static int TOP_TAB_ID = 2147353090;
    private final static int CHART_VIEW_PAGER_ID = 2147353091;
    private final static int BUSY_INDICATOR_LAYOUT_ID = 2147353092;
    private final static int BUSY_INDICATOR_VIEW_ID = 2147353093;
    private final static int BUSY_INDICATOR_TEXT_ID = 2147353094;
    private final static int NO_INTERNET_STATUS_ID = 2147353095;
    private final static int NO_BLE_STATUS_ID = 2147353096;
    private final static int SCREEN_LOCK_STATUS_ID = 2147353103;
    private final static int SETTING_TEXT_ID = 2147353104;

    /**
     * Stacks the screen top to bottom: no-internet, no-Bluetooth and screen-lock banners, then the
     * tab bar and the pager down to the bottom, with the busy overlay across everything. GONE
     * banners and the always-GONE tab bar collapse, so the pager moves up beneath whatever is
     * visible.
     */
    private void initLayout() {
        long starttime = System.currentTimeMillis();
        ConstraintSet constraintSet;
        Logger.i(TAG, "initLayout");

        int width36 = DensityUtil.dip2px(this, 36);
        // The margin is a third of the banner height; if dip2px(36) returns 72 px, margin20 is 24
        // px.
        int margin20 = width36 / 3;

        rootLayout = new ConstraintLayout(this);
        rootLayout.setId(ROOT_LAYOUT_ID);
        rootLayout.setBackgroundColor(Theme.backgroundColor);
        setContentView(rootLayout);

        //ViewPager
        sectionsPagerAdapter = new SectionsPagerAdapter(this, fragmentManager);
        viewPager = new ViewPager(this);
        viewPager.setId(CHART_VIEW_PAGER_ID);
        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.setBackgroundColor(Color.RED);
        rootLayout.addView(viewPager);

        constraintSet = new ConstraintSet();
        constraintSet.constrainWidth(CHART_VIEW_PAGER_ID, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(CHART_VIEW_PAGER_ID, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.connect(CHART_VIEW_PAGER_ID, ConstraintSet.TOP, TOP_TAB_ID, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(CHART_VIEW_PAGER_ID, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(CHART_VIEW_PAGER_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(CHART_VIEW_PAGER_ID, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.applyTo(rootLayout);

        TypedValue typedValue = new TypedValue();
        // Stays 48 raw pixels if the theme has no actionBarSize attribute; otherwise the resolved
        // dimension is converted to pixels.
        int actionBarHeight = 48;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }

        //Top tabs
        tabLayout = new TabLayout(this);
        tabLayout.setId(TOP_TAB_ID);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabTextColors(Color.GRAY, Color.WHITE);
        tabLayout.setSelectedTabIndicatorColor(Theme.greenAccentColor);
        tabLayout.setBackgroundColor(Theme.actionBarBgColor);
        tabLayout.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        tabLayout.setupWithViewPager(viewPager);
        applyTabFonts(tabLayout);

        rootLayout.addView(tabLayout);
        constraintSet = new ConstraintSet();
        constraintSet.constrainWidth(TOP_TAB_ID, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(TOP_TAB_ID, actionBarHeight);
        constraintSet.connect(TOP_TAB_ID, ConstraintSet.TOP, SCREEN_LOCK_STATUS_ID, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(TOP_TAB_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(TOP_TAB_ID, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        Preferences.isEnableCloudServiceMfa(this);
        // The tab bar is always hidden
        constraintSet.setVisibility(TOP_TAB_ID, View.GONE);

        constraintSet.applyTo(rootLayout);

        //No Internet
        noInternetText = new TextView(this);
        noInternetText.setId(NO_INTERNET_STATUS_ID);
        noInternetText.setBackgroundColor(Theme.troubleShootingBackground);
        noInternetText.setTextColor(Theme.troubleShootingTextColor);
        noInternetText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        noInternetText.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        noInternetText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        noInternetText.setText(R.string.issue_no_internet_title);

        int iconHeight = DensityUtil.dip2px(this, 22);
        Drawable icon = getResources().getDrawable(R.drawable.sl_issue_network_small);
        // Bounds are set by hand because setCompoundDrawables uses the drawable's bounds: a square
        // of iconHeight, shifted right by margin20.
        icon.setBounds(margin20, 0, margin20 + iconHeight, iconHeight);
        noInternetText.setCompoundDrawables(icon, null, null, null);
        noInternetText.setCompoundDrawablePadding(iconHeight);
        rootLayout.addView(noInternetText);

        constraintSet = new ConstraintSet();
        constraintSet.connect(NO_INTERNET_STATUS_ID, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraintSet.connect(NO_INTERNET_STATUS_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(NO_INTERNET_STATUS_ID, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainWidth(NO_INTERNET_STATUS_ID, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(NO_INTERNET_STATUS_ID, width36);
        constraintSet.applyTo(rootLayout);

        //No BLE
        noBleText = new TextView(this);
        noBleText.setId(NO_BLE_STATUS_ID);
        noBleText.setBackgroundColor(Theme.troubleShootingBackground);
        noBleText.setTextColor(Theme.troubleShootingTextColor);
        noBleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        noBleText.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        noBleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        noBleText.setText(R.string.issue_no_ble_title);

        icon = getResources().getDrawable(R.drawable.ic_p_bluetooth);
        icon.setBounds(margin20, 0, margin20 + iconHeight, iconHeight);
        noBleText.setCompoundDrawables(icon, null, null, null);
        noBleText.setCompoundDrawablePadding(iconHeight);
        rootLayout.addView(noBleText);

        constraintSet = new ConstraintSet();
        // A 1 px gap under the no-internet banner lets the background show as a divider between
        // the stacked banners.
        constraintSet.connect(NO_BLE_STATUS_ID, ConstraintSet.TOP, NO_INTERNET_STATUS_ID, ConstraintSet.BOTTOM, 1);
        constraintSet.connect(NO_BLE_STATUS_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(NO_BLE_STATUS_ID, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainWidth(NO_BLE_STATUS_ID, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(NO_BLE_STATUS_ID, width36);
        constraintSet.applyTo(rootLayout);

        //Screen Lock
        screenLockText = new TextView(this);
        screenLockText.setId(SCREEN_LOCK_STATUS_ID);
        screenLockText.setBackgroundColor(Theme.troubleShootingBackground);
        screenLockText.setTextColor(Theme.troubleShootingTextColor);
        screenLockText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        screenLockText.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        screenLockText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        screenLockText.setText(R.string.issue_screen_lock_title);

        icon = getResources().getDrawable(R.drawable.sl_issue_unlock_small);
        icon.setBounds(margin20, 0, margin20 + iconHeight, iconHeight);
        screenLockText.setCompoundDrawables(icon, null, null, null);
        screenLockText.setCompoundDrawablePadding(iconHeight);
        // Tapping the screen-lock banner opens the system Settings screen, the same place
        // showScreenLockDialog sends the user.
        screenLockText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });
        rootLayout.addView(screenLockText);

        constraintSet = new ConstraintSet();
        constraintSet.connect(SCREEN_LOCK_STATUS_ID, ConstraintSet.TOP, NO_BLE_STATUS_ID, ConstraintSet.BOTTOM, 1);
        constraintSet.connect(SCREEN_LOCK_STATUS_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(SCREEN_LOCK_STATUS_ID, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainWidth(SCREEN_LOCK_STATUS_ID, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(SCREEN_LOCK_STATUS_ID, width36);
        constraintSet.applyTo(rootLayout);

        //Go To Setting
        settingText = new TextView(this);
        // Kept non-clickable so a tap on this label falls through to the screen-lock banner
        // beneath it, whose listener opens Settings.
        settingText.setClickable(false);
        settingText.setId(SETTING_TEXT_ID);
        settingText.setBackgroundColor(Color.TRANSPARENT);
        settingText.setTextColor(Theme.troubleShootingTextColor);
        settingText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        settingText.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        settingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        settingText.setText(R.string.setting_title);

        rootLayout.addView(settingText);

        constraintSet = new ConstraintSet();
        constraintSet.connect(SETTING_TEXT_ID, ConstraintSet.TOP, SCREEN_LOCK_STATUS_ID, ConstraintSet.TOP, 0);
        constraintSet.connect(SETTING_TEXT_ID, ConstraintSet.BOTTOM, SCREEN_LOCK_STATUS_ID, ConstraintSet.BOTTOM, 0);
        // Pinned to the same top and bottom as the screen-lock banner and inset margin20 from its
        // end, so it reads as the banner's right-aligned action.
        constraintSet.connect(SETTING_TEXT_ID, ConstraintSet.END, SCREEN_LOCK_STATUS_ID, ConstraintSet.END, margin20);
        constraintSet.constrainWidth(SETTING_TEXT_ID, ConstraintSet.WRAP_CONTENT);
        constraintSet.constrainHeight(SETTING_TEXT_ID, width36);
        constraintSet.applyTo(rootLayout);

        //Busy Indicator with Text
        busyIndicatorLayout = new ConstraintLayout(this);
        busyIndicatorLayout.setId(BUSY_INDICATOR_LAYOUT_ID);
        // Clickable so the overlay absorbs touches while shown; the background is black at alpha
        // 100 of 255.
        busyIndicatorLayout.setClickable(true);
        busyIndicatorLayout.setBackgroundColor(Color.argb(100, 0, 0, 0));
        rootLayout.addView(busyIndicatorLayout);

        constraintSet = new ConstraintSet();
        constraintSet.constrainWidth(BUSY_INDICATOR_LAYOUT_ID, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(BUSY_INDICATOR_LAYOUT_ID, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.connect(BUSY_INDICATOR_LAYOUT_ID, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraintSet.connect(BUSY_INDICATOR_LAYOUT_ID, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(BUSY_INDICATOR_LAYOUT_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(BUSY_INDICATOR_LAYOUT_ID, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        // Starts INVISIBLE; showBusyIndicator switches between VISIBLE and GONE from then on.
        constraintSet.setVisibility(BUSY_INDICATOR_LAYOUT_ID, View.INVISIBLE);
        constraintSet.applyTo(rootLayout);

        //Busy Text
        TextView textView = new TextView(this);
        textView.setId(BUSY_INDICATOR_TEXT_ID);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        Typeface bold = Typeface.create("SF Pro Text", Typeface.BOLD);
        textView.setTypeface(bold);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(R.string.busy_message);
        busyIndicatorLayout.addView(textView);

        constraintSet = new ConstraintSet();
        constraintSet.constrainWidth(BUSY_INDICATOR_TEXT_ID, ConstraintSet.WRAP_CONTENT);
        constraintSet.constrainHeight(BUSY_INDICATOR_TEXT_ID, ConstraintSet.WRAP_CONTENT);
        constraintSet.centerVertically(BUSY_INDICATOR_TEXT_ID, ConstraintSet.PARENT_ID);
        constraintSet.centerHorizontally(BUSY_INDICATOR_TEXT_ID, ConstraintSet.PARENT_ID);
        constraintSet.applyTo(busyIndicatorLayout);

        //Busy Indicator View
        int width56 = DensityUtil.dip2px(this, 56);
        AVLoadingIndicatorView busyIndicatorView = new AVLoadingIndicatorView(this);
        busyIndicatorView.setIndicator("BallSpinFadeLoaderIndicator");
        busyIndicatorView.setIndicatorColor(Color.WHITE);
        busyIndicatorView.setId(BUSY_INDICATOR_VIEW_ID);
        busyIndicatorLayout.addView(busyIndicatorView);

        constraintSet = new ConstraintSet();
        constraintSet.constrainWidth(BUSY_INDICATOR_VIEW_ID, width56);
        constraintSet.constrainHeight(BUSY_INDICATOR_VIEW_ID, width56);
        // The spinner's bottom sits a third of its own size above the message, so the pair stays
        // centred around the text.
        constraintSet.connect(BUSY_INDICATOR_VIEW_ID, ConstraintSet.BOTTOM, BUSY_INDICATOR_TEXT_ID, ConstraintSet.TOP, width56 / 3);
        constraintSet.centerHorizontally(BUSY_INDICATOR_VIEW_ID, ConstraintSet.PARENT_ID);
        constraintSet.applyTo(busyIndicatorLayout);

        Logger.d(TAG, "initLayout > elapsed time = " + (System.currentTimeMillis() - starttime));
    }

    /**
     * If the camera is already permitted, scanning starts at once; otherwise it starts from
     * onRequestPermissionsResult once the request is granted.
     */
    public void requireCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
        } else {
            qrRegistration();
        }
    }

    /**
     * Debounce state for showRegistrationCompletedDialog. The first result is suppressed only if
     * it equals this starting code and elapsedRealtime is still below the threshold.
     */
    private int lastResultCode = 240;
    private long lastAlertTime = 0;
}
