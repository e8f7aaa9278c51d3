/*
 * Test host set-up (stand-in for the outside world): runs the MFA/UAF server stand-in on loopback
 * at the port the app's settings name.
 */
package com.lorvalia.testhost;

public class HostSetup {
    public static final int SERVER_PORT = 8181;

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
