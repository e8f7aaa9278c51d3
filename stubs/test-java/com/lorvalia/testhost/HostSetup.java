/*
 * Test host set-up (stand-in for the outside world): gives the phone a network and Bluetooth, as a
 * device has, and runs the MFA/UAF server stand-in on loopback at the port the app's settings name.
 */
package com.lorvalia.testhost;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

public class HostSetup {
    public static final int SERVER_PORT = 8181;

    public static void radios(Context app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the server stand-in; the caller stops it when done. */
    public static MfaServerStandIn server() {
        MfaServerStandIn server = new MfaServerStandIn();
        try {
            server.start(SERVER_PORT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return server;
    }
}
