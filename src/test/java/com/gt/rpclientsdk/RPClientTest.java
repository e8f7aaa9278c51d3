/*
 * Drives RPClient's register, authenticate, deregister and biometric prompt against an
 * MfaServerStandIn started for each test, with an MfaServerConnector installed by connector.
 * Results come back through callbacks, which await polls while it idles the main looper and
 * approves biometric prompts. The register-sign-in test follows one account through registration,
 * an accepted push, a rejected push, the history read back from the server, and finally
 * deregistration.
 */
package com.gt.rpclientsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.gt.fido.uafv1.client.RegisteredInfo;
import com.lorvalia.business.model.MfaDefines;
import com.lorvalia.testhost.MfaServerStandIn;
import com.talrelio.mfasdk.MfaResultCode;
import com.talrelio.mfasdk.MfaServerConnector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Jobs behind Mfa's licence gate, run as Mfa runs them: RPClient with an MfaServerConnector, the UAF
 * client/ASM/authenticator below it, and the MFA server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RPClientTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MfaServerStandIn server = new MfaServerStandIn();
    private String url;
    private RPClient rpClient;

    @Before
    public void setUp() throws Exception {
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        PackageInfo pkg = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        pkg.signatures = new Signature[] {new Signature(CertificateFactory.getInstance("X.509") // the app is signed
                .generateCertificate(ctx.getAssets().open("0019#1005.crt")).getEncoded())}; // (any certificate)
        // The returned url is the address every connector is pointed at.
        url = server.start(0);
        rpClient = new RPClient(ctx);
    }

    @After
    public void tearDown() {
        // The server is stopped after each test, since each setUp starts a new one.
        server.stop();
    }

    private MfaServerConnector connector() {
        // Each call builds a new connector, points it at the server and installs it in rpClient,
        // replacing any earlier connector.
        MfaServerConnector c = new MfaServerConnector(ctx).setTimeoutMillis2(0);
        c.setServerUrl(url);
        rpClient.setServerConnector(c);
        return c;
    }

    /** Waits for the callback; the user passes every biometric prompt shown meanwhile. */
    private static Object[] await(Object[] box) throws InterruptedException {
        return await(box, true);
    }

    private static Object[] await(Object[] box, boolean approve) throws InterruptedException {
        // Polls up to 600 times with 50 ms sleeps, about 30 s, until the callback has stored a
        // code in box[0]. If time runs out, box comes back unchanged and the caller's assertion
        // fails on null.
        for (int i = 0; i < 600 && box[0] == null; i++) {
            // With approve set, whatever prompt is showing gets passed; the cancellation test
            // passes false so its prompt stays up.
            if (approve && ShadowBiometricPrompt.getCurrentPrompt() != null)
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return box;
    }

    private static RPClientCallback into(final Object[] box) {
        // The data is stored before the code, so by the time await sees box[0] set, box[1] is
        // already filled.
        return (code, data) -> { box[1] = data; box[0] = code; };
    }

    @Test
    public void registerSignInAndDeregister() throws Exception {
        MfaServerConnector c = connector();
        // The registration info is the value that newRegistration issued for alice; the last test
        // shows that a value the server never issued is refused.
        c.setRegistrationInfo(server.newRegistration("alice"), "", "fcm-token");
        Object[] reg = new Object[2];
        rpClient.register("alice", into(reg));
        await(reg);
        assertEquals(RPCode.SUCC, reg[0]);
        RegisteredInfo info = rpClient.readRegisteredInfo("alice");
        // The key ID reported to the callback is the same one saved for the account.
        assertEquals(((FidoReturn) reg[1]).keyId, info.getKeyID());
        assertEquals(MfaServerStandIn.AAID, info.getAaid());

        // a web sign-in: the phone fetches the push, acknowledges it and approves it
        String providerId = server.push("alice");
        StringBuilder push = new StringBuilder();
        JSONObject account = new JSONObject().put("username", "alice").put("url", url);
        // processBatch takes the account list, writes the pending push into push as JSON, and
        // returns HTTP status 200.
        assertEquals(200, c.processBatch(new ArrayList<>(Collections.singletonList(account)), push));
        assertEquals(providerId, new JSONObject(push.toString()).getString("providerId"));
        assertEquals(200, c.verifyOperation(url, providerId));
        // The provider id of this push is set on the connector before authenticate, and the server
        // then marks that push accepted.
        c.setProviderId(providerId);
        Object[] auth = new Object[2];
        rpClient.authenticate("alice", null, into(auth));
        assertEquals(RPCode.SUCC, await(auth)[0]);
        assertEquals("accepted", server.pushState(providerId));

        // a second sign-in, rejected on the phone
        c.setProviderId(server.push("alice"));
        // A new push is answered with the flag false, which the history below records as deny.
        assertEquals(200, c.sendRequestWithFlag("alice", false, new StringBuilder()));

        StringBuilder history = new StringBuilder();
        assertEquals(200, c.processRequestWithResponse("alice", url, history));
        JSONObject h = new JSONObject(history.toString());
        assertEquals(MfaDefines.SERVER_RESPONSE_STATUS_SUCCESS, h.getInt("statusCode"));
        // History lists the newest entry first: the denied second push, then the accepted first
        // one.
        assertEquals("deny", h.getJSONArray("history").getJSONObject(0).getString("status"));
        assertEquals("accept", h.getJSONArray("history").getJSONObject(1).getString("status"));

        Object[] dereg = new Object[2];
        rpClient.deregister(info, into(dereg));
        assertEquals(RPCode.SUCC, await(dereg)[0]);
        // After deregistration nothing is stored locally for the account.
        assertNull(rpClient.readRegisteredInfo("alice"));
        Object[] again = new Object[2];
        rpClient.authenticate("alice", null, into(again)); // the server no longer knows the account
        // The failure code comes from the server, not from the local registration.
        assertEquals(MfaResultCode.MFA_FAIL_NO_ACCOUNT, await(again)[0]);
    }

    @Test
    public void bioPromptPassesOrIsCancelled() throws Exception {
        Object[] ok = new Object[2];
        rpClient.startBioPrompt(ctx, into(ok));
        // await passes the first prompt.
        assertEquals(RPCode.SUCC, await(ok)[0]);

        // The shown prompt is remembered so the loop below can wait, for about 5 s at most, until
        // the second start replaces it.
        Object shown = ShadowBiometricPrompt.getCurrentPrompt();
        Object[] cancelled = new Object[2];
        rpClient.startBioPrompt(ctx, into(cancelled));
        for (int i = 0; i < 100 && ShadowBiometricPrompt.getCurrentPrompt() == shown; i++) Thread.sleep(50);
        RPClient.cancelBioPrompt(); // as Mfa.mfaCancelBioPrompt does
        // approve is false so await does not pass the new prompt; cancelBioPrompt ends it, and the
        // callback receives the app-cancel code.
        assertEquals(RPCode.BIO_SYS_APP_CANCEL, await(cancelled, false)[0]);
    }

    @Test
    public void serverRefusalsReachTheCallbackAsMfaCodes() throws Exception {
        connector().setRegistrationInfo("not-an-issued-otp", "", "fcm-token");
        Object[] reg = new Object[2];
        rpClient.register("bob", into(reg));
        // The server refuses the unissued registration value, the refusal is mapped to
        // MFA_FAIL_UNAUTHORIZED, and nothing is stored for bob.
        assertEquals(MfaResultCode.MFA_FAIL_UNAUTHORIZED, await(reg)[0]);
        assertNull(rpClient.readRegisteredInfo("bob"));

        StringBuilder history = new StringBuilder();
        // The HTTP request itself succeeds with 200, and the missing account is reported in the
        // statusCode of the body.
        assertEquals(200, connector().processRequestWithResponse("bob", url, history));
        assertEquals(MfaDefines.SERVER_RESPONSE_STATUS_NO_ACCOUNT, new JSONObject(history.toString()).getInt("statusCode"));
    }
}
