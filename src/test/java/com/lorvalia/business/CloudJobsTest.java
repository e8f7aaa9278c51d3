package com.lorvalia.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvalia.business.db.dao.Fido2ServiceListDao;
import com.lorvalia.business.db.entity.Fido2ServiceListEntity;
import com.lorvalia.business.model.CloudAccount;
import com.lorvalia.business.ui.ApprovalResultActivity;
import com.lorvalia.business.ui.CloudAccountDetailFragment;
import com.lorvalia.business.ui.MainActivity;
import com.lorvalia.testhost.ComputerPeerStandIn;
import com.lorvalia.testhost.HostSetup;
import com.lorvalia.testhost.MfaServerStandIn;
import com.lorvalia.testhost.Phone;
import com.talrelio.mfasdk.ISdkCallback;
import com.talrelio.mfasdk.ScanBarcodeActivity;

import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.model.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * The cloud jobs from the app's start through the phone harness, with the MFA server stand-in.
 * Globals.getFidoLicense() is a placeholder: Mfa refuses register, authenticate, history, deregister
 * and the account list with 10919, so each cloud job runs as far as the licence lets it and shows
 * what the app shows then (the part behind the gate: RPClientTest).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private static final String URL = "http://127.0.0.1:8181";
    private MfaServerStandIn server;
    private final Phone phone = new Phone(null);

    @Before
    public void setUp() throws Exception {
        server = HostSetup.server();
        Preferences.setWelcomeShown(phone.app);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** A phone with a screen lock and an FCM token, on the main screen. */
    private Phone main() {
        phone.keyguard(false, true).launch().fcmToken("fcm-token-1");
        for (int i = 0; i < 20 && !(phone.top() instanceof MainActivity); i++) phone.advance(500);
        return phone;
    }

    /** The Mfa SDK's own account store, where a registration leaves the account (package-private in the SDK). */
    private Object store(String method, Object... args) throws Exception {
        Class<?> cls = Class.forName("com.talrelio.mfasdk.MfaAccountDatabase");
        Constructor<?> c = cls.getDeclaredConstructor(android.content.Context.class);
        c.setAccessible(true);
        for (Method m : cls.getDeclaredMethods())
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(c.newInstance(phone.app), args);
            }
        throw new NoSuchMethodException(method);
    }

    private JSONObject qr(String user, String otp) throws Exception {
        return new JSONObject().put("protocol", "gtfido_v1").put("username", user).put("url", URL).put("otp", otp)
                .put("expired", System.currentTimeMillis() + 60000);
    }

    private String str(int id) {
        return phone.app.getString(id);
    }

    static java.util.Map<String, Object> extras(Object... kv) {
        java.util.Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A CTAP command as the computer posts it to the relay: code byte | CBOR map, base64url. */
    private static String cmd(int code, Map m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        new CborEncoder(out).encode(m);
        return Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void scanQrForATwoFactorAccount() throws Exception {
        phone.keyguard(false, false).launch();
        for (int i = 0; i < 20 && !(phone.top() instanceof MainActivity); i++) phone.advance(500);
        phone.network(false).tap("main_button_scan_qr");
        assertTrue(phone.texts().contains(str(R.string.issue_no_internet_content)));
        phone.tap("Cancel").network(true).grant(Manifest.permission.CAMERA).tap("main_button_scan_qr");
        assertEquals(str(R.string.toast_get_fcm_token_failure), phone.toast());
        phone.fcmToken("fcm-token-1").tap("main_button_scan_qr");
        assertTrue(phone.texts().contains(str(R.string.issue_screen_lock_content)));

        phone.tap("Cancel").keyguard(false, true).tap("main_button_scan_qr");
        assertTrue(phone.top() instanceof ScanBarcodeActivity);
        phone.scanQr(qr("alice", server.newRegistration("alice")).toString());
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(str(R.string.title_registration_failed), phone.toast()); // mfaRegister: 10919
        assertNull(store("getAccount", "alice", URL));
    }

    @Test
    public void scanQrForAComputer() throws Exception {
        byte[] computerId = new byte[16], hardwareId = new byte[8];
        String otp = server.newRegistration("bob");
        server.offerHybrid("/gtid/" + otp, // the computer's GetDeviceInfo and Final V3 commands
                cmd(0x81, ComputerPeerStandIn.map(1, 1, 2, 1, 3, "10.0".getBytes(), 4, new byte[4], 5, computerId, 6, "CONTOSO-PC", 7, "bob")),
                cmd(0x93, ComputerPeerStandIn.map(1, "Contoso", 2, "Laptop 7", 3, hardwareId, 4, 1, 5, computerId, 6, "CONTOSO-PC", 7, "bob", 8, "bob")));
        main().grant(Manifest.permission.CAMERA).tap("main_button_scan_qr");
        phone.scanQr(qr("bob", otp).put("gtid_res", "/gtid/").toString());
        for (int i = 0; i < 50 && !phone.texts().contains(str(R.string.auth_failed)); i++) phone.advance(100);
        // fetched and answered the commands, then Mfa.mfaRegisterWithExtraInfo refused: 10919
        assertTrue(phone.texts().toString(), phone.texts().contains(str(R.string.alert_try_again)));
        assertEquals("Error: 10919", phone.toast());
        phone.tap(str(R.string.button_try_again));
        assertTrue(phone.top() instanceof ScanBarcodeActivity);
    }

    @Test
    public void pushesStopAtTheLicence() throws Exception {
        store("saveAccount", "alice", URL, "Stand-in Web App", "Stand-in", "", 1);
        main();
        String providerId = server.push("alice");
        phone.push(Collections.singletonMap("data", server.pushMessage(providerId)));
        assertEquals("received", server.pushState(providerId)); // echoed to the server
        // the push is for a registered account, but the account list is refused (10919): no request
        assertFalse(phone.notifications().toString().contains(str(R.string.notification_txt_cloud_verification_request)));
        assertNotEquals(str(R.string.alert_notification_action), phone.toast());

        JSONObject remove = qr("alice", "").put("event", "e_1002");
        phone.push(Collections.singletonMap("data", remove.toString()));
        phone.push(Collections.singletonMap("data", remove.put("event", "e_1003").put("providerId", providerId).toString()));
        assertNotNull(store("getAccount", "alice", URL)); // REMOVE stops at the same gate
        assertEquals("received", server.pushState(providerId));
    }

    /** The app's last answer to the state machine from a notification. */
    private Boolean lastApproval() {
        Boolean answer = null;
        for (Intent i : shadowOf(phone.app).getBroadcastIntents())
            if ("com.lorvalia.business.intent.action.2FA_APPROVAL_RESULT".equals(i.getAction()))
                answer = i.getBooleanExtra("EXTRA_2FA_APPROVAL_RESULT", false);
        return answer;
    }

    @Test
    public void answersFromTheNotification() throws Exception {
        phone.settle(); // the app runs in the background: no screen
        phone.start(ApprovalResultActivity.class.getName(), extras("EXTRA_TRIGGERED_NOTIFICATION_CHANNEL", 123456, "EXTRA_2FA_APPROVAL_RESULT", true));
        assertTrue(phone.top() instanceof MainActivity); // Approve brings the app forward
        assertEquals(true, lastApproval());
        phone.start(ApprovalResultActivity.class.getName(), extras("EXTRA_TRIGGERED_NOTIFICATION_CHANNEL", 123456, "EXTRA_2FA_APPROVAL_RESULT", false));
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(false, lastApproval());
    }

    @Test
    public void cloudAccountDetailAndDelete() throws Exception {
        store("saveAccount", "alice", URL, "Stand-in Web App", "Stand-in", "", 1);
        main();
        assertFalse(phone.texts().toString(), phone.texts().contains("alice")); // the list is mfaGetRegisteredAccounts: refused
        MainActivity activity = (MainActivity) phone.top();
        CloudAccount account = new CloudAccount((JSONObject) store("getAccount", "alice", URL)); // as a row holds it
        activity.showCloudAccountDetailFragment(account); // what a tap on the row does
        phone.advance(500);
        assertTrue(phone.texts().toString(), phone.texts().containsAll(java.util.Arrays.asList("alice", "Stand-in Web App", str(R.string.no_record))));
        phone.menu(2).tap(str(R.string.btn_delete));
        assertFalse(phone.texts().contains("Stand-in Web App"));
        assertNotNull(store("getAccount", "alice", URL)); // mfaDeregister refused: the account stays

        phone.network(false);
        activity.showCloudAccountDetailFragment(account);
        phone.advance(500);
        assertTrue(phone.texts().contains(str(R.string.detail_cannot_get_hisotry)));
        phone.menu(2).tap(str(R.string.btn_delete));
        assertNull(store("getAccount", "alice", URL)); // offline, mfaDeregister removes it here only
    }

    /** The server's sign-in history as Mfa hands it over: n sign-ins, the newest (site n) first. */
    private static String history(int n) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = n; i > 0; i--)
            list.put(new JSONObject().put("status", "accept").put("date", 1700000000000L + i * 60000L).put("location", "Site " + i));
        return new JSONObject().put("statusCode", 2200).put("history", list).toString();
    }

    @Test
    public void historyOfMoreThanTenSignInsUpdatesWhileScrolledDown() throws Exception {
        store("saveAccount", "alice", URL, "Stand-in Web App", "Stand-in", "", 1);
        MainActivity activity = (MainActivity) main().top();
        activity.showCloudAccountDetailFragment(new CloudAccount((JSONObject) store("getAccount", "alice", URL)));
        phone.advance(500);
        // Mfa answers here; its licence gate (10919) keeps the server out, so the test gives its answer
        Field f = CloudAccountDetailFragment.class.getDeclaredField("historyCallback");
        f.setAccessible(true);
        ISdkCallback fetched = (ISdkCallback) f.get(activity.getSupportFragmentManager().findFragmentByTag(CloudAccountDetailFragment.TAG));
        fetched.onResult(0, 0, history(12));
        RecyclerView list = (RecyclerView) phone.find("detail_emptlist_list");
        list.scrollToPosition(9); // the user scrolls down to the oldest shown
        phone.advance(500);
        fetched.onResult(0, 0, history(13)); // refetched after one more sign-in
        phone.advance(500);
        assertTrue(phone.texts().contains("Site 13"));
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void fido2ServiceListAtServiceStart() throws Exception {
        server.addWebsite("https://a.example", "Site A", "data:image/png;base64,AA");
        main();
        Fido2ServiceListDao dao = ((MainApplication) phone.app).getRepository().getFido2ServiceListDao();
        Fido2ServiceListEntity site = null;
        for (int i = 0; i < 50 && site == null; i++, Thread.sleep(50))
            site = Executors.newSingleThreadExecutor().submit(() -> dao.getEntityByAppId("https://a.example")).get();
        assertEquals("Site A", site.getName());
    }
}
