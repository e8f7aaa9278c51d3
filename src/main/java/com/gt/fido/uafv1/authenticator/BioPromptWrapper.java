/*
 * Runs a biometric check through the platform BiometricPrompt on API 28 and later, and reports one
 * status code through a ResultCallback. By default that callback broadcasts the code as
 * ACTION_LOGIN_RESULT, which TokenLoginActivity.login is waiting for. authenticate stores the
 * prompt and its CancellationSignal in static fields, so the static cancelActivePrompt can stop
 * the prompt from elsewhere. Prompt events go through createAuthCallback. When no biometrics are
 * enrolled, or the user picks the device-lock button, it launches TokenLoginActivity forced to
 * device lock, and that activity reports the result instead. Call setCryptoObject and setCallback
 * before authenticate, because the prompt reads them when it runs.
 */
package com.gt.fido.uafv1.authenticator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;

import com.lorvalia.uafv1.client.R;
import com.gt.common.SdkLog;
import com.gt.fido.crypto.BioType;
import com.gt.fido.uafv1.asm.AsmUtils;
import com.gt.rpclientsdk.RPCode;

/**
 * This class provides a wrapper around the Pie BioPrompt UI
 * It also launches the TokenLoginActivity to continue the flow
 * with a DeviceLock
 */
public class BioPromptWrapper {

    /**
     * statusCode is either an RPCode value or a platform error code offset by
     * RPCode.BIO_SYSTEM_ERROR_BASE. message may be null or empty.
     */
    public interface ResultCallback {
        void onResult(int statusCode, String message, BiometricPrompt.CryptoObject cryptoObject);
    }

    /**
     * These are static so that cancelActivePrompt can reach them. Only one prompt is tracked at a
     * time, and each call to authenticate overwrites both fields.
     */
    private static BiometricPrompt activePrompt;
    private static CancellationSignal activeCancellationSignal;

    private final String TAG = BioPromptWrapper.class.getSimpleName();

    /**
     * Set when the user clicks the device-lock button. It is cleared by the next USER_CANCELED
     * error, and that error is then ignored once instead of being reported.
     */
    private boolean deviceLockRequested;
    /**
     * Passed back unchanged with every result. When it is null, authenticate uses the overload
     * without crypto.
     */
    private BiometricPrompt.CryptoObject cryptoObject;
    private Context context;
    private ResultCallback callback;

    /**
     * Keeps the application context so the wrapper does not hold onto the caller's activity.
     * DefaultCallback is used until setCallback replaces it.
     */
    public BioPromptWrapper(@NonNull Context context) {
        this.context = context.getApplicationContext();
        callback = new DefaultCallback();

        deviceLockRequested = false;
    }

    /**
     * Chooses the check by OS version. Below M it reports no hardware. P and later use
     * checkAvailability, and M through O delegate to FingerLoginFragment. TokenLoginActivity
     * treats any nonzero value as unavailable.
     */
    public static int getAvailability(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return RPCode.BIO_FINGER_NO_HARDWARE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return new BioPromptWrapper(context).checkAvailability();

        return FingerLoginFragment.checkAvailability(context);
    }
    
    /**
     * Used only to make the canAuthenticate status readable in the log.
     */
    private String biometricStatusName(int status) {
        switch (status) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return "BIOMETRIC_SUCCESS";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                return "BIOMETRIC_ERROR_NO_HARDWARE";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return "BIOMETRIC_ERROR_NONE_ENROLLED";
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return "BIOMETRIC_ERROR_HW_UNAVAILABLE";
            default:
                return "UNKNOWN";
        }
    }
    
    /**
     * Cancelling the signal runs the onCancel listener set in authenticate, which reports
     * BIO_USER_CANCELED. Both fields are cleared either way, so a second call does nothing.
     */
    public static void cancelActivePrompt() {
        // Only cancel CancellationSignal if activePrompt not yet null
        if (activePrompt != null && activeCancellationSignal != null) {
            SdkLog.d("BioPromptWrapper", "cancel() called!");
            activeCancellationSignal.cancel();
        }

        activePrompt = null;
        activeCancellationSignal = null;
    }

    @TargetApi(Build.VERSION_CODES.P)
    private BiometricPrompt.AuthenticationCallback createAuthCallback() {
        return new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                String error = (errString == null) ? "" : errString.toString();
                SdkLog.w(TAG, "onAuthenticationError: " + errorCode + ", " + error);

                // With no biometrics enrolled, the device lock screen opens instead of an error
                // being reported. Any error not handled here is shifted by BIO_SYSTEM_ERROR_BASE:
                // for example, error code 7 becomes BIO_SYSTEM_ERROR_BASE + 7.
                if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS) {
                    launchDeviceLockFallback();
                }
                else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                    if (deviceLockRequested) {
                        // Device lock login doesn't report back until the device lock dialog exits.
                        // User clicked "Use device credential", so ignore this error
                        // Clear the flag to allow for canceling the DeviceLock activity
                        deviceLockRequested = false;
                    }
                    else
                        callback.onResult(RPCode.BIO_USER_CANCELED, error, cryptoObject);
                }
                else
                    callback.onResult(errorCode + RPCode.BIO_SYSTEM_ERROR_BASE, error, cryptoObject);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                SdkLog.w(TAG, "onAuthenticationFailed");
            }

            @Override
            public void onAuthenticationHelp(int help, CharSequence helpString) {
                super.onAuthenticationHelp(help, helpString);
                SdkLog.d(TAG, "onAuthenticationHelp: " + help + ", " + helpString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                SdkLog.i(TAG, "onAuthenticationSucceeded");
                super.onAuthenticationSucceeded(result);

                // Passes the stored cryptoObject field, not result.getCryptoObject().
                callback.onResult(RPCode.SUCC, "", cryptoObject);
                SdkLog.d(TAG, "onAuthenticationSucceeded() End.");
            }
        };
    }

    /**
     * Starts a new TokenLoginActivity which requests the user to use the deviceLock
     */
    private void launchDeviceLockFallback() {
        // After this, TokenLoginActivity owns the outcome and broadcasts it from
        // setResultAndFinish. The static prompt fields are dropped, so cancelActivePrompt will not
        // cancel the prompt that was left behind.
        SdkLog.d(TAG, "useDeviceLock instead");

        // Launch token LoginActivity
        Intent intent = new Intent(context, TokenLoginActivity.class);
        // NEW_TASK is required because the context is the application context, not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(TokenLoginActivity.EXTRA_FORCE_AUTH_TYPE, BioType.DEVICELOCK);
        context.startActivity(intent);

        activePrompt = null;
        activeCancellationSignal = null;
    }

    /**
     * Checks run in this order: OS version, USE_BIOMETRIC permission, secure keyguard, then
     * BiometricManager on Q and later or FingerprintManager on P. On Q, BIOMETRIC_SUCCESS (0) is
     * returned unchanged, and any other status is offset. For example,
     * BIOMETRIC_ERROR_NONE_ENROLLED (11) becomes BIO_SYSTEM_ERROR_BASE + 11.
     */
    public int checkAvailability() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return RPCode.BIO_NO_HARDWARE;

        SdkLog.d(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        if (context.checkSelfPermission(Manifest.permission.USE_BIOMETRIC)
                != PackageManager.PERMISSION_GRANTED) {
            SdkLog.e(TAG, "USE_BIOMETRIC: Permission not granted");
            return RPCode.BIO_PERMISSION_DENIED;
        }

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // Without a secure lock screen there is no device credential to fall back to, so this is
        // reported before any biometric query.
        if (!km.isKeyguardSecure())
            return RPCode.BIO_NO_KEYGUARD;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager manager = context.getSystemService(BiometricManager.class);

            if(manager != null) {
                int status = manager.canAuthenticate();
                SdkLog.d(TAG, "BioMan.canAuth = " + biometricStatusName(status));

                return (status == BiometricManager.BIOMETRIC_SUCCESS)
                        ? status
                        : (status + RPCode.BIO_SYSTEM_ERROR_BASE);
            } else {
                SdkLog.e(TAG, "BiometricManager == null");
            }
        }
        else
        {
            // BiometricManager.canAuthenticate needs Q, so on P the answer comes from
            // FingerprintManager. It returns 0 only when hardware is detected and a fingerprint is
            // enrolled.
            FingerprintManager fpManager = context.getSystemService(FingerprintManager.class);

            if(fpManager != null) {
                boolean hasHardware = fpManager.isHardwareDetected();

                if(!hasHardware) {
                    return 12;
                } else {
                    boolean hasFingerprint = fpManager.hasEnrolledFingerprints();

                    if(!hasFingerprint) {
                        return 11;
                    } else {
                        return 0;
                    }
                }
            } else {
                SdkLog.e(TAG, "FingerprintManager is null");
            }
        }

        // Reached only when the system manager service for that branch is null.
        return 12;
    }

    public BioPromptWrapper setTimeoutMillis(long timeoutMillis) {
        // The timeout is not applied
        return this;
    }

    /**
     * The value set here decides which authenticate overload runs, so set it before calling
     * authenticate.
     */
    public BioPromptWrapper setCryptoObject(BiometricPrompt.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
        return this;
    }

    /**
     * If this replaces DefaultCallback, results are no longer broadcast to
     * TokenLoginActivity.login.
     */
    public BioPromptWrapper setCallback(@NonNull ResultCallback callback) {
        this.callback = callback;
        return this;
    }

    @TargetApi(Build.VERSION_CODES.P)
    public void authenticate() {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (!km.isKeyguardSecure()) {
            SdkLog.e(TAG, "KeyguardManager.isKeyguardSecure!! Quit!!");
            AsmUtils.showNotification(AsmUtils.NOTIF_ID_SCREEN_LOCK, "");
            callback.onResult(RPCode.BIO_NO_KEYGUARD,
                    null, cryptoObject);
            return;
        }

        String dialogTitle = AsmUtils.getFingerDialogTitle();
        String dialogContent = AsmUtils.getFingerDialogContent();
        // The custom title and content are read before being cleared, so they apply to this prompt
        // only. Any value that is null falls back to the resource strings below.
        AsmUtils.clearFingerDialogPrefs();

        if (dialogTitle == null)
            dialogTitle = context.getString(R.string.gtasm_bioprompt_dialog_title);

        if (dialogContent == null)
            dialogContent = context.getString(R.string.gtasm_bioprompt_dialog_description);

        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context)
                .setTitle(dialogTitle)
                .setDescription(dialogContent);

        // The platform does not allow a negative button together with setDeviceCredentialAllowed.
        // So Q lets the system offer the PIN, while P adds its own button that opens the device
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setDeviceCredentialAllowed(true);
        }
        else {
            builder.setNegativeButton(
                    context.getString(R.string.gtasm_dialog_use_device_credential).toUpperCase(),
                    context.getMainExecutor(), new DeviceLockClickListener());
        }

        // A new signal is made for each prompt and stored statically. Its listener means that a
        // cancel from the app also produces a BIO_USER_CANCELED result.
        activeCancellationSignal = new CancellationSignal();
        activeCancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                SdkLog.e(TAG, "CancellationSignal.onCancel()");
                callback.onResult(RPCode.BIO_USER_CANCELED,
                        null, cryptoObject);
                activePrompt = null;
            }
        });

        // build and authenticate can throw IllegalArgumentException for an invalid prompt setup.
        // That is reported as BIO_ILLEGAL_ARGS instead of being thrown to the caller.
        try {
            activePrompt = builder.build();

            if (cryptoObject == null)
                activePrompt.authenticate(activeCancellationSignal,
                        context.getMainExecutor(), createAuthCallback());
            else {
                SdkLog.d(TAG, "mCryptoObject is not null.");
                activePrompt.authenticate(cryptoObject, activeCancellationSignal,
                        context.getMainExecutor(), createAuthCallback());
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            callback.onResult(RPCode.BIO_ILLEGAL_ARGS,
                    e.toString(), cryptoObject);
            activePrompt = null;
        }
    }

    /**
     * Broadcasts only the status code. setPackage keeps the broadcast inside this app, and the
     * message and crypto object are dropped.
     */
    private class DefaultCallback implements ResultCallback {
        @Override
        public void onResult(int statusCode, String message, BiometricPrompt.CryptoObject cryptoObject) {
            SdkLog.d(TAG, "in DefaultCallback, resultCode = " + statusCode);
            Intent intent = new Intent(TokenLoginActivity.ACTION_LOGIN_RESULT);
            intent.putExtra(TokenLoginActivity.EXTRA_LOGIN_RESULT, statusCode);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Called when the user clicks the device lock option on a BiometricPrompt
     */
    private class DeviceLockClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The flag is set before launching, so a USER_CANCELED error that arrives afterwards
            // is swallowed and not reported as a cancel.
            SdkLog.i(TAG, "DeviceLock button clicked");
            // DeviceLock login doesn't report back until dialog confirm / cancel
            deviceLockRequested = true;
            launchDeviceLockFallback();
        }
    }
}
