package com.lorvalia.business.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lorvalia.business.MainService;
import com.lorvalia.business.model.Globals;

public class StartMainServiceAtBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("GTIDBusiness", "StartMainServiceAtBootReceiver");
        if ( Globals.isDebugMode() ) {
            // The toast appears only in debug mode.
            Toast.makeText(context, "BOOT_COMPLETE", Toast.LENGTH_SHORT).show();
        }
        // The service is started on every broadcast this receiver gets.
        // MainService.startService starts nothing while the app is not in the foreground, as at boot.
        ContextCompat.startForegroundService(context, new Intent(context, MainService.class));
    }
}
