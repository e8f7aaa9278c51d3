/*
 * Starts a barcode scan with the ZXing IntentIntegrator as soon as it is created, using
 * ScanBarcodeActivity as the capture screen. It finishes when the result arrives and reports
 * through a static ISdkCallback. In register mode with an Mfa set, the scanned text goes to
 * mfaRegister; otherwise it is returned as it is. Callers set callback, mfa and accountName
 * through the static setters before starting it and pass the boolean extra "register". These
 * statics are shared by every instance.
 */
package com.talrelio.mfasdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * 負責顯示掃 QR Code
 */
public class BarcodeScanHelperActivity extends Activity {
    /**
     * Matches IntentIntegrator's default code, so parseActivityResult recognises the returning
     * scan.
     */
    private static int scanRequestCode = IntentIntegrator.REQUEST_CODE;
    private boolean registerMode = false;
    private static ISdkCallback callback;
    private static Mfa mfa;
    private static String accountName;

    public static ISdkCallback getCallback() {
        return callback;
    }

    public static void setCallback(ISdkCallback callback) {
        BarcodeScanHelperActivity.callback = callback;
    }

    public static void setMfa(Mfa mfa) {
        BarcodeScanHelperActivity.mfa = mfa;
    }

    public static void setAccountName(String accountName) {
        BarcodeScanHelperActivity.accountName = accountName;
    }

    public static void forwardScanResult(String stringExtra) {
        // Passes the text to ScanBarcodeActivity's static status text.
        ScanBarcodeActivity.setStatusText(stringExtra);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Finishing first removes the helper whatever the outcome, even when no callback is set.
        this.finish();

        if (callback == null) {
            return;
        }

        if (resultCode == RESULT_OK) {    // 成功
            // An OK result with another request code or a null intent produces no callback at all.
            if (requestCode == scanRequestCode && intent != null) {
                IntentResult scanIntentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                String result = scanIntentResult.getContents();

                if (registerMode && mfa != null) {
                    // mfaRegister receives the callback and reports registration through it
                    // instead of this method.
                    mfa.mfaRegister(result, accountName, callback);
                } else {
                    // 回傳掃描結果
                    callback.onResult(0, 0, result);
                }
            }
        } else {
            // Any result other than OK or cancel is reported as unacceptable content; cancel
            // becomes user cancel.
            int errorData = MfaResultCode.MFA_FAIL_UNACCEPTABLE_CONTENT;
            if (resultCode == RESULT_CANCELED) {
                errorData = MfaResultCode.MFA_FAIL_USER_CANCEL;
            }

            callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, errorData, null);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_helper);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras registerMode stays false, so the raw scan is returned.
            registerMode = bundle.getBoolean("register");
        }

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(ScanBarcodeActivity.class);
        // Launches the scan right away; its result comes back through onActivityResult above.
        integrator.initiateScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
