/*
 * login blocks the caller for up to LOGIN_TIMEOUT_MS and returns the status broadcast on
 * ACTION_LOGIN_RESULT, or BIO_USER_CANCELED if none arrives. Authentication starts at once when
 * the screen is unlocked, otherwise on ACTION_USER_PRESENT. P and later use BioPromptWrapper, and
 * older versions start this activity with a fingerprint or device-lock fragment. The activity
 * reports through setResultAndFinish, which sends the same broadcast. The static instance lets
 * cancel and finishPendingLogin close whatever UI is still open, so do not call login on the main
 * thread, where its receivers run.
 */
package com.gt.fido.uafv1.authenticator;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorvalia.uafv1.client.R;
import com.gt.common.SdkLog;
import com.gt.fido.crypto.BioType;
import com.gt.rpclientsdk.RPCode;

public class TokenLoginActivity extends FragmentActivity {

    /**
     * 40 * 1000 = 40 000 ms, which is how long login waits for a result.
     */
    public static final long LOGIN_TIMEOUT_MS = 40 * 1000; // ms

    public static final String ACTION_LOGIN_RESULT = "gt.fido.uafv1.authenticator.BROADCAST_ACTION_LOGIN_RESULT";
    public static final String EXTRA_LOGIN_RESULT = "EXTRA_LOGIN_RESULT";
    public static final String EXTRA_FORCE_AUTH_TYPE = "EXTRA_FORCE_AUTH_TYPE";

    public static final String EXTRA_CANCEL_DEVICE_LOCK = "EXTRA_CANCEL_DEVICE_LOCK";

    private static final String TAG = TokenLoginActivity.class.getSimpleName();

    /**
     * The running activity, used by finishPendingLogin. It is cleared in setResultAndFinish and
     * onDestroy.
     */
    private static TokenLoginActivity instance;
    private Fragment fragment;

    private static final class ResultHolder {
        int statusCode;
        boolean received;
    }

    /**
     * Present the fingerprint or devicelock login UI to the user and get result.
     *
     * @param context Any valid context
     * @return FidoSDK error status code or info code
     */
    public static int login(Context context) {
        SdkLog.d(TAG, "FidoSDK: v3.7.05c");
        final ResultHolder holder = new ResultHolder();
        // This default is returned when the wait times out.
        holder.statusCode = RPCode.BIO_USER_CANCELED;
        final Object lock = new Object();

        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra yields BIO_NULL_RESULT.
                holder.statusCode = intent.getIntExtra(EXTRA_LOGIN_RESULT, RPCode.BIO_NULL_RESULT);
                SdkLog.d(TAG, "resultReceiver.onReceive(), status_code = " + holder.statusCode);
                synchronized (lock) {
                    holder.received = true;
                    lock.notifyAll();
                }
            }
        };

        IntentFilter resultIntentFilter = new IntentFilter(ACTION_LOGIN_RESULT);
        ContextCompat.registerReceiver(context, resultReceiver, resultIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Uses DefaultCallback, so prompt results reach resultReceiver as the same broadcast.
        final BioPromptWrapper bioPrompt = new BioPromptWrapper(context);

        // Starts authentication once the device is unlocked. It never reads its intent argument.
        BroadcastReceiver presentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SdkLog.d(TAG, "presentReceiver.onReceive");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    SdkLog.d(TAG, "Start BioPrompt");
                    bioPrompt.authenticate();
                }
                else
                {
                    SdkLog.d(TAG, "Start TokenLoginActivity");

                    Intent loginIntent = new Intent(context, TokenLoginActivity.class);
                    // SINGLE_TOP avoids stacking a second login screen, and NEW_TASK allows
                    // starting from a context that is not an activity.
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(loginIntent);
                }
            }
        };

        context.registerReceiver(presentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // While the keyguard is locked, nothing starts here. presentReceiver begins authentication
        // after the user unlocks.
        if(km.isKeyguardLocked()) {
            // Vibrate to call the user's attention to screen off condition
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(300);
        }
        else {
            SdkLog.d(TAG, "Screen is not locked");
            // A null intent is safe because presentReceiver ignores it.
            presentReceiver.onReceive(context, null);
        }

        // Wait on holder.statusCode to continue
        synchronized (lock) {
            try {
                // Skips the wait when the result was already delivered, for example by a quick
                // BiometricPrompt.
                if (!holder.received)
                    lock.wait(LOGIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Unregister receiver
        context.unregisterReceiver(resultReceiver);
        context.unregisterReceiver(presentReceiver);

        // Closes any UI still open after the wait. Any broadcast this causes is ignored, because
        // resultReceiver is already unregistered.
        finishPendingLogin();

        SdkLog.v(TAG, "return status code = " + holder.statusCode);
        SdkLog.v(TAG, "OK=0, USER_CANCEL=20500/20511, SYS/APP_CANCEL=20555");

        return holder.statusCode;
    }

    /**
     * This quits all UIs associated with TokenLoginActivity
     */
    public static void cancel() {
        SdkLog.d(TAG, "TokenLoginActivity.cancel()");
        finishPendingLogin();
    }

    /**
     * A device-lock fragment is cancelled through its own path, so its result is AUTH_FAIL.
     * Otherwise the activity finishes as a user cancel and fingerprint listening stops. The
     * BiometricPrompt is cancelled in every case.
     */
    private static void finishPendingLogin() {
        if (instance != null) {
            if (instance.fragment instanceof DeviceLockLoginFragment)
                DeviceLockLoginFragment.cancelDeviceLock();
            else {
                instance.setResultAndFinish(RPCode.BIO_USER_CANCELED);
                FingerLoginFragment.cancelFingerprint();
            }
            instance = null;
        }
        BioPromptWrapper.cancelActivePrompt();
    }

    public void showFragment() {
        fragment = DeviceLockLoginFragment.newInstance();

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    /**
     * setResult covers callers that start this activity for a result, and the broadcast wakes
     * login. Clearing instance stops finishPendingLogin from finishing this activity a second
     * time.
     */
    public void setResultAndFinish(int statusCode) {

        setResult(statusCode);

        Intent intent = new Intent(ACTION_LOGIN_RESULT);
        intent.putExtra(EXTRA_LOGIN_RESULT, statusCode);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        instance = null;
        fragment = null;
        finish();
    }

    // Called as a result of displaying the dialog presented by calling startActivityForResult()
    // (DeviceLock)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLog.d(TAG, "onActivityResult = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        setResultAndFinish(RPCode.BIO_USER_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SdkLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_token_login);
        // instance is set before the cancel check, and the cancel intent from
        // DeviceLockLoginFragment finishes straight away. The forced type defaults to FINGER.
        // FINGER becomes DEVICELOCK when getAvailability returns anything nonzero, such as an
        // offset system error.
        instance = this;

        if (getIntent().getStringExtra(EXTRA_CANCEL_DEVICE_LOCK) != null) {
            SdkLog.e(TAG, "CANCEL DEVICE LOCK");
            finish();
            return;
        }

        BioType bioType = (BioType) getIntent().getSerializableExtra(EXTRA_FORCE_AUTH_TYPE);

        if (bioType == null)
            bioType = BioType.FINGER;

        // Fall back to DeviceLock if biometric login is not available
        if (bioType == BioType.FINGER
                && (BioPromptWrapper.getAvailability(this) != 0)) {
            bioType = BioType.DEVICELOCK;
        }

        switch (bioType) {
            case FINGER:
                fragment = FingerLoginFragment.newInstance((FingerprintManager.CryptoObject) null);
                break;

            case DEVICELOCK:
                SdkLog.d(TAG, "bioType == DEVICELOCK");
                fragment = DeviceLockLoginFragment.newInstance();
                break;
        }

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        SdkLog.d(TAG, "onDestroy");
        super.onDestroy();
        // Cleared so that finishPendingLogin does not act on a destroyed activity.
        instance = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SdkLog.w(TAG, "onNewIntent");
    }
}
