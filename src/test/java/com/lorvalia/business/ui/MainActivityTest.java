package com.lorvalia.business.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.lorvalia.business.model.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A hybrid registration handed over by MainService runs once, not again at each onResume. */
    @Test
    public void hybridRegistrationIntentIsHandledOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_HYBRID_DEVICE_REG, true)
                .putExtra(MainActivity.EXTRA_RECEIVED_MFA_PAYLOAD, "{}");   // no otp: "QR code incorrect" alert
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** Opened from the device approval notification: that channel is cleared once, not again at each onResume. */
    @Test
    public void approvalNotificationIntentIsHandledOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(Globals.EXTRA_TRIGGERED_NOTIFICATION_CHANNEL, Globals.NotificationChannels.DeviceAuthentication.mChannelId)
                .putExtra(Globals.EXTRA_AUTHENTICATION_RESULT, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Globals.showDeviceNotification(app, "unlock failed", "PC");   // a later result on that channel
        controller.pause().resume();
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
