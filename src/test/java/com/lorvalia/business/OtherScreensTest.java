/*
 * Drives screens that are opened by intent from outside the app, and the SDK's user verification
 * screens, through one shared Phone test harness. Each test starts a screen with start, which lets
 * the process settle first, then taps, switches network or keyguard, advances the clock, and
 * checks the screen's result, broadcasts, notifications or the next screen on top. The user helper
 * answers whatever prompt, credential request or transaction confirmation is showing at that
 * moment and records what it saw in the fields below it. The two verification tests call it over
 * and over while a flow runs, because each call handles only the current screen.
 */
package com.lorvalia.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.provider.Settings;

import com.gt.fido.uafv1.authenticator.TCDisplayActivity;
import com.gt.fido.uafv1.authenticator.TokenLoginActivity;
import com.gt.rpclientsdk.RPClient;
import com.lorvalia.business.ui.MainActivity;
import com.lorvalia.business.ui.TroubleShootingActivity;
import com.lorvalia.testhost.ComputerPeerStandIn;
import com.lorvalia.testhost.HostSetup;
import com.lorvalia.testhost.MfaServerStandIn;
import com.lorvalia.testhost.Phone;
import com.talrelio.mfasdk.MfaServerConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screens nothing in the app starts, started by intent with the extras they read; and
 * the SDK's user verification screens when a flow asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own Phone, and
     * its own prompt and confirmation lists further down.
     */
    private final Phone phone = new Phone(null);

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    /** The app's process is up (MainApplication, MainService), no screen yet; another app or the system starts the screen. */
    private Phone start(String cls, Object... kv) {
        // The key/value arguments alternate as in the calls below and become the intent's extras
        // through CloudJobsTest.extras; settle runs first so the process's startup work is done
        // before the screen opens.
        return phone.settle().start(cls, CloudJobsTest.extras(kv));
    }

    private static String payload(String... kv) {
        // Builds a JSON object text whose "expired" member lies 30 s after now, then adds one
        // string member for each key/value pair: payload("k", "v") gives
        // {"expired":<now+30000>,"k":"v"}.
        StringBuilder b = new StringBuilder("{\"expired\":" + (System.currentTimeMillis() + 30000));
        // Values are inserted without escaping, so callers pass JSON-escaped text; an odd number
        // of arguments throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) b.append(",\"").append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
        return b.append('}').toString();
    }

    @Test
    public void troubleShootingShowsTheIssuesUntilBothAreFixed() {
        // With ExtraIssueType 0 and a fresh phone, the screen is expected to list both missing
        // conditions at once.
        start("com.lorvalia.business.ui.TroubleShootingActivity", "ExtraIssueType", 0);
        List<String> texts = phone.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("No screen lock", "No internet connection")));
        // The settings control sends the user out of the app; the last intent recorded in
        // phone.outside must be the system settings action.
        phone.tap("btn_issue_unlock").tap(phone.app.getString(R.string.setting_title));
        assertEquals(Settings.ACTION_SETTINGS, phone.outside.get(phone.outside.size() - 1).getAction());
        // After the keyguard and network states change while the screen is showing, it must leave
        // the top on its own, without a tap.
        phone.keyguard(false, true).network(true);
        assertFalse(phone.top() instanceof TroubleShootingActivity);
    }

    @Test
    public void unlockApproveAnswersWithThePayload() {
        // The display name is a domain-qualified computer name, with a doubled backslash so the
        // JSON text holds one escaped backslash; the prompt must show only the part after the
        // backslash ("PC01").
        String p = payload("username", "alice", "display_name", "CORP\\\\PC01", "ip", "10.1.2.3");
        // Network is off before the screen starts, so the first Approve fails and the screen
        // stays.
        phone.network(false);
        start("com.lorvalia.business.ui.UnlockApproveActivity", "EXTRA_RECEIVED_MFA_PAYLOAD", p);
        assertTrue(phone.texts().toString(), phone.texts().containsAll(Arrays.asList("Unlock request from PC01", "10.1.2.3")));
        Activity screen = phone.top();
        phone.tap("Approve"); // no network: it says so and stays
        assertTrue(phone.texts().contains(phone.app.getString(R.string.alert_fail_connected_to_server)));
        assertSame(screen, phone.top());
        phone.network(true).tap("Approve");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result intent carries the same payload text back, unchanged.
        assertEquals(p, shadowOf(screen).getResultIntent().getStringExtra("EXTRA_RECEIVED_MFA_PAYLOAD"));

        // Second run with no tap: 31000 ms passes the 30000 ms expiry that payload set, so the
        // screen finishes itself and cancels.
        start("com.lorvalia.business.ui.UnlockApproveActivity", "EXTRA_RECEIVED_MFA_PAYLOAD", p);
        screen = phone.top();
        phone.advance(31000); // the request expires
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void cloudAuthenticationAnswersTheStateMachineOrItsCaller() {
        phone.network(true);
        String p = payload("username", "alice", "ip", "10.1.2.3");
        // With EXTRA_TRIGGERED_FROM_FSM true, Approve answers by broadcast rather than by an
        // activity result.
        start("com.lorvalia.business.ui.CloudAuthenticationActivity", "EXTRA_RECEIVED_MFA_PAYLOAD", p, "EXTRA_TRIGGERED_FROM_FSM", true);
        assertTrue(phone.texts().toString(), phone.texts().contains("alice is signing in"));
        phone.tap("Approve");
        // Robolectric records every broadcast sent; the answer is the last one.
        List<Intent> sent = shadowOf(phone.app).getBroadcastIntents();
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.lorvalia.business.intent.action.2FA_APPROVAL_RESULT", answer.getAction());
        assertTrue(answer.getBooleanExtra("EXTRA_2FA_APPROVAL_RESULT", false));

        // Without the flag, expiry yields RESULT_CANCELED to the caller and a timeout notification
        // instead of a broadcast.
        start("com.lorvalia.business.ui.CloudAuthenticationActivity", "EXTRA_RECEIVED_MFA_PAYLOAD", p);
        Activity screen = phone.top();
        phone.advance(31000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(phone.notifications().toString(), phone.notifications().toString().contains(phone.app.getString(R.string.notification_txt_cloud_verification_timeout)));
    }

    @Test
    public void sdkTestScreensRunTheirChecks() {
        start("com.gt.fido.uafv1.asm.UnitTestActivity");
        // Each test button is expected to print "[<button text>] PASS" when its check succeeds.
        phone.tap("gen_ECKeyPair");
        assertTrue(phone.texts().toString(), phone.texts().contains("[gen_ECKeyPair] PASS"));
        phone.tap("Test_ECDSA");
        assertTrue(phone.texts().toString(), phone.texts().contains("[Test_ECDSA] PASS"));
        phone.tap("vSE create object");
        assertTrue(phone.texts().toString(), phone.texts().contains("[vSE create object] PASS"));
        // Confirm Device Credential leaves the app for the system screen; answer(RESULT_OK)
        // returns from it, and the screen prints the outcome.
        phone.keyguard(false, true).tap("Confirm Device Credential").answer(Activity.RESULT_OK);
        assertTrue(phone.texts().toString(), phone.texts().contains("Device credential confirmed: true"));

        start("com.gt.fido.uafv1.client.TestActivity");
        // Started directly rather than from RPClient, the client test screen only shows how it
        // must be called.
        assertTrue(phone.texts().contains("Please exit and call from RPClient by startActivityForResult()"));

        start("com.lorvalia.business.ui.UnitTestActivity");
        // The service is fetched before the tap so the same instance can be checked for having
        // stopped itself.
        MainService service = (MainService) phone.service(MainService.class);
        phone.tap("stop service");
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The click runs on the test thread under Robolectric, so the crash button's exception
        // comes out of the tap call itself.
        try {
            phone.tap("make crash");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Test Crash for Firebase Crashlytics SDK", e.getMessage());
        }
    }

    /**
     * The prompt already answered, so repeated calls to user neither answer nor count the same
     * prompt twice.
     */
    private BiometricPrompt lastPrompt;
    /**
     * Title and description of each new prompt, in the order shown.
     */
    private final List<CharSequence> prompts = new ArrayList<>();
    /**
     * Every text on the transaction confirmation screen, collected just before it is confirmed.
     */
    private final List<String> confirmed = new ArrayList<>();

    /**
     * The phone's user, whenever the app asks: has no fingerprint enrolled, so the prompt falls
     * back to TokenLoginActivity, where the user enters the device credential; confirms any
     * transaction text shown.
     */
    private void user() {
        // Settling first lets any screen or prompt the flow started appear before it is inspected.
        phone.settle();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null && prompt != lastPrompt) {
            lastPrompt = prompt;
            prompts.add(prompt.getTitle() + ": " + prompt.getDescription());
            // Answering with BIOMETRIC_ERROR_NO_BIOMETRICS stands for a phone with no fingerprint
            // enrolled, which sends the flow on to the device credential.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "none enrolled");
            phone.settle();
        }
        Activity top = phone.top();
        // Only when TokenLoginActivity has started an activity for result; peeking leaves that
        // request in place for the assert and answer below.
        if (top instanceof TokenLoginActivity && shadowOf(top).peekNextStartedActivityForResult() != null) {
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, phone.outside.get(phone.outside.size() - 1).getAction());
            phone.answer(Activity.RESULT_OK);
        }
        if (phone.top() instanceof TCDisplayActivity) {
            // Texts are recorded before the confirm tap, because the screen closes afterwards.
            confirmed.addAll(phone.texts());
            phone.tap("btn_transaction_confirm");
        }
    }

    @Test
    public void pairingApprovalAsksForUserVerification() throws Exception {
        // Marking the welcome as shown makes launch go to MainActivity and skip the walkthrough.
        Preferences.setWelcomeShown(phone.app);
        phone.keyguard(false, true).launch();
        // Waits for at most 20 × 500 ms = 10 s of simulated time for startup to reach
        // MainActivity.
        for (int i = 0; i < 20 && !(phone.top() instanceof MainActivity); i++) phone.advance(500);
        ComputerPeerStandIn pc = new ComputerPeerStandIn(phone.app, "00:1A:7D:DA:71:13", "CONTOSO-PC", "alice",
                ComputerPeerStandIn.WINDOWS, this::user);
        pc.pairWindowsV3(); // premium user: the state machine asks the user before answering
        // Pairing must raise exactly one verification prompt, and its text must begin with the
        // SDK's fingerprint description.
        assertEquals(1, prompts.size());
        assertTrue(prompts.get(0).toString(), prompts.get(0).toString().startsWith(phone.app.getString(R.string.gtasm_fingerprint_description)));
        assertNotNull(pc.phonePublicKey);
    }

    /** Behind the licence: an authentication carrying a transaction, through RPClient as Mfa calls it. */
    @Test
    public void transactionTextIsConfirmedBeforeSigning() throws Exception {
        MfaServerStandIn server = HostSetup.server();
        try {
            phone.keyguard(false, true).settle();
            RPClient rp = new RPClient(phone.app);
            // result[0] takes the registration callback's code and result[1] the authentication's;
            // a code of 0 counts as success here.
            MfaServerConnector c = new MfaServerConnector(phone.app).setTimeoutMillis2(0);
            c.setServerUrl("http://127.0.0.1:8181");
            c.setRegistrationInfo(server.newRegistration("alice"), "", "fcm-token");
            rp.setServerConnector(c);
            Object[] result = new Object[2];
            rp.register("alice", (code, data) -> result[0] = code);
            String providerId = server.push("alice");
            // At most 500 rounds of 20 ms of real time (about 10 s), because the SDK runs on its
            // own threads; each round lets user answer whatever screen is up.
            for (int i = 0; i < 500 && result[1] == null; i++, Thread.sleep(20)) {
                user();
                if (result[0] != null) { // registered: a web sign-in asks the phone to confirm a text
                    assertEquals(0, result[0]);
                    // Clearing the code makes the authentication below start only once, in the
                    // round right after registration completes.
                    result[0] = null;
                    c.setProviderId(providerId);
                    rp.authenticate("alice", "Sign in to CONTOSO-PC?", (code, data) -> result[1] = code);
                }
            }
            assertEquals(0, result[1]);
            assertTrue(confirmed.contains("Sign in to CONTOSO-PC?"));
            assertEquals("accepted", server.pushState(providerId));
        } finally {
            // Stops the server even when an assertion failed, so later tests do not meet a
            // leftover server.
            server.stop();
        }
    }
}
