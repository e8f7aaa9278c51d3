/*
 * Handles the result of a notification-driven approval: onCreate reads a channel id from the
 * launching intent, runs the matching handler, then finishes straight away. Each handler reads a
 * boolean result and starts MainActivity only when the result is true and Globals reports the app
 * is not in the foreground. It then rebroadcasts the result under a fixed action string so
 * registered receivers learn of it. The device-unlock path also cancels its notification before
 * acting on the result.
 */
package com.lorvalia.business.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorvalia.business.model.Globals;
import com.lorvalia.utility.log.Logger;

public class ApprovalResultActivity extends android.app.Activity {

    private final String logTag = ApprovalResultActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(logTag, "onCreate(). App in foreground? " + Globals.mIsInForeground);
        Intent intent = getIntent();

        // A missing extra reads as 0, and any value that matches neither channel id runs no
        // handler and goes straight to finish().
        final int channel = intent.getIntExtra("EXTRA_TRIGGERED_NOTIFICATION_CHANNEL", 0);
        if (channel == Globals.NotificationChannels.MfaAuthentication.mChannelId) {
            run2FA_ApprovalResult(intent);
        }
        else if (channel == Globals.NotificationChannels.DeviceAuthentication.mChannelId) {
            runDevUnlockApprovalResult(intent);
        }

        // Runs on every path, so this activity never stays on screen after routing.
        finish();
    }

    public void run2FA_ApprovalResult(Intent intent) {
        boolean result = intent.getBooleanExtra("EXTRA_2FA_APPROVAL_RESULT", false);
        Logger.d(logTag, "EXTRA_2FA_APPROVAL_RESULT = " + result);
        // A denial, or a missing extra that defaults to false, never launches MainActivity.
        if (result && !Globals.mIsInForeground) {
            Intent startMain = new Intent(this, MainActivity.class);
            startActivity(startMain);
        }

        // Sent for both true and false results, so receivers also learn of denials.
        Intent intentBroadcast = new Intent("com.lorvalia.business.intent.action.2FA_APPROVAL_RESULT");
        intentBroadcast.putExtra("EXTRA_2FA_APPROVAL_RESULT", result);
        sendBroadcast(intentBroadcast);
    }

    @Deprecated
    public void runDevUnlockApprovalResult(Intent intent) {
        boolean result = intent.getBooleanExtra("EXTRA_AUTHENTICATION_RESULT", false);
        Logger.d(logTag, "EXTRA_AUTHENTICATION_RESULT = " + result);

        // Cancelled before the result is checked, so the notification goes away whether the
        // request was approved or denied.
        Globals.cancelNotification(this, Globals.NotificationChannels.DeviceAuthentication);

        if (result && !Globals.mIsInForeground) {
            Intent startMain = new Intent(this, MainActivity.class);
            startActivity(startMain);
        }

        Intent intentBroadcast = new Intent("com.lorvalia.business.intent.action.DEVICE_APPROVAL_RESULT");
        intentBroadcast.putExtra("EXTRA_AUTHENTICATION_RESULT", result);
        sendBroadcast(intentBroadcast);
    }

}
