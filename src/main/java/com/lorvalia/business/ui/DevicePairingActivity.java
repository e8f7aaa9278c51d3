/*
 * Runs the device-pairing screen, whose title, text, pin mode and progress bar are driven by
 * intents and broadcasts. State and progress arrive in the starting intent, in later intents
 * through onNewIntent, and in broadcasts caught while the screen is resumed; progress only ever
 * rises. A registration result from either path closes the screen and reports the outcome to a
 * shared observable. Back and the cancel button both open a confirmation dialog, and the Bluetooth
 * instance taken in onCreate is released in onDestroy.
 */
package com.lorvalia.business.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvalia.bluetooth.CTAPCommandConstants;
import com.lorvalia.bluetooth.GTBluetooth;
import com.lorvalia.bluetooth.GTBluetoothRfcomm;
import com.lorvalia.business.R;
import com.lorvalia.business.databinding.DevicePairingActivityBinding;
import com.lorvalia.business.model.Globals;
import com.lorvalia.utility.log.Logger;

public class DevicePairingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Broadcast actions this screen listens for while resumed: a state update, a request to close,
     * and a registration result.
     */
    public static final String ACTION_PAIRING_STATE = "com.lorvalia.business.intent.action.PAIRING_STATE";
    public static final String ACTION_FINISH_PAIRING_PAGE = "com.lorvalia.business.intent.action.FINISH_PAIRING_PAGE";
    public static final String ACTION_PAIRING_RESULT = "com.lorvalia.business.intent.action.ACTION_PAIRING_RESULT";

    /**
     * Extra keys read from both starting intents and broadcasts; the result's error code travels
     * under the UNKNOWN_ERROR key.
     */
    public static final String EXTRA_PAIRING_STATE = "EXTRA_PAIRING_STATE";
    public static final String EXTRA_PAIRING_PROGRESS = "EXTRA_PAIRING_PROGRESS";
    public static final String EXTRA_REGISTRATION_RESULT = "EXTRA_REGISTRATION_RESULT";
    public static final String EXTRA_REGISTRATION_UNKNOWN_ERROR = "EXTRA_REGISTRATION_UNKNOWN_ERROR";

    /**
     * Progress milestones in ascending order. Because updateProgress never lowers the bar, a late
     * milestone such as 20 arriving after 30 is ignored.
     */
    public static final int DEVICE_PAIRING_PROGRESS_PAIRED         = 10;
    public static final int DEVICE_PAIRING_PROGRESS_CONNECTED      = 20;
    public static final int DEVICE_PAIRING_PROGRESS_COMMAND_INFO   = 30;
    public static final int DEVICE_PAIRING_PROGRESS_COMMAND_INIT   = 60;
    public static final int DEVICE_PAIRING_PROGRESS_COMMAND_FINAL  = 99;

    private final String logTag = DevicePairingActivity.class.getSimpleName();

    /**
     * Fetched in initStatusObserver during onCreate and released in onDestroy.
     */
    private GTBluetooth bluetooth;
    private DevicePairingActivityBinding binding;
    /**
     * One receiver for the activity's whole lifetime, registered in onResume and unregistered in
     * onPause, so broadcasts sent while paused are not seen.
     */
    private final PairingStateReceiver pairingStateReceiver = new PairingStateReceiver();
    private PairingState pairingState = PairingState.NotStarted;
    /**
     * Set from each handled intent; when true, cancelling reopens MainActivity before closing.
     */
    private boolean forceBackToMain = false;

    public DevicePairingActivity() {}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(Logger.LogLevel.Info, logTag, "onCreate()...");

        // The binding must exist before initStatusObserver, which writes the title, text, pin flag
        // and progress into it.
        binding = DataBindingUtil.setContentView(this, R.layout.device_pairing_activity);

        initStatusObserver();

        LinearLayout pairingLayout = findViewById(R.id.pairing_layout);
        pairingLayout.setBackgroundColor(Theme.backgroundColor);

        // Runs after progress was reset to 0, so any progress extra in the starting intent is
        // applied.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(Logger.LogLevel.Info, logTag, "onDestroy()...");
        releaseBluetooth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(Logger.LogLevel.Info, logTag, "onResume()...");
        // Registration is skipped if already registered, so repeated resumes do not double it.
        pairingStateReceiver.register(this);

        // The local device name is refreshed on every resume.
        binding.setDeviceName(GTBluetooth.getLocalDeviceName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(Logger.LogLevel.Info, logTag, "onPause()...");
        pairingStateReceiver.unregister();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log(Logger.LogLevel.Info, logTag, "onNewIntent()...");
        handleIntent(intent);
    }

    /**
     * super is not called, so Back never closes the screen directly; it only opens the cancel
     * confirmation.
     */
    @Override
    public void onBackPressed() {
        Logger.log(Logger.LogLevel.Info, logTag, "onBackPressed()... pairing state: " + pairingState);

        onCancelRequested();
    }

    /**
     * Besides taking the Bluetooth instance, this sets a light status bar in the window background
     * color and resets the screen to the non-pin texts, progress 0 and a hidden cancel button.
     */
    private void initStatusObserver() {
        bluetooth = GTBluetoothRfcomm.getInstance(this);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);
        getWindow().setStatusBarColor(getResources().getColor(R.color.defaultColorWindowBackground, null));

        updatePinMode(false);
        binding.setProgress(0);
        binding.setShowCancelButton(false);
    }

    /**
     * Every handled intent resets forceBackToMain and the pairing state, which default to false
     * and NotStarted when the extras are missing; an id with no matching state gives Unknown.
     */
    private void handleIntent(Intent intent) {
        forceBackToMain = intent.getBooleanExtra("EXTRA_FORCE_BACK_TO_MAIN", false);
        PairingState state = PairingState.fromId(intent.getIntExtra(EXTRA_PAIRING_STATE,
                PairingState.NotStarted.getId()));
        updatePairingState(state);

        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;

        // A result with no error extra uses the Success status id as its code.
        if (bundle.containsKey(EXTRA_REGISTRATION_RESULT)) {
            int code = intent.getIntExtra(EXTRA_REGISTRATION_UNKNOWN_ERROR, CTAPCommandConstants.OperationStatus.Success.getId());
            Logger.i(logTag, ">> EXTRA_REGISTRATION_RESULT...showRegistrationCompletedDialog");
            onRegistrationCompleted(intent.getBooleanExtra(EXTRA_REGISTRATION_RESULT, false), code);
        }
        // Progress is read separately, whether or not a result was present.
        if (bundle.containsKey(EXTRA_PAIRING_PROGRESS)) {
            updateProgress(intent.getIntExtra(EXTRA_PAIRING_PROGRESS, 0));
        }
    }

    /**
     * Broadcast counterpart of handleIntent: it updates state and progress but leaves
     * forceBackToMain and results untouched.
     */
    private void handlePairingStateIntent(Intent intent) {
        PairingState state = PairingState.fromId(intent.getIntExtra(EXTRA_PAIRING_STATE,
                PairingState.NotStarted.getId()));
        updatePairingState(state);
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey(EXTRA_PAIRING_PROGRESS))
            updateProgress(intent.getIntExtra(EXTRA_PAIRING_PROGRESS, 0));
    }

    /**
     * Every state hides the cancel button. Only CompletingPin also switches to the pin texts, and
     * no state here switches them back.
     */
    private void updatePairingState(PairingState state) {
        Logger.log(Logger.LogLevel.Debug, logTag, "updatePairingState()... " + state);

        pairingState = state;
        switch (pairingState) {
            case CompletingPin:
                binding.setShowCancelButton(false);
                updatePinMode(true);
                break;
            default:
                binding.setShowCancelButton(false);
                break;
        }
    }

    /**
     * Swaps the title, the description and the pin flag between the pin wording and the ordinary
     * pairing wording.
     */
    private void updatePinMode(boolean isPinMode) {
        if (isPinMode) {
            binding.setTitle(getString(R.string.device_pin_title_pairing));
            binding.setDescription(getString(R.string.device_pin_description));
            binding.setPin(true);
        } else {
            binding.setTitle(getString(R.string.device_pairing_title_pairing));
            binding.setDescription(getString(R.string.device_pairing_description));
            binding.setPin(false);
        }
    }

    /**
     * finish only schedules the close, so the status is still reported to Globals.regBleObservable
     * right after it.
     */
    private void onRegistrationCompleted(boolean isCompleted, int errorCode) {

        Logger.d(logTag, "showRegistrationCompletedDialog >>> isCompleted=" + isCompleted);

        finish();

        Globals.regBleObservable.setStatusRegistration(isCompleted, errorCode);
    }

    /**
     * Keeps the bar monotonic: with progress at 30, a value of 20 or 30 is dropped and 60 is
     * applied.
     */
    private void updateProgress(int progressValue) {
        if (binding.getProgress() >= progressValue)
            return;

        binding.setProgress(progressValue);
    }

    /**
     * The switch has only a default case, so every pairing state opens the same confirmation
     * dialog.
     */
    private void onCancelRequested() {
        switch (pairingState) {
            default:
                showCancelDialog(false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Action buttons
        switch (v.getId()) {
            case R.id.btn_cancel:
                onCancelRequested();
                break;
        }
    }

    /**
     * Neither dialog can be dismissed by Back or an outside touch. The isCompleted form only shows
     * an OK message; the other asks to continue or cancel, where continue has no callback and
     * cancel leaves the screen.
     */
    private void showCancelDialog(boolean isCompleted) {
        boolean allowClose = false;
        MaterialDialog msgDialog;
        if (isCompleted) {
            msgDialog = new MaterialDialog.Builder(this)
                    .cancelable(allowClose)
                    .canceledOnTouchOutside(allowClose)
                    .title(R.string.pairing_alert_title)
                    .content(R.string.pairing_alert_description)
                    .positiveText(R.string.btn_ok)
                    .build();
        } else {
            msgDialog = new MaterialDialog.Builder(this)
                    .cancelable(allowClose)
                    .canceledOnTouchOutside(allowClose)
                    .title(R.string.pairing_cancel_confirm_title)
                    .positiveText(R.string.btn_continue)
                    .negativeText(R.string.btn_cancel)
                    .onNegative((dialog, which) -> {
                        // When the flag was set, MainActivity is started with the flag again
                        // before this screen finishes.
                        if (forceBackToMain) {
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.putExtra("EXTRA_FORCE_BACK_TO_MAIN", true);
                            startActivity(intent);
                        }
                        finish();
                    })
                    .build();
        }

        msgDialog.show();
    }

    private void releaseBluetooth() {
        // bluetooth is assigned during onCreate, so it is set by the time onDestroy calls this.
        bluetooth.release();
    }

    /**
     * Keeps its own registration state: the context is remembered at register time so unregister
     * uses the same one, and the registered flag makes both calls idempotent.
     */
    private class PairingStateReceiver extends BroadcastReceiver {
        private IntentFilter intentFilter = new IntentFilter();
        private Context context;
        private boolean registered = false;

        /**
         * The combined four-action filter is used as is only on Android 13 and above.
         */
        public PairingStateReceiver() {
            intentFilter.addAction(ACTION_PAIRING_STATE);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(ACTION_FINISH_PAIRING_PAGE);
            intentFilter.addAction(ACTION_PAIRING_RESULT);
        }

        public void unregister() {
            if (!registered)
                return;

            context.unregisterReceiver(this);
            registered = false;
        }

        public void register(Context c) {
            if (registered)
                return;

            context = c;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // The bond-state broadcast comes from the system, so it keeps its own registration.
                // The app's own actions are limited to senders inside the app.
                context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                // Below Android 13 the same receiver holds two registrations, and the single
                // unregisterReceiver call in unregister removes both.
                IntentFilter appFilter = new IntentFilter(ACTION_PAIRING_STATE);
                appFilter.addAction(ACTION_FINISH_PAIRING_PAGE);
                appFilter.addAction(ACTION_PAIRING_RESULT);
                ContextCompat.registerReceiver(context, this, appFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            registered = true;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log(Logger.LogLevel.Debug, logTag, "PairingStateReceiver onReceive()... " + action);
            // Intents without an action are ignored.
            if (action == null)
                return;
            switch (action) {
                case ACTION_PAIRING_STATE:
                    handlePairingStateIntent(intent);
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // A missing bond-state extra reads as BOND_NONE, which is only logged.
                    switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                        case BluetoothDevice.BOND_BONDING:
                            Logger.log(Logger.LogLevel.Debug, logTag, "BluetoothBondStateReceiver Bond State: BOND_BONDING");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            Logger.log(Logger.LogLevel.Debug, logTag, "BluetoothBondStateReceiver Bond State: BOND_BONDED");
                            // Bonding reaches the first milestone: the ordinary title is restored,
                            // though not the description or the pin flag, and progress rises to 10
                            // unless it is already higher.
                            binding.setTitle(getString(R.string.device_pairing_title_pairing));
                            updateProgress(DEVICE_PAIRING_PROGRESS_PAIRED);
                            break;
                        case BluetoothDevice.BOND_NONE:
                            Logger.log(Logger.LogLevel.Debug, logTag, "BluetoothBondStateReceiver Bond State: BOND_NONE");
                            break;
                    }
                    break;
                case ACTION_FINISH_PAIRING_PAGE:
                    // Closes the screen without reporting any result.
                    finish();
                    break;
                case ACTION_PAIRING_RESULT:
                    // Handled the same way as a result extra in the starting intent.
                    boolean isCompleted = intent.getBooleanExtra(EXTRA_REGISTRATION_RESULT, false);
                    int code = intent.getIntExtra(EXTRA_REGISTRATION_UNKNOWN_ERROR, CTAPCommandConstants.OperationStatus.Success.getId());
                    Logger.i(logTag, ">> ACTION_PAIRING_RESULT...showRegistrationCompletedDialog");
                    onRegistrationCompleted(isCompleted, code);
                    break;
            }
        }
    }

    /**
     * Each state carries a fixed numeric id that travels in intent extras.
     */
    public enum PairingState {
        NotStarted(0),
        Pairing(1),
        Completing(2),
        CompletingPin(3),
        Succeed(4),
        Failed(5),
        Unknown(255);

        /**
         * Linear search over the constants; fromId(3) returns CompletingPin, while an id with no
         * match, such as 7, returns Unknown.
         */
        public static final PairingState fromId(int id)
        {
            for (PairingState sensitivity : PairingState.values())
                if (id == sensitivity.getId())
                    return sensitivity;

            return Unknown;
        }

        private final int id;

        PairingState(int id) { this.id = id; }

        public int getId() { return id; }
    }
}
