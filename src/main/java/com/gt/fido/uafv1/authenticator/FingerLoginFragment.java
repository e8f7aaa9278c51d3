/*
 * Runs fingerprint authentication in a dialog on behalf of the hosting TokenLoginActivity and
 * reports the outcome back as an RPCode. onCreate caches the activity and colors, then
 * onCreateView calls startFingerprintAuth, which checks the screen lock, starts
 * FingerprintManager.authenticate with a shared CancellationSignal and shows the dialog.
 * FingerprintAuthCallback updates the dialog's icon and status text and ends the activity through
 * setResultAndFinish. The CancellationSignal is static, so the static cancelFingerprint, the
 * dialog's dismiss listener and onDetach can all stop the same scan. checkAvailability is a
 * separate static precheck that can be run before creating the fragment.
 */
package com.gt.fido.uafv1.authenticator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorvalia.uafv1.client.R;
import com.gt.fido.uafv1.asm.AsmUtils;
import com.gt.rpclientsdk.RPCode;

public class FingerLoginFragment extends Fragment {
    private static final String TAG = FingerLoginFragment.class.getSimpleName();

    /**
     * Static so cancelFingerprint can reach the running scan without a fragment instance; it is
     * nulled after cancel so later callers skip it.
     */
    private static CancellationSignal cancellationSignal;

    private FingerprintManager fingerprintManager;
    private TokenLoginActivity activity;

    private int hintColor;
    private int warningColor;
    private int successColor;

    private ImageView iconView;
    private TextView statusView;
    private TextView descriptionView;

    private AlertDialog fingerDialog;

    private Runnable resetIconRunnable;


    /**
     * Dismisses the fingerprint dialog, whose dismiss listener cancels the scan, and then asks the
     * activity to show the device credential path.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showDeviceCredentialScreen() {
        Log.d(TAG, "showConfirmDeviceCredentialScreen");
        if (fingerDialog != null && fingerDialog.isShowing()) {
            fingerDialog.dismiss();
            // Cleared so a later startFingerprintAuth passes its null check and builds a new
            // dialog.
            fingerDialog = null;
        }
        activity.showFragment();
    }


    private void startFingerprintAuth() {
        // FingerprintManager exists only from API 23, so older devices silently do nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure lock screen the activity ends at once with BIO_FINGER_NO_KEYGUARD,
        // before any dialog is built.
        if (!km.isKeyguardSecure()) {
            AsmUtils.showNotification(AsmUtils.NOTIF_ID_SCREEN_LOCK, "");
            activity.setResultAndFinish(RPCode.BIO_FINGER_NO_KEYGUARD);
            return;
        }
        // Guards against starting a second scan and a second dialog while one already exists.
        if (fingerDialog == null) {
            try {
                // A fresh signal per scan, since a cancelled signal cannot be reused.
                cancellationSignal = new CancellationSignal();
                fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager == null ) {
                    activity.setResultAndFinish(RPCode.BIO_FINGER_NO_HARDWARE);
                    return;
                }
                // Null CryptoObject: the result only says a finger matched, with no key unlocked
                // by it; all events arrive in FingerprintAuthCallback.
                fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintAuthCallback(), null);
            } catch (SecurityException e) {
                e.printStackTrace();
                Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
                activity.setResultAndFinish(RPCode.BIO_FINGER_SECURITY_EXCEPTION);
                return;
            }
            // Posted by showError to restore the hint text and normal icon; the finishing check
            // keeps it from touching views after the activity is closing.
            resetIconRunnable = new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing()) {
                        statusView.setTextColor(hintColor);
                        statusView.setText(statusView.getResources().getString(R.string.gtasm_fingerprint_hint));
                        iconView.setImageResource(R.drawable.ic_fp_40px);
                    }
                }
            };
            View fView = LayoutInflater.from(activity).inflate(R.layout.dialog_finger_login, null);
            descriptionView = (TextView) fView.findViewById(R.id.fingerprint_description);
            iconView = (ImageView) fView.findViewById(R.id.fingerprint_icon);
            statusView = (TextView) fView.findViewById(R.id.fingerprint_status);

            // Both values are read before the prefs are cleared, so a custom title and text are
            // consumed by this one dialog.
            String title = AsmUtils.getFingerDialogTitle();
            String description = AsmUtils.getFingerDialogContent();
            AsmUtils.clearFingerDialogPrefs();
            if (title == null) {
                title = getString(R.string.gtasm_fingerprint_dialog_title);
            }
            if (description == null) {
                description = getString(R.string.gtasm_fingerprint_description);
            } else if (description.isEmpty()) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setText(description);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setView(fView);
            // Back and outside taps cannot close the dialog; only the two buttons or code can.
            builder.setCancelable(false);

            // AlertDialog buttons also dismiss the dialog, so the dismiss listener cancels the
            // scan before the activity finishes.
            builder.setNegativeButton(R.string.gtasm_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    activity.setResultAndFinish(RPCode.BIO_USER_CANCELED);
                }
            });
            builder.setPositiveButton(R.string.gtasm_dialog_use_device_credential, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    showDeviceCredentialScreen();
                }
            });
            fingerDialog = builder.create();
            // Every way the dialog closes passes through here, which is what stops the sensor.
            fingerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.d(TAG, "mFingerDialog.onDismiss()");
                    if (cancellationSignal != null) {
                        cancellationSignal.cancel();
                        cancellationSignal = null;
                    }

                }
            });
            fingerDialog.show();
            // getButton only returns a button after show, which is why this comes last.
            fingerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Checks run in a fixed order and the first failure wins: permission, manager, hardware, lock
     * screen, enrolled fingers. For example, a device with a sensor, no screen lock and no
     * enrolled finger gets BIO_FINGER_NO_KEYGUARD, not BIO_FINGER_NO_ENROLL.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int checkAvailability(Context context) {
        if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "USE_FINGERPRINT: Permission not granted");
            return RPCode.BIO_FINGER_PERMISSION_DENIED;
        }
        FingerprintManager fm = context.getSystemService(FingerprintManager.class);
        if (fm == null) {
            Log.e(TAG, "FingerprintManager is null");
            return RPCode.BIO_FINGER_NO_HARDWARE;
        }
        if (!fm.isHardwareDetected()) {
            return RPCode.BIO_FINGER_NO_HARDWARE;
        }

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (!km.isKeyguardSecure()) {
            return RPCode.BIO_FINGER_NO_KEYGUARD;
        }

        if (!fm.hasEnrolledFingerprints()) {
            return RPCode.BIO_FINGER_NO_ENROLL;
        }

        return RPCode.SUCC;
    }

    public FingerLoginFragment() {

    }

    /**
     * Below API 23 a notification is posted and null is returned, so callers must handle a null
     * fragment.
     */
    public static FingerLoginFragment newInstance(FingerprintManager.CryptoObject cryptoObject) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AsmUtils.showNotification(AsmUtils.NOTIF_ID_FINGERPRINT, "");
            return null;
        }
        FingerLoginFragment fragment = new FingerLoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Shows the error icon and message in warning color, then returns to the hint after 1800 ms;
     * removing the pending runnable first restarts the timer when messages arrive quickly.
     */
    private void showError(CharSequence error) {
        if (activity == null || activity.isFinishing() || fingerDialog == null) {
            return;
        }
        Log.d(TAG, "showError: " + error);
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusView.setText(error);
        statusView.setTextColor(warningColor);
        statusView.removeCallbacks(resetIconRunnable);
        statusView.postDelayed(resetIconRunnable, 1800);
    }
    public static void cancelFingerprint()
    {
        if (cancellationSignal != null && !cancellationSignal.isCanceled())
        {
            cancellationSignal.cancel();
            Log.d("FingerLoginFragment", "cancel() callled!");
        }
    }
    /**
     * From API 23 the theme-aware overload is used; older versions use the single-argument form.
     */
    private int getColorCompat(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(color, activity.getTheme());
        } else {
            return getResources().getColor(color);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a TokenLoginActivity or this cast throws; colors are resolved here so
        // they are ready before the dialog exists.
        activity = (TokenLoginActivity) getActivity();
        hintColor = getColorCompat(R.color.hint_color);
        successColor = getColorCompat(R.color.success_color);
        warningColor = getColorCompat(R.color.warning_color);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_finger_login, container, false);
        startFingerprintAuth();
        return view;

    }


    /**
     * Stops the scan and closes the dialog when the fragment leaves its activity, so no callback
     * outlives it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        if (fingerDialog != null && fingerDialog.isShowing()) {
            fingerDialog.dismiss();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

        @Override
        public void onAuthenticationError(final int errorCode, CharSequence errString) {
            Log.d(TAG, "onAuthenticationError: " + errString + ", (" + errorCode + ")");
            if (activity == null || activity.isFinishing() || fingerDialog == null) {
                return;
            }
            showError(errString);
            statusView.postDelayed(new Runnable() {
                 @Override
                public void run() {
                    if (fingerDialog != null) {
                        fingerDialog.dismiss();
                    }
                    if (errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                        activity.setResultAndFinish(RPCode.BIO_USER_CANCELED);
                    }else {
                        // system fingerprint error codes are reported offset by 20550
                        activity.setResultAndFinish(errorCode + RPCode.BIO_SYSTEM_ERROR_BASE);
                    }
                }
            }, 1800);
        }

        @Override
        public void onAuthenticationFailed() {
            Log.d(TAG, "onAuthenticationFailed");
            showError(activity.getString(R.string.gtasm_fingerprint_not_recognized));
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            Log.d(TAG, "onAuthenticationHelp: helpCode=" + helpCode + ", helpString=" + helpString);
            showError(helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            Log.d(TAG, "onAuthenticationSucceeded");
            // Drops any pending reset so the hint does not overwrite the success state.
            statusView.removeCallbacks(resetIconRunnable);
            iconView.setImageResource(R.drawable.ic_fingerprint_success);
            statusView.setTextColor(successColor);
            statusView.setText(R.string.gtasm_fingerprint_success);

            activity.setResultAndFinish(RPCode.SUCC);
            Log.d(TAG, "onAuthenticationSucceeded() End.");

        }
    }
}
