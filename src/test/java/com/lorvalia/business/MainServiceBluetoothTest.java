package com.lorvalia.business;

import static com.lorvalia.testhost.ComputerPeerStandIn.MAC;
import static com.lorvalia.testhost.ComputerPeerStandIn.OP_REQUEST;
import static com.lorvalia.testhost.ComputerPeerStandIn.WINDOWS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorvalia.bluetooth.GTBluetoothLE;
import com.lorvalia.bluetooth.GTBluetoothRfcomm;
import com.lorvalia.business.db.AppDatabase;
import com.lorvalia.business.db.DataRepository;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.db.entity.UnlockHistoryEntity;
import com.lorvalia.business.model.FiniteStateMachine;
import com.lorvalia.business.model.GTToken;
import com.lorvalia.business.model.Globals;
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

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * The Bluetooth jobs of MainService, each with the computer-side peer stand-in over RFCOMM: the
 * app starts itself (and MainService) from the launcher, a screen lock is set and the main screen
 * is up, so pairing is accepted; the user approves every prompt shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceBluetoothTest {
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone(null);
        Preferences.setWelcomeShown(phone.app);
        phone.launch().keyguard(false, true);
        for (int i = 0; i < 20 && !(phone.top() instanceof MainActivity); i++) phone.advance(500);
        assertNotNull(phone.service(MainService.class));
    }

    /** Each test starts the app as a new process would: without the singletons of the last one. */
    @After
    public void tearDown() throws Exception {
        for (Class<?> c : new Class<?>[]{GTBluetoothRfcomm.class, GTBluetoothLE.class, GTToken.class,
                FiniteStateMachine.class, DataRepository.class, AppDatabase.class}) {
            Field f = c.getDeclaredField(c == AppDatabase.class ? "sInstance" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private void user() {
        phone.settle();
        if (ShadowBiometricPrompt.getCurrentPrompt() != null)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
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

    private ComputerDeviceEntity stored(ComputerPeerStandIn pc) throws Exception {
        return query(() -> repository().loadComputerDeviceSync(Globals.convertToHexString(pc.computerId)));
    }

    /** The computer reports the unlock; the phone notifies and keeps it in the unlock history. */
    private void assertUnlockRecorded(ComputerPeerStandIn pc) throws Exception {
        pc.reportResult(OP_REQUEST);
        phone.settle();
        List<UnlockHistoryEntity> history = query(() -> repository().loadUnlockHistoriesSync(Globals.convertToHexString(pc.computerId)));
        assertTrue(history.size() > 0);
        assertTrue(phone.notifications().toString(),
                phone.notifications().toString().contains(phone.app.getString(R.string.notification_txt_sign_in_successfully)));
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
        assertTrue(pc.connect().unlockWithHmac());
        assertUnlockRecorded(pc);
    }

    @Test
    public void windowsV3PairingIsApprovedAndStored() throws Exception {
        ComputerPeerStandIn pc = computer(WINDOWS);
        pc.pairWindowsV3();
        assertNotNull(pc.phonePublicKey);
        assertEquals(WINDOWS, stored(pc).getPlatform());
    }

    @Test
    public void macV2PairingThenRsaUnlock() throws Exception {
        ComputerPeerStandIn pc = computer(MAC);
        pc.pairMacV2();
        assertEquals(MAC, stored(pc).getPlatform());
        assertTrue(pc.connect().unlockWithRsa());
        assertUnlockRecorded(pc);
    }

    @Test
    public void macLegacyPairingThenPasswordUnlock() throws Exception {
        ComputerPeerStandIn pc = computer(MAC);
        pc.pairMacLegacy("Secret#2");
        assertNotNull(stored(pc));
        assertEquals("Secret#2", pc.connect().unlockMacLegacy());
    }

    @Test
    public void u2fRegisterThenSign() throws Exception {
        ComputerPeerStandIn pc = computer(WINDOWS).connect();
        byte[] application = java.security.MessageDigest.getInstance("SHA-256").digest("https://example.com".getBytes());
        byte[] keyHandle = pc.u2fRegister(application);
        assertTrue(pc.u2fSign(application, keyHandle) > 0);
        assertEquals(1, (int) query(() -> repository().getFido2HistoryDao().getCount()));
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
