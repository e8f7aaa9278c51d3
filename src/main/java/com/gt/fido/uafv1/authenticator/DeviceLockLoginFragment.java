/*
 * Runs inside TokenLoginActivity and shows the system confirm-device-credential screen as soon as
 * its view is created. It maps the result to an RPCode that the activity broadcasts through
 * setResultAndFinish. onCreate records the fragment in a static field so that cancelDeviceLock can
 * reach it. cancelDeviceLock marks cancelledByApp and sends TokenLoginActivity an intent carrying
 * EXTRA_CANCEL_DEVICE_LOCK. The flag turns a later RESULT_CANCELED into BIO_DEVLOCK_AUTH_FAIL
 * instead of a user cancel.
 */
package com.gt.fido.uafv1.authenticator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorvalia.uafv1.client.R;
import com.gt.fido.uafv1.asm.AsmUtils;
import com.gt.rpclientsdk.RPCode;

public class DeviceLockLoginFragment extends Fragment {

    private static DeviceLockLoginFragment instance;
    /**
     * Cast in onCreate, so this fragment must be hosted by TokenLoginActivity.
     */
    private TokenLoginActivity activity;
    // Set when the app cancels the device lock screen
    private boolean cancelledByApp = false;

    private final String TAG = DeviceLockLoginFragment.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showConfirmDeviceCredentialScreen() {
        // Checks the keyguard again and reports BIO_DEVLOCK_NO_KEYGUARD rather than opening a
        // screen that cannot verify anything. Request code 1500 must match the check in
        // onActivityResult.
        Log.d(TAG, "showConfirmDeviceCredentialScreen");

        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (!km.isKeyguardSecure()) {
            activity.setResultAndFinish(RPCode.BIO_DEVLOCK_NO_KEYGUARD);
            return;
        }

        Intent intent = km.createConfirmDeviceCredentialIntent(
                AsmUtils.getFingerDialogTitle(),
                AsmUtils.getFingerDialogContent());

        if (intent != null) {
            startActivityForResult(intent, 1500);
        }
    }

    public static void cancelDeviceLock() {
        if (instance != null) {
            // Sets the flag first so that the RESULT_CANCELED produced by the closing screen is
            // read as an app cancel.
            Log.w("DeviceLockLoginFragment", "cancel() called");
            instance.cancelledByApp = true;
            Intent intent = new Intent(instance.activity, TokenLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(TokenLoginActivity.EXTRA_CANCEL_DEVICE_LOCK, "CANCEL");
            instance.activity.startActivity(intent);
        }
    }

    public static DeviceLockLoginFragment newInstance() {
        return new DeviceLockLoginFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK maps to SUCC. RESULT_CANCELED maps to a user cancel, or to AUTH_FAIL when the
        // app cancelled. Any other code maps to AUTH_FAIL.
        if (requestCode == 1500) {
            Log.d(TAG, "DeviceLockLoginFragment.onActivityResult: resultCode = " + resultCode);

            switch (resultCode) {
                case Activity.RESULT_OK:
                    activity.setResultAndFinish(RPCode.SUCC);
                    break;

                case Activity.RESULT_CANCELED:
                    if (cancelledByApp) {
                        Log.d(TAG, "DeviceLockLoginFragment.onActivityResult: canceled by App");
                        activity.setResultAndFinish(RPCode.BIO_DEVLOCK_AUTH_FAIL);
                    } else
                        activity.setResultAndFinish(RPCode.BIO_DEVLOCK_USER_CANCELED);
                    break;

                default:
                    activity.setResultAndFinish(RPCode.BIO_DEVLOCK_AUTH_FAIL);
                    break;
            }

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.w(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // activity must be set here, before onCreateView calls showConfirmDeviceCredentialScreen.
        activity = (TokenLoginActivity) getActivity();
        instance = this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_finger_login, container, false);

        // The credential screen opens whenever the view is created, not from an explicit call.
        showConfirmDeviceCredentialScreen();

        return rootView;
    }
}
