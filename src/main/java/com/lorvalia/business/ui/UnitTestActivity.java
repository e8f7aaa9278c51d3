/*
 * Provides a developer test screen that adds one full-width button per action to a container from
 * the XML layout. The actions are stopping or starting the main service, forcing a crash, and
 * starting or stopping BLE advertising. A static reference to the current activity serves as the
 * Context for these calls.
 */
package com.lorvalia.business.ui;

import android.app.Service;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvalia.bluetooth.GTBluetoothLE;
import com.lorvalia.business.MainService;
import com.lorvalia.business.R;

public class UnitTestActivity extends AppCompatActivity {
    /**
     * Set in onCreate and never cleared; the listeners pass it as their Context, so it must be set
     * before any button is clicked.
     */
    private static UnitTestActivity instance;

    private final String TAG = UnitTestActivity.class.getSimpleName();
    private LinearLayout actionContainer;

    /**
     * Throws from the click handler unconditionally, which crashes the app so crash reporting can
     * be exercised.
     */
    private class CrashClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Log.d(TAG, "========== TestCrashReport ==========");
            throw new RuntimeException("Test Crash for Firebase Crashlytics SDK");
        }
    }

    private class StopServiceClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Log.d(TAG, "========== TestStopService ==========");
            Service service = MainService.getService();
            // getService may return null when the service is not running, in which case the click
            // does nothing.
            if (service != null) service.stopSelf();
        }
    }

    private class StartServiceClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Log.d(TAG, "========== TestStartService ==========");
            MainService.startService(instance);
        }
    }

    private class StartAdvertisingClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Log.d(TAG, "========== TestStartAdvertizing ==========");
            MainService.startService(instance);
        }
    }

    private class StopAdvertisingClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Log.d(TAG, "========== TestStopAdvertizing ==========");
            // Asks the GTBluetoothLE instance obtained with this activity's context to stop BLE
            // advertising.
            GTBluetoothLE.getInstance(instance).stopBLEAdvertising();
        }
    }

    /**
     * Appends a full-width, wrap-height button to actionContainer in call order; actionContainer
     * must be looked up before the first call.
     */
    private Button addButton(String text, View.OnClickListener listener) {
        Button btn = new Button(this);
        btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        btn.setText(text);
        btn.setOnClickListener(listener);
        this.actionContainer.addView(btn);
        return btn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_test);

        // Stored before the buttons exist, so every listener sees a non-null instance.
        UnitTestActivity.instance = this;
        String title = getString(R.string.app_name);

        title = "testing tool";
        this.setTitle(title);

        LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayout1);
        TextView statusText = (TextView)findViewById(R.id.txt_status);
        this.actionContainer = (LinearLayout)findViewById(R.id.action_container);

        // Buttons appear top to bottom in this order.
        addButton("stop service", new StopServiceClickListener());
        addButton("start service", new StartServiceClickListener());
        addButton("make crash", new CrashClickListener());
        addButton("start advertizing", new UnitTestActivity.StartAdvertisingClickListener());
        addButton("stop advertizing", new StopAdvertisingClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
