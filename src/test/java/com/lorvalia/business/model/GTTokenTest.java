package com.lorvalia.business.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.gt.fido.crypto.TokenApi;
import com.lorvalia.bluetooth.CTAPCommandConstants.Platform;
import com.lorvalia.bluetooth.GTBluetoothException;
import com.lorvalia.testhost.AndroidKeyStoreStandIn;
import com.lorvalia.utility.RsaEnDecryption;
import com.lorvalia.utility.log.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GTTokenTest {
    /**
     * One fixed three-byte computer id for both tests; the loaders that take hex text get Globals'
     * hex form of it.
     */
    private final byte[] computerId = {0x0A, 0x0B, 0x0C};
    private GTToken gtToken;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        Logger.setContext(RuntimeEnvironment.getApplication()); // as MainApplication does
        // each test starts the app afresh: the singleton is made again with this test's application
        Field instance = GTToken.class.getDeclaredField("instance");
        // Lets reflection write the static field whatever its declared access; null makes the next
        // getInstance build a new object.
        instance.setAccessible(true);
        instance.set(null, null);
        gtToken = GTToken.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * HMAC-SHA256 over the parts fed in order, equal to one HMAC over their concatenated bytes.
     */
    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts)
            mac.update(part);
        return mac.doFinal();
    }

    /**
     * Passes only if loading the key throws UserIsNotExist; a normal return reaches fail().
     */
    private void assertNotRegistered(String computerIdHex) {
        try {
            gtToken.loadPrivateKey(computerIdHex);
            fail();
        } catch (GTBluetoothException e) {
            assertEquals(GTBluetoothException.GTBR.UserIsNotExist, e.getErrorCode());
        }
    }

    @Test
    public void macPrivateKeyIsStoredLoadedAndDeleted() throws Exception {
        byte[] privateKey = TokenApi.genRandomBytes(121);
        gtToken.saveMacRegistrationData(Platform.Mac, computerId, privateKey);
        String hex = Globals.convertToHexString(computerId);
        // The 0x95 authentication info hands back exactly the stored private key bytes.
        assertArrayEquals(privateKey, gtToken.genAuthenticationInfo0x95(hex).getPrivateKey());
        gtToken.deleteRegistrationData(Platform.Mac, computerId);
        assertNotRegistered(hex);

        // a Mac paired with its password: deleting it removes the password and device key too
        gtToken.saveMacRegistrationData(Platform.Mac, computerId, "pw".getBytes(), TokenApi.genRandomBytes(32));
        gtToken.deleteRegistrationData(Platform.Mac, computerId);
        try {
            gtToken.getMacAuthenticationInfo(computerId, TokenApi.genRandomBytes(32));
            fail();
        } catch (GTBluetoothException e) {
            assertEquals(GTBluetoothException.GTBR.UserIsNotExist, e.getErrorCode());
        }
    }

    @Test
    public void windowsKeysAnswerTheComputerUntilDeleted() throws Exception {
        byte[] deviceKey = TokenApi.genRandomBytes(32), authKey = TokenApi.genRandomBytes(32);
        byte[] seed = {1}, options = {2}, request = {3};
        gtToken.saveWinRegistrationV2Data(Platform.Windows, computerId, deviceKey, authKey, "pw".getBytes());

        // The computer proves itself with HMAC(authKey, seed‖options‖request); GTToken answers
        // with deviceHMAC = HMAC(deviceKey, options) and authHMAC = HMAC(authKey,
        // deviceHMAC‖request), as the next two asserts recompute.
        GTToken.CDFAuthenticationInfo info = gtToken.getCDFAuthenticationInfo(computerId, seed, options, request, hmac(authKey, seed, options, request));
        assertArrayEquals(hmac(deviceKey, options), info.getDeviceHMAC());
        assertArrayEquals(hmac(authKey, info.getDeviceHMAC(), request), info.getAuthHMAC());
        // A wrong proof (32 zero bytes) yields info with a null device HMAC rather than an
        // exception.
        assertNull(gtToken.getCDFAuthenticationInfo(computerId, seed, options, request, new byte[32]).getDeviceHMAC());

        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair computerKey = rsa.generateKeyPair();
        // This overload encrypts the stored password with the computer's RSA public key in encoded
        // form; decrypting with the matching private key must give back "pw".
        byte[] password = gtToken.getCDFAuthenticationInfo(computerId, computerKey.getPublic().getEncoded()).getPassword();
        assertArrayEquals("pw".getBytes(), RsaEnDecryption.decrypt(computerKey.getPrivate().getEncoded(), password));

        gtToken.deleteRegistrationData(Platform.Windows, computerId);
        try {
            // After deletion, even the wrong-proof call throws UserIsNotExist, so the registration
            // lookup comes before the proof check.
            gtToken.getCDFAuthenticationInfo(computerId, seed, options, request, new byte[32]);
            fail();
        } catch (GTBluetoothException e) {
            assertEquals(GTBluetoothException.GTBR.UserIsNotExist, e.getErrorCode());
        }
    }
}
