/*
 * Holds MFA SDK callbacks that report authentication, registration and cancel-authentication
 * results to MainActivity through a weak reference; each returns early once the activity is gone.
 * Failures become short toasts, and each callback that gets past that check hides the busy
 * indicator. A failed authentication that has a transaction id also requests cancellation, and
 * that result comes back through cancelAuthentication.
 */
package com.lorvalia.business.sdkcallback;

import static com.talrelio.mfasdk.MfaResultCode.getErrorLabel;

import android.widget.Toast;

import com.lorvalia.business.R;
import com.lorvalia.business.ui.MainActivity;
import com.lorvalia.utility.log.Logger;
import com.talrelio.mfasdk.ISdkCallback;
import com.talrelio.mfasdk.MfaResultCode;

import java.lang.ref.WeakReference;

public class MfaCallbacks {
    private static final String TAG = "MfaCallbacks";

    public MfaCallbacks(MainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    private WeakReference<MainActivity> activityRef;
    /**
     * Created per transaction. On any non-zero resultCode it cancels the transaction when the id
     * is known, then toasts: MFA_CLIENT_ERROR shows the cloud-verification-denied text and any
     * other code shows auth failed.
     */
    public class Authentication implements ISdkCallback {
        private String transactionId;

        public Authentication(String transactionId) {
            this.transactionId = transactionId;
        }
        @Override
        public void onResult(int resultCode,
                             int protocolResultCode,
                             Object object) {
            Logger.d(TAG, "authentication onResult > resultCode: " + resultCode +
                    ", ErrorLabel: " + getErrorLabel(protocolResultCode));

            final MainActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            if (resultCode != 0) {
                if (transactionId != null) {
                    Logger.i(TAG, "authentication > mfaCancelAuthentication");
                    activity.cancelAuth(transactionId,cancelAuthentication);
                }
                final int titleId =
                        (resultCode == MfaResultCode.MFA_CLIENT_ERROR) ?
                                R.string.notification_txt_cloud_verification_denied
                                : R.string.auth_failed;

                Toast.makeText(activity,
                        titleId,
                        Toast.LENGTH_SHORT)
                        .show();
            }
            activity.showBusyIndicator(false);
        }
    };
    /**
     * Success refreshes the account list. A failure toasts unless resultCode is MFA_CLIENT_ERROR
     * and protocolResultCode is MFA_FAIL_USER_CANCEL, so only a user-cancelled client error stays
     * silent; MFA_CLIENT_ERROR with any other protocol code still toasts.
     */
    public final ISdkCallback registration = new ISdkCallback() {
        @Override
        public void onResult(int resultCode, int protocolResultCode, Object object) {
            Logger.d(TAG, "registration onResult > resultCode: " + resultCode +
                    ", protocolResultCode: " + getErrorLabel(protocolResultCode));

            final MainActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            if (resultCode == 0) {
                activity.refreshMfaAccountList();
            } else if (resultCode != MfaResultCode.MFA_CLIENT_ERROR ||
                    protocolResultCode != MfaResultCode.MFA_FAIL_USER_CANCEL) {
                Toast.makeText(activity,
                        R.string.title_registration_failed,
                        Toast.LENGTH_SHORT)
                        .show();
            }
            activity.showBusyIndicator(false);
        }
    };

    /**
     * Receives the outcome of cancelAuth; a non-zero result toasts auth failed, and the busy
     * indicator is hidden either way.
     */
    public final ISdkCallback cancelAuthentication = new ISdkCallback() {
        @Override
        public void onResult(int resultCode,
                             int protocolResultCode,
                             Object object) {
            final MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            Logger.d(TAG, "MfaCancelAuthenticationCallback > resultCode: " + resultCode +
                    ", protocolResultCode: " + MfaResultCode.getErrorLabel(protocolResultCode));

            if (resultCode != 0) {
                Toast.makeText(activity,
                        R.string.auth_failed,
                        Toast.LENGTH_SHORT).show();
            }

            activity.showBusyIndicator(false);
        }
    };

}
