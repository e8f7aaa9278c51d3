/*
 * Runs Mfa and MfaServerConnector against MfaServerStandIn, which is started before each test and
 * stopped after it; url holds the address its start returns. One test sets the app's licence, and
 * then a malformed one, and checks the fixed codes that the gated Mfa calls return. The other
 * sends echo, ignore and cancel requests and checks how each changes a push's or a registration's
 * state on the server.
 */
package com.talrelio.mfasdk;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.gt.license.CheckLicense;
import com.gt.rpclientsdk.RPClientUtil;
import com.lorvalia.business.model.Globals;
import com.lorvalia.testhost.MfaServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The licence gate of Mfa, and the push / cancel calls of MfaServerConnector against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MfaTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MfaServerStandIn server = new MfaServerStandIn();
    /**
     * Set in setUp from the server's start call and put into every payload, so requests reach this
     * test's server.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        url = server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void placeholderLicenceAndMalformedCodeAreRefused() throws Exception {
        Mfa mfa = new Mfa(ctx);
        assertEquals(10919, mfa.mfaSetLicenseCode(Globals.getFidoLicense())); // as MainApplication sets it
        final int[] result = new int[2];
        // The callback stores the error code and data code; they are read right after each call,
        // so the refused calls answer before returning.
        ISdkCallback cb = (errorCode, dataCode, data) -> { result[0] = errorCode; result[1] = dataCode; };
        String payload = new JSONObject().put("username", "alice").put("url", url)
                .put("otp", server.newRegistration("alice")).toString();
        mfa.mfaRegister(payload, "fcm-token", cb);
        assertArrayEquals(new int[] {10001, 10919}, result);
        mfa.mfaAuthenticate(payload, cb);
        assertArrayEquals(new int[] {10001, 10919}, result);
        // The refused licence also blocks account listing (null) and command parsing (UNKNOWN).
        assertNull(mfa.mfaGetRegisteredAccounts());
        assertEquals(MfaCommand.UNKNOWN, mfa.mfaGetCommand(payload));

        char[] malformed = new char[249]; // right length, but no valid signature
        Arrays.fill(malformed, 'A');
        // The malformed code is stored as the licence first, so the format check below has it to
        // read.
        RPClientUtil.setLicenseInit(ctx, null, new String(malformed));
        assertEquals(20702, CheckLicense.validateLicenseFormat(ctx));
        // Setting the malformed code directly gives the same 10919 as the app's licence.
        assertEquals(10919, mfa.mfaSetLicenseCode(new String(malformed)));
    }

    @Test
    public void echoIgnoreAndCancelReachTheServer() throws Exception {
        Mfa mfa = new Mfa(ctx);
        String providerId = server.push("alice");
        String payload = new JSONObject().put("username", "alice").put("url", url).put("providerId", providerId).toString();
        // Echo moves the push to "received", and ignore then moves it to "ignored"; each call
        // returns 0 on success.
        assertEquals(0, mfa.mfaEchoAuthentication(payload));
        assertEquals("received", server.pushState(providerId));
        assertEquals(0, mfa.mfaIgnoreAuthentication(payload));
        assertEquals("ignored", server.pushState(providerId));
        // Ignoring an already answered push, or echoing an unknown provider id, gives
        // MFA_SERVER_ERROR.
        assertEquals(MfaResultCode.MFA_SERVER_ERROR, mfa.mfaIgnoreAuthentication(payload)); // already answered
        assertEquals(MfaResultCode.MFA_SERVER_ERROR, mfa.mfaEchoAuthentication(new JSONObject(payload).put("providerId", "unknown").toString()));

        // cancel a sign-in, as Mfa's AuthTask does (user not registered on this phone: nouser)
        MfaServerConnector connector = new MfaServerConnector(ctx).setTimeoutMillis2(0);
        connector.setServerUrl(url);
        String other = server.push("alice");
        connector.setProviderId(other);
        // With the flag true, the request denies the push; the HTTP status is returned and the
        // reply text goes into the builder.
        assertEquals(200, connector.sendRequestWithFlag("alice", true, new StringBuilder()));
        assertEquals("denied", server.pushState(other));

        // cancel a registration, as Mfa's CancelRegistrationTask does: the otp is spent
        String otp = server.newRegistration("bob");
        assertEquals(200, connector.sendRequest(otp, new StringBuilder()));
        // The first cancel spends the otp, so a second one gets 404.
        assertEquals(404, connector.sendRequest(otp, new StringBuilder())); // Mfa reports (10001, 404)
        StringBuilder reply = new StringBuilder();
        connector.setRegistrationInfo(otp, null, "fcm-token");
        // Registering with the spent otp still returns HTTP 200; the refusal shows only as
        // statusCode 1401 in the reply body.
        assertEquals(200, connector.regreq("bob", reply));
        assertEquals(1401, new JSONObject(reply.toString()).getInt("statusCode"));
    }
}
