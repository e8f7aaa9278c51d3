/*
 * Shows a full-screen barcode scanning screen built on the ZXing embedded library's
 * DecoratedBarcodeView and CaptureManager. onCreate shows the shared status text, lets the
 * CaptureManager configure itself from the launching intent and starts decoding. Later lifecycle,
 * permission and key events go on to the manager or the view. A cancel button closes the screen
 * and reports a client error through the callback held by BarcodeScanHelperActivity.
 */
package com.talrelio.mfasdk;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ScanBarcodeActivity extends AppCompatActivity implements View.OnClickListener {

    private DecoratedBarcodeView barcodeView;
    private CaptureManager captureManager;

    /**
     * Static, so one value serves every instance and stays in place for later launches until it is
     * set again; null selects the default string resource.
     */
    private static String statusText;

    public static void setStatusText(String statusText) {
        ScanBarcodeActivity.statusText = statusText;
    }

    @Override
    public void onClick(View v) {
        // Cancel finishes the screen, then reports MFA_CLIENT_ERROR with 10003 as the second
        // argument and no data. The callback is skipped when none is registered.
        if (v.getId() == R.id.btn_cancel_scan) {
            finish();
            ISdkCallback callback = BarcodeScanHelperActivity.getCallback();
            if (null != callback) {
                callback.onResult(MfaResultCode.MFA_CLIENT_ERROR, MfaResultCode.MFA_OTHER_ERROR, null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scanbarcode);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        if (statusText == null) {
            barcodeView.setStatusText(getString(R.string.scan_qr_activity_default_text));
        } else {
            barcodeView.setStatusText(statusText);
        }
        // The manager reads its scan settings from the intent and saved state before decode()
        // starts scanning; the lifecycle overrides below forward to it.
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first, and the default handling runs only when the view
        // does not consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results go only to the capture manager; the superclass method is not called.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        onBackPressed();
        return true;
    }
}
