/*
 * Drives the whole app through the Phone harness from a cold launch. It goes through the welcome
 * pages to the main screen, then checks the stored preferences, the running MainService, the
 * status rows, the settings switch and links, the hidden log-to-file gesture and the start after
 * boot. Each test that needs the main screen calls toMain first, and the later steps act on
 * whatever screen that leaves on top.
 */
package com.lorvalia.business;

import static org.junit.Assert.*;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lorvalia.business.ui.MainActivity;
import com.lorvalia.business.ui.WelcomeActivity;
import com.lorvalia.testhost.Phone;
import com.lorvalia.utility.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The app from its launcher, through the phone harness. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Phone phone = new Phone(null);

    /**
     * Launches, waits 1000 ms of simulated time, swipes twice past the welcome pages and taps
     * btnOK. It asserts which activity is on top before and after, so a wrong screen fails here
     * rather than in a later step.
     */
    private Phone toMain() {
        phone.launch().advance(1000);
        assertTrue(phone.top() instanceof WelcomeActivity);
        phone.swipe().swipe().tap("btnOK");
        assertTrue(phone.top() instanceof MainActivity);
        return phone;
    }

    @Test
    public void firstStartWalksThroughWelcomeToMain() {
        toMain();
        assertTrue(Preferences.isWelcomeShown(phone.app));
        assertNotNull(phone.service(MainService.class));
        assertTrue(phone.texts().contains("No paired computer yet. Scan the QR code shown on your computer."));
        assertFalse(phone.notifications().isEmpty());
    }

    @Test
    public void statusRowsFollowBluetoothAndNetwork() {
        toMain();
        // The baseline check shows that the text appears only because of the switch below.
        assertFalse(phone.texts().contains("Bluetooth is off"));
        assertTrue(phone.bluetooth(false).texts().contains("Bluetooth is off"));
        assertTrue(phone.network(false).texts().contains("No internet connection"));
        // Turning both back on must clear both messages.
        List<String> back = phone.bluetooth(true).network(true).texts();
        assertFalse(back.contains("Bluetooth is off"));
        assertFalse(back.contains("No internet connection"));
    }

    @Test
    public void settingsSwitchLinksAndGuide() {
        toMain().menu(1);
        // The label's parent is the row, and the switch is searched for inside that row.
        View row = (View) phone.find("Show the background service icon").getParent();
        // The value is compared with the previous one, so the test holds whatever the default is.
        boolean was = Preferences.isForegroundServiceEnabled(phone.app);
        findSwitch(row).performClick();
        phone.settle();
        assertEquals(!was, Preferences.isForegroundServiceEnabled(phone.app));
        assertTrue(shadowOf(phone.app).getBoundServiceConnections().isEmpty()); // its binding to MainService let go

        phone.tap("Help center");
        // The harness keeps intents sent outside the app in the outside list, and the newest one
        // is the link just opened.
        Intent link = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(phone.app.getString(R.string.uri_faq), link.getDataString());

        phone.tap("Starting guide");
        assertTrue(phone.top() instanceof WelcomeActivity);
    }

    @Test
    public void fiveVolumeUpPressesLogToFileAndTwoVersionTapsShareIt() {
        toMain().grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < 5; i++) phone.key(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(Logger.isOutputFileEnabled());
        assertEquals("LOG File: On", phone.toast());

        // Two taps on the version text "1.0" share the log file.
        phone.menu(1).tap("1.0").tap("1.0");
        Intent share = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void bootCompletedStartsMainService() {
        shadowOf(phone.app).clearStartedServices(); // what the app's own start asked for
        phone.boot();
        assertNotNull(phone.service(MainService.class));
    }

    /**
     * Depth-first search that returns the first CompoundButton in pre-order, or null when the
     * subtree has none.
     */
    private static CompoundButton findSwitch(View v) {
        if (v instanceof CompoundButton) return (CompoundButton) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CompoundButton c = findSwitch(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }
}
