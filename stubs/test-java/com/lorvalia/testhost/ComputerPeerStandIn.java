/*
 * Computer-side Bluetooth peer (stand-in for the Windows / Mac unlock client on a computer, which
 * cannot be had here). It connects to the phone's RFCOMM service through Robolectric's Bluetooth
 * shadows, as a bonded computer would, and speaks the link as the computer does: frames
 * CMD | LEN(2) | payload, Msg commands = code byte | CBOR map, with its own RSA key pair. It does
 * the computer's part of GetDeviceInfo, pairing (Windows V2 0x91, V3 0x93, Mac V2 0x94, Mac legacy
 * CredentialSecureInit/Final), ResponseStatus, unlock (0x92 HMAC, 0x95 RSA, Mac legacy
 * RequestCredentialSecure), U2F register / sign in Fido2 frames and hybrid init 0x96, keeps what the
 * phone hands it at pairing and checks the phone's answers with those keys.
 * Codes and values are the computer's own copy of the protocol, not read from the app.
 */
package com.lorvalia.testhost;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.lorvalia.bluetooth.GTBluetoothRfcomm;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class ComputerPeerStandIn {
    // frame commands (CTAP BLE framing) and Msg command codes of the computer's client
    public static final int PING = 0x81, KEEPALIVE = 0x82, MSG = 0x83, FIDO2 = 0x90, ERROR = 0xBF;
    public static final int GET_DEVICE_INFO = 0x81, CRED_SECURE_INIT = 0x84, CRED_SECURE_FINAL = 0x85,
            REQUEST_CRED_SECURE = 0x86, RESPONSE_STATUS = 0x8A, INIT_V2 = 0x90, FINAL_V2 = 0x91,
            REQUEST_CDF_V2 = 0x92, FINAL_V3 = 0x93, MAC_FINAL_V2 = 0x94, REQUEST_CRED_SECURE_V2 = 0x95,
            HYBRID_INIT = 0x96;
    public static final int WINDOWS = 1, MAC = 3, OP_REGISTER = 1, OP_REQUEST = 2, STATUS_SUCCESS = 0;

    public final String domainName, userName;
    public final byte[] computerId = random(16), hardwareId = random(8);
    private final int platform;
    private final Context context;
    private final BluetoothDevice device;
    private final KeyPair rsa;
    /** The phone's user in the harness: approves prompts and lets the main looper run while we wait. */
    private final Runnable phoneSide;
    private OutputStream toPhone;
    private InputStream fromPhone;
    private int authRequestNo;

    // what the phone handed over at pairing
    public byte[] deviceKey, authKey, phonePublicKey, macEncryptionKey;
    private byte[] u2fPublicKey;

    public ComputerPeerStandIn(Context context, String address, String domainName, String userName, int platform,
                               Runnable phoneSide) throws Exception {
        this.context = context;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.domainName = domainName;
        this.userName = userName;
        this.platform = platform;
        this.phoneSide = phoneSide;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.rsa = generator.generateKeyPair();
    }

    // ---- link ------------------------------------------------------------------------------------

    /** Connects to the phone's "GTPhoneToken" RFCOMM service (its first service UUID). */
    public ComputerPeerStandIn connect() throws Exception {
        Object listener = field(GTBluetoothRfcomm.getInstance(context), "primaryThread");
        BluetoothServerSocket server = null;
        for (long end = System.currentTimeMillis() + 5000; server == null; waitForPhone(end))
            server = (BluetoothServerSocket) field(listener, "serverSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(device);
        toPhone = shadowOf(socket).getInputStreamFeeder();
        fromPhone = shadowOf(socket).getOutputStreamSink();
        return this;
    }

    /**
     * Hangs up as a computer does when it is done: Android tells the phone that the link is gone,
     * and the phone's reading thread for it ends before another link can start one.
     */
    public void hangUp() throws Exception {
        if (toPhone == null) return;
        toPhone = null;
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        for (long end = System.currentTimeMillis() + 5000; phoneReading(); ) waitForPhone(end);
    }

    private static boolean phoneReading() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().endsWith("MainService$ConnectedThread")) return true;
        return false;
    }

    public void send(int command, byte[] payload) throws Exception {
        toPhone.write(new byte[]{(byte) command, (byte) (payload.length >> 8), (byte) payload.length});
        toPhone.write(payload);
        toPhone.flush();
    }

    /** The next frame from the phone other than KeepAlive: [command] followed by its payload. */
    public byte[] receive() throws Exception {
        while (true) {
            byte[] header = read(3);
            byte[] payload = read(((header[1] & 0xFF) << 8) | (header[2] & 0xFF));
            if ((header[0] & 0xFF) != KEEPALIVE) return concat(new byte[]{header[0]}, payload);
        }
    }

    private byte[] read(int n) throws Exception {
        byte[] b = new byte[n];
        long end = System.currentTimeMillis() + 30000;
        for (int got = 0; got < n; ) {
            if (fromPhone.available() > 0) got += fromPhone.read(b, got, n - got);
            else waitForPhone(end);
        }
        return b;
    }

    private void waitForPhone(long end) throws Exception {
        if (System.currentTimeMillis() > end) throw new AssertionError("the phone did not answer");
        phoneSide.run();
        Thread.sleep(10);
    }

    /** Sends a Msg command and returns the phone's reply: status byte, then the CBOR map on success. */
    public byte[] msg(int code, Map request) throws Exception {
        send(MSG, concat(new byte[]{(byte) code}, request == null ? new byte[0] : cbor(request)));
        byte[] frame = receive();
        if ((frame[0] & 0xFF) != MSG) throw new AssertionError("not a Msg frame: " + (frame[0] & 0xFF));
        return Arrays.copyOfRange(frame, 1, frame.length);
    }

    /** The reply map of a successful command; fails on a status byte. */
    public Map ok(byte[] reply) throws Exception {
        if (reply.length < 2 || reply[0] != STATUS_SUCCESS)
            throw new AssertionError("phone answered status " + (reply.length == 0 ? -1 : reply[0] & 0xFF));
        List<DataItem> items = new CborDecoder(new ByteArrayInputStream(reply)).decode();
        return (Map) items.get(1);
    }

    // ---- commands --------------------------------------------------------------------------------

    public Map getDeviceInfo() throws Exception {
        return ok(msg(GET_DEVICE_INFO, map(1, 1, 2, platform, 3, "10.0.19045".getBytes(), 4, new byte[]{1, 0, 0, 0},
                5, computerId, 6, domainName, 7, userName)));
    }

    /** Init V2: the phone's session key, RSA-encrypted to this computer's key. */
    private byte[] initV2() throws Exception {
        return rsa(Cipher.DECRYPT_MODE, rsa.getPrivate(), bytes(ok(msg(INIT_V2, map(1, rsa.getPublic().getEncoded()))), 1));
    }

    public void pairWindowsV2(String password) throws Exception {
        connect().getDeviceInfo();
        byte[] sessionKey = initV2();
        Map reply = ok(msg(FINAL_V2, windowsMap(map(9, aes(Cipher.ENCRYPT_MODE, sessionKey, password.getBytes())))));
        deviceKey = aes(Cipher.DECRYPT_MODE, sessionKey, bytes(reply, 2));
        authKey = aes(Cipher.DECRYPT_MODE, sessionKey, bytes(reply, 3));
        reportResult(OP_REGISTER);
    }

    public void pairWindowsV3() throws Exception {
        connect().getDeviceInfo();
        byte[] sessionKey = initV2();
        Map reply = ok(msg(FINAL_V3, windowsMap(new Map())));
        deviceKey = aes(Cipher.DECRYPT_MODE, sessionKey, bytes(reply, 2));
        authKey = aes(Cipher.DECRYPT_MODE, sessionKey, bytes(reply, 3));
        phonePublicKey = aes(Cipher.DECRYPT_MODE, sessionKey, bytes(reply, 4));
        reportResult(OP_REGISTER);
    }

    public void pairMacV2() throws Exception {
        connect().getDeviceInfo();
        byte[] sessionKey = initV2();
        Map reply = ok(msg(MAC_FINAL_V2, map(1, computerId, 2, domainName, 3, userName, 4, platform)));
        phonePublicKey = aes(Cipher.DECRYPT_MODE, sessionKey, bytes(reply, 2));
        reportResult(OP_REGISTER);
    }

    /** Mac legacy: key = SHA-256(AES(encryptionKey, mobileNonce | desktopNonce)) protects the password. */
    public void pairMacLegacy(String password) throws Exception {
        connect().getDeviceInfo();
        byte[] desktopNonce = random(32);
        Map init = ok(msg(CRED_SECURE_INIT, map(1, rsa.getPublic().getEncoded(), 2, desktopNonce)));
        macEncryptionKey = rsa(Cipher.DECRYPT_MODE, rsa.getPrivate(), bytes(init, 1));
        byte[] key = macKey(bytes(init, 2), desktopNonce);
        byte[] status = msg(CRED_SECURE_FINAL, map(1, computerId, 2, domainName, 3, userName, 4, platform,
                5, aes(Cipher.ENCRYPT_MODE, key, password.getBytes())));
        if (status.length != 1 || status[0] != STATUS_SUCCESS) throw new AssertionError("Final refused");
        reportResult(OP_REGISTER);
    }

    /** ResponseStatus: the computer's result of the operation; the phone acknowledges and hangs up. */
    public void reportResult(int operation) throws Exception {
        byte[] ack = msg(RESPONSE_STATUS, map(1, operation, 2, STATUS_SUCCESS));
        if (ack.length != 1 || ack[0] != STATUS_SUCCESS) throw new AssertionError("ResponseStatus refused");
    }

    /** Unlock 0x92; true when the phone's two HMACs check out with the keys from pairing. */
    public boolean unlockWithHmac() throws Exception {
        byte[] serviceNonce = random(32), deviceNonce = random(32), sessionNonce = random(32);
        Map reply = ok(msg(REQUEST_CDF_V2, map(1, "Contoso", 2, "Laptop 7", 3, hardwareId, 4, computerId,
                5, domainName, 6, userName, 7, serviceNonce, 8, deviceNonce, 9, sessionNonce,
                10, hmac(authKey, serviceNonce, deviceNonce, sessionNonce), 11, ++authRequestNo)));
        byte[] deviceHmac = bytes(reply, 1);
        return Arrays.equals(deviceHmac, hmac(deviceKey, deviceNonce))
                && Arrays.equals(bytes(reply, 2), hmac(authKey, deviceHmac, sessionNonce));
    }

    /** Unlock 0x95; true when the phone gives back the secret sealed to its public key from pairing. */
    public boolean unlockWithRsa() throws Exception {
        byte[] secret = random(32);
        PublicKey phoneKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(phonePublicKey));
        Map reply = ok(msg(REQUEST_CRED_SECURE_V2, map(1, computerId, 2, domainName, 3, userName, 4, platform,
                5, rsa.getPublic().getEncoded(), 6, rsa(Cipher.ENCRYPT_MODE, phoneKey, secret), 7, ++authRequestNo)));
        return Arrays.equals(secret, rsa(Cipher.DECRYPT_MODE, rsa.getPrivate(), bytes(reply, 1)));
    }

    /** Mac legacy unlock: the password as the phone sends it, opened with the key from pairing. */
    public String unlockMacLegacy() throws Exception {
        byte[] desktopNonce = random(32);
        Map reply = ok(msg(REQUEST_CRED_SECURE, map(1, computerId, 2, domainName, 3, userName, 4, platform,
                5, 1, 6, desktopNonce)));
        return new String(aes(Cipher.DECRYPT_MODE, macKey(bytes(reply, 2), desktopNonce), bytes(reply, 1)));
    }

    public int hybridInit(String payload) throws Exception {
        return ((UnsignedInteger) ok(msg(HYBRID_INIT, map(1, payload))).get(new UnsignedInteger(1))).getValue().intValue();
    }

    /** U2F register (extended APDU in a Fido2 frame); checks the attestation signature; returns the key handle. */
    public byte[] u2fRegister(byte[] application) throws Exception {
        byte[] challenge = random(32);
        byte[] r = u2f(0x01, 0x00, concat(challenge, application));
        u2fPublicKey = Arrays.copyOfRange(r, 1, 66);
        byte[] keyHandle = Arrays.copyOfRange(r, 67, 67 + (r[66] & 0xFF));
        InputStream rest = new ByteArrayInputStream(r, 67 + keyHandle.length, r.length);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(rest);
        byte[] signature = Arrays.copyOfRange(r, r.length - rest.available(), r.length - 2);
        if (!verify(cert.getPublicKey(), signature, new byte[]{0}, application, challenge, keyHandle, u2fPublicKey))
            throw new AssertionError("attestation signature does not verify");
        return keyHandle;
    }

    /** U2F authenticate with user presence; returns the counter after checking the signature. */
    public int u2fSign(byte[] application, byte[] keyHandle) throws Exception {
        byte[] challenge = random(32);
        byte[] r = u2f(0x02, 0x03, concat(challenge, application, new byte[]{(byte) keyHandle.length}, keyHandle));
        byte[] signed = Arrays.copyOfRange(r, 0, 5);
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(concat(
                hex("3059301306072a8648ce3d020106082a8648ce3d030107034200"), u2fPublicKey)));
        if (!verify(key, Arrays.copyOfRange(r, 5, r.length - 2), application, signed, challenge))
            throw new AssertionError("authentication signature does not verify");
        return ByteBuffer.wrap(r, 1, 4).getInt();
    }

    private byte[] u2f(int ins, int p1, byte[] data) throws Exception {
        send(FIDO2, concat(new byte[]{0, (byte) ins, (byte) p1, 0, 0, (byte) (data.length >> 8), (byte) data.length}, data));
        byte[] frame = receive();
        int sw = ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF);
        if ((frame[0] & 0xFF) != FIDO2 || sw != 0x9000) throw new AssertionError(String.format("U2F status %04X", sw));
        return Arrays.copyOfRange(frame, 1, frame.length);
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private Map windowsMap(Map m) {
        Map base = map(1, "Contoso", 2, "Laptop 7", 3, hardwareId, 4, platform, 5, computerId, 6, domainName,
                7, userName, 8, userName);
        for (DataItem k : m.getKeys()) base.put(k, m.get(k));
        return base;
    }

    private byte[] macKey(byte[] mobileNonce, byte[] desktopNonce) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(aes(Cipher.ENCRYPT_MODE, macEncryptionKey,
                concat(mobileNonce, desktopNonce)));
    }

    public static Map map(Object... kv) {
        Map m = new Map();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            m.put(new UnsignedInteger((Integer) kv[i]), v instanceof byte[] ? new ByteString((byte[]) v)
                    : v instanceof String ? new UnicodeString((String) v) : new UnsignedInteger(((Number) v).longValue()));
        }
        return m;
    }

    private static byte[] bytes(Map m, int key) {
        return ((ByteString) m.get(new UnsignedInteger(key))).getBytes();
    }

    private static byte[] cbor(DataItem item) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CborEncoder(out).encode(item);
        return out.toByteArray();
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    private static byte[] rsa(int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        return c.doFinal(data);
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] p : parts) mac.update(p);
        return mac.doFinal();
    }

    private static boolean verify(PublicKey key, byte[] signature, byte[]... parts) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        for (byte[] p : parts) s.update(p);
        return s.verify(signature);
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
