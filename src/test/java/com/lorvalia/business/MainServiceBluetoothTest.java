package com.lorvalia.business;

import static com.lorvalia.testhost.ComputerPeerStandIn.MAC;
import static com.lorvalia.testhost.ComputerPeerStandIn.OP_REQUEST;
import static com.lorvalia.testhost.ComputerPeerStandIn.WINDOWS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import androidx.databinding.DataBindingUtil;

import com.lorvalia.bluetooth.CTAPCommandConstants.Platform;
import com.lorvalia.bluetooth.GTBluetoothException;
import com.lorvalia.business.db.AppDatabase;
import com.lorvalia.business.db.DataRepository;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.db.entity.UnlockHistoryEntity;
import com.lorvalia.business.databinding.DevicePairingActivityBinding;
import com.lorvalia.business.model.GTToken;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.model.UnlockMode;
import com.lorvalia.business.ui.DevicePairingActivity;
import com.lorvalia.business.ui.MainActivity;
import com.lorvalia.testhost.ComputerPeerStandIn;
import com.lorvalia.testhost.Phone;

import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * The Bluetooth jobs of MainService, each with the computer-side peer stand-in over RFCOMM: the
 * app starts itself (and MainService) from the launcher, a screen lock is set and the main screen
 * is up, so pairing is accepted; the user approves every prompt shown. What the user sees is
 * checked on the screens: the pairing page, prompts, notifications, the main list, the detail.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceBluetoothTest {
    private Phone phone;
    /** What the phone showed while the computer waited: texts, notifications, "prompt TITLE: TEXT", "progress N". */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        phone = new Phone(null);
        Preferences.setWelcomeShown(phone.app);
        phone.launch().keyguard(false, true);
        for (int i = 0; i < 20 && !(phone.top() instanceof MainActivity); i++) phone.advance(500);
        assertNotNull(phone.service(MainService.class));
        // A new install: the main screen lists computers once Room's database is marked created,
        // 4 s after it is made (AppDatabase.waitBeforeNotify), as a user's first pairing finds it.
        for (int i = 0; i < 100 && Globals.mAppDatabase.getDatabaseCreated().getValue() == null; i++) phone.advance(100);
    }

    /**
     * A session left connected would go on into the next test: Bluetooth off ends its threads.
     */
    @After
    public void tearDown() throws Exception {
        phone.bluetooth(false);
    }

    private void user() {
        phone.settle();
        seen.addAll(phone.texts());
        seen.addAll(phone.notifications());
        if (phone.top() instanceof DevicePairingActivity)
            seen.add("progress " + DataBindingUtil.<DevicePairingActivityBinding>findBinding(
                    phone.top().findViewById(R.id.pairing_layout)).getProgress());
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null) {
            seen.add("prompt " + prompt.getTitle() + ": " + prompt.getDescription());
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        }
    }

    private String str(int id) {
        return phone.app.getString(id);
    }

    private ComputerPeerStandIn computer(int platform) throws Exception {
        return new ComputerPeerStandIn(phone.app, "00:1A:7D:DA:71:13", "CONTOSO-PC", "alice", platform, this::user);
    }

    private DataRepository repository() {
        return ((MainApplication) phone.app).getRepository();
    }

    /** Room refuses the main thread, which is the test's. */
    private static <T> T query(Callable<T> q) throws Exception {
        return Executors.newSingleThreadExecutor().submit(q).get();
    }

    private ComputerDeviceEntity stored(String computerId) throws Exception {
        return query(() -> repository().loadComputerDeviceSync(computerId));
    }

    private ComputerDeviceEntity stored(ComputerPeerStandIn pc) throws Exception {
        return stored(Globals.convertToHexString(pc.computerId));
    }

    /** The approval the phone asked for while pairing: the pairing page at 60 and the prompt over it. */
    private void assertPairingApproved() {
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList(str(R.string.device_pairing_title_pairing),
                str(R.string.device_pairing_description), "progress 60",
                "prompt " + str(R.string.gtasm_fingerprint_description) + ": CONTOSO-PC\\alice")));
    }

    /** The pairing page got the result and closed itself; the main screen lists the new computer. */
    private void assertPairedOnScreen() {
        for (int i = 0; i < 50 && !phone.texts().contains("CONTOSO-PC"); i++) phone.advance(100);
        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(phone.texts().toString(), phone.texts().containsAll(Arrays.asList("CONTOSO-PC", "alice")));
        Intent last = null;
        for (Intent i : phone.delivered)
            if (i.getComponent().getClassName().equals(DevicePairingActivity.class.getName())) last = i;
        assertTrue(last.getBooleanExtra(DevicePairingActivity.EXTRA_REGISTRATION_RESULT, false));
        assertTrue(phone.texts().toString(), phone.texts().contains(phone.app.getString(R.string.message_setting_complete)));
    }

    /**
     * The phone asked with a notification and a prompt; the computer reports the unlock, the phone
     * notifies it, and the computer's detail (a tap on its row) lists the unlock history.
     */
    private void assertUnlockRecorded(ComputerPeerStandIn pc) throws Exception {
        String request = str(R.string.unlock_activity_title) + ": " + str(R.string.fingerprint_dialog_device)
                + " CONTOSO-PC\n" + str(R.string.fingerprint_dialog_account) + " alice";
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList(request, "prompt " + request)));
        pc.reportResult(OP_REQUEST);
        phone.settle();
        List<UnlockHistoryEntity> history = query(() -> repository().loadUnlockHistoriesSync(Globals.convertToHexString(pc.computerId)));
        assertTrue(history.size() > 0);
        assertTrue(phone.notifications().toString(), phone.notifications().contains(
                str(R.string.notification_txt_sign_in_successfully) + ": CONTOSO-PC\\alice"));
        phone.tap("CONTOSO-PC").advance(500);
        List<String> detail = phone.texts();
        assertTrue(detail.toString(), detail.containsAll(Arrays.asList(str(R.string.detail_title_info), str(R.string.history_latest))));
        for (UnlockHistoryEntity h : history) assertTrue(detail.contains(h.getUnlockTime().toLocaleString()));
    }

    /** Delete from the detail's menu and its confirmation: the computer leaves the main screen, Room and GTToken. */
    private void deleteFromDetail(String computerId, String name) throws Exception {
        phone.menu(2);
        assertTrue(phone.texts().contains(String.format(str(R.string.delete_account_dialog_title), name)));
        phone.tap(str(R.string.btn_delete)).advance(500);
        assertTrue(phone.top() instanceof MainActivity);
        assertFalse(phone.texts().toString(), phone.texts().contains(name));
        assertNull(stored(computerId));
        try {
            GTToken.getInstance(phone.app).loadPrivateKey(computerId);
            fail("the private key is still kept");
        } catch (GTBluetoothException expected) {
        }
    }

    @Test
    public void frameLayerAndDeviceInfo() throws Exception {
        ComputerPeerStandIn pc = computer(WINDOWS).connect();
        pc.send(ComputerPeerStandIn.PING, new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{(byte) ComputerPeerStandIn.PING, 1, 2, 3}, pc.receive());
        pc.send(0x99, new byte[0]);
        assertArrayEquals(new byte[]{(byte) ComputerPeerStandIn.ERROR, 0x02}, pc.receive());
        Map info = pc.getDeviceInfo();
        assertEquals(0, ((UnsignedInteger) info.get(new UnsignedInteger(10))).getValue().intValue()); // accepts pairing
        assertEquals(android.os.Build.MODEL, ((UnicodeString) info.get(new UnsignedInteger(6))).getString());
    }

    @Test
    public void windowsV2PairingThenHmacUnlock() throws Exception {
        ComputerPeerStandIn pc = computer(WINDOWS);
        pc.pairWindowsV2("Secret#1");
        assertEquals("CONTOSO-PC", stored(pc).getDomainName());
        assertPairedOnScreen();
        assertTrue(pc.connect().unlockWithHmac());
        assertUnlockRecorded(pc);
    }

    @Test
    public void windowsV3PairingIsApprovedAndStored() throws Exception {
        ComputerPeerStandIn pc = computer(WINDOWS);
        pc.pairWindowsV3();
        assertNotNull(pc.phonePublicKey);
        assertEquals(WINDOWS, stored(pc).getPlatform());
        assertPairingApproved();
        assertPairedOnScreen();
    }

    @Test
    public void macV2PairingThenRsaUnlockThenDelete() throws Exception {
        ComputerPeerStandIn pc = computer(MAC);
        pc.pairMacV2();
        assertEquals(MAC, stored(pc).getPlatform());
        assertPairingApproved();
        assertPairedOnScreen();
        assertTrue(pc.connect().unlockWithRsa());
        assertUnlockRecorded(pc);
        deleteFromDetail(Globals.convertToHexString(pc.computerId), "alice");
    }

    /**
     * A computer registered over the internet: Mfa.mfaRegisterWithExtraInfo refuses the placeholder
     * licence (CloudJobsTest), so it is stored here as the hybrid registration stores it
     * (CTAPModule.genComputerDevice, then MainActivity.addPairedComputerDevice). Its delete goes
     * through Mfa.mfaDeregister, refused with 10919; the app's callback removes the computer all the same.
     */
    @Test
    public void internetRegisteredComputerDetailAndDelete() throws Exception {
        byte[] id = new byte[16];
        id[0] = 7;
        String computerId = Globals.convertToHexString(id);
        GTToken.getInstance(phone.app).saveWinRegistrationV3Data(Platform.Windows, id, new byte[32], new byte[32], new byte[]{1, 2, 3});
        assertNotNull(GTToken.getInstance(phone.app).loadPrivateKey(computerId));
        ComputerDeviceEntity device = new ComputerDeviceEntity(computerId, "0011223344556677", "WEB-PC", "bob", "bob",
                "Contoso", "Laptop 7", UnlockMode.TrustMode.getId(), Platform.Windows.getId(), new Date(), 0);
        device.setMfaAccountInfo("{\"url\":\"http://127.0.0.1:8181\",\"username\":\"bob\"}");
        ((MainActivity) phone.top()).addPairedComputerDevice(device);
        phone.advance(500).tap("WEB-PC").advance(500);
        assertTrue(phone.texts().toString(), phone.texts().containsAll(Arrays.asList("bob", str(R.string.no_record))));
        deleteFromDetail(computerId, "bob");
    }

    @Test
    public void macLegacyPairingThenPasswordUnlock() throws Exception {
        ComputerPeerStandIn pc = computer(MAC);
        pc.pairMacLegacy("Secret#2");
        assertNotNull(stored(pc));
        assertPairedOnScreen();
        assertEquals("Secret#2", pc.connect().unlockMacLegacy());
    }

    @Test
    public void u2fRegisterThenSign() throws Exception {
        ComputerPeerStandIn pc = computer(WINDOWS).connect();
        byte[] application = java.security.MessageDigest.getInstance("SHA-256").digest("https://example.com".getBytes());
        byte[] keyHandle = pc.u2fRegister(application);
        assertTrue(pc.u2fSign(application, keyHandle) > 0);
        assertEquals(1, (int) query(() -> repository().getFido2HistoryDao().getCount()));
        // user presence: a prompt each time, over the main screen's busy overlay, which goes away after
        String appId = "\\\n" + Base64.encodeToString(application, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String prompt = "prompt " + str(R.string.fido_activity_title) + ": FIDO ";
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList(str(R.string.busy_message),
                prompt + str(R.string.title_registration) + appId, prompt + str(R.string.title_authentication) + appId)));
        assertFalse(phone.texts().contains(str(R.string.busy_message)));
    }

    @Test
    public void hybridInitOpensRegistration() throws Exception {
        String payload = "{\"protocol\":\"gtfido_v1\",\"url\":\"http://127.0.0.1:8181\",\"gtid_res\":\"/gtid/\",\"otp\":\"4711\"}";
        assertEquals(0, computer(WINDOWS).connect().hybridInit(payload));
        for (int i = 0; i < 50 && !lastDeliveredIsHybrid(); i++) phone.advance(100);
        Intent delivered = phone.delivered.get(phone.delivered.size() - 1);
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(payload, delivered.getStringExtra("EXTRA_RECEIVED_MFA_PAYLOAD"));
    }

    private boolean lastDeliveredIsHybrid() {
        Intent last = phone.delivered.isEmpty() ? null : phone.delivered.get(phone.delivered.size() - 1);
        return last != null && last.getBooleanExtra("EXTRA_HYBRID_DEVICE_REG", false);
    }
}
