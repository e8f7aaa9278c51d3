/*
 * Base activity that keeps two public flags, network and BLE status, in step with the shared
 * observable in Globals. onCreate builds an observer and registers it, and onDestroy unregisters
 * the same instance. Each notification hands the observable to updateStatus, which copies both
 * statuses. It also tints the status bar and lets LogEnable claim key presses first.
 */
package com.lorvalia.business.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.lorvalia.business.model.Globals;
import com.lorvalia.business.model.NetworkBleStatusObservable;
import com.lorvalia.utility.log.LogEnable;

import java.util.Observable;
import java.util.Observer;

public class BaseActivity extends AppCompatActivity {
    public static final String EXTRA_FORCE_BACK_TO_MAIN = "EXTRA_FORCE_BACK_TO_MAIN";

    private Observer statusObserver = null;

    /**
     * Initialised from the observable when the object is built, before onCreate.
     * initStatusObserver later overwrites this value with Globals.isNetworkOn.
     */
    public boolean isNetworkOn = Globals.statusObservable.getNetworkStatus();
    public boolean isBlekOn = Globals.statusObservable.getBleStatus();

    private void initStatusObserver() {
        // Window.setStatusBarColor exists only from API 21 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Theme.actionBarBgColor);
        }

        // Must be built before addObserver runs in onCreate, because java.util.Observable rejects
        // a null observer.
        statusObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                updateStatus(o, arg);
            }
        };

        isNetworkOn = Globals.isNetworkOn(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initStatusObserver();
        Globals.statusObservable.addObserver(statusObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the same instance stops the shared observable from holding onto a destroyed
        // activity.
        Globals.statusObservable.deleteObserver(statusObserver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true here marks the key as consumed, so default handling is skipped.
        if (LogEnable.onKeyDown(keyCode, this)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void updateStatus(Observable o, Object arg) {
        // The cast assumes only a NetworkBleStatusObservable notifies this observer. Subclasses
        // that override this method should call it so both flags stay current.
        NetworkBleStatusObservable s = (NetworkBleStatusObservable) o;
        isNetworkOn = s.getNetworkStatus();
        isBlekOn = s.getBleStatus();
    }
}
