/*
 * Covers TokenApi's AES keys, EC key pairs, stored simple objects and imported attestation key.
 * Each call returns a result whose ck_rv is 0 on success or an RPCode value on failure, and whose
 * extra holds the output bytes. setUp builds and initialises a fresh TokenApi after installing the
 * key store, so every test starts from the same setup. The simple-object test builds a second
 * instance to show that stored values are shared between instances.
 */
package com.gt.fido.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gt.rpclientsdk.RPCode;
import com.lorvalia.testhost.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenApiTest {
    private final byte[] data = "payload".getBytes();
    private TokenApi token;

    @Before
    public void setUp() {
        // Installed before TokenApi is constructed, so init and every later key call run against
        // it.
        AndroidKeyStoreStandIn.install();
        token = new TokenApi(RuntimeEnvironment.getApplication()).init();
    }

    @Test
    public void aesKeyEncryptsDecryptsAndIsDeleted() {
        // Looking the alias up before generating it fails, which shows the alias starts out
        // unused.
        assertEquals(RPCode.TOKEN_AES_KeyNotFound, token.find_AESKey("aes1").ck_rv);
        assertEquals(0, token.generate_AESKey("aes1").ck_rv);
        assertEquals(0, token.generate_AESKey("aes2").ck_rv);
        byte[] encrypted = (byte[]) token.do_AES_encrypt("aes1", data).extra;
        assertArrayEquals(data, (byte[]) token.do_AES_decrypt("aes1", encrypted).extra);
        // A key under another alias cannot open the first key's ciphertext, and the failure comes
        // back as the padding error code rather than as wrong plaintext.
        assertEquals(RPCode.TOKEN_AES_DEC_BadPaddingException, token.do_AES_decrypt("aes2", encrypted).ck_rv);
        assertEquals(0, token.delete_key("aes1").ck_rv);
        // Once delete_key has removed the alias, decryption reports the key as missing instead of
        // failing on padding.
        assertEquals(RPCode.TOKEN_AES_KeyNotFound, token.do_AES_decrypt("aes1", encrypted).ck_rv);
    }

    @Test
    public void ecKeyPairSignsAndVerifiesUnderItsTag() {
        assertEquals(RPCode.TOKEN_EC_KeyNotFound, token.doSign_ECDSA(new ECKeyPair("ecdsa_pri.1"), data).ck_rv);
        ECKeyPair generated = new ECKeyPair("ecdsa_pri.1");
        assertEquals(0, token.generate_KeyPair_EC(generated).ck_rv);
        // A new ECKeyPair carrying only the tag; signing with it finds the stored private key by
        // tag and fills in its public key, which the next assertion compares with the one from
        // generation.
        ECKeyPair found = new ECKeyPair("ecdsa_pri.1");
        byte[] signature = (byte[]) token.doSign_ECDSA(found, data).extra;
        assertArrayEquals(generated.getPubkey_DER(), found.getPubkey_DER());
        assertEquals(0, token.doVerify_ECDSA(generated, data, signature).ck_rv);
        // Changing the data makes the same signature fail verification.
        assertEquals(RPCode.TOKEN_EC_VerifySignatureFailed, token.doVerify_ECDSA(generated, "other".getBytes(), signature).ck_rv);
    }

    @Test
    public void simpleObjectIsKeptUntilDeleted() {
        assertEquals(0, token.createSimpleObject("Credential:<01>", data, false).ck_rv);
        // A second, separately initialised TokenApi reads what the first one wrote, so the object
        // is found by its name and not by the instance that created it.
        TokenApi other = new TokenApi(RuntimeEnvironment.getApplication()).init();
        assertArrayEquals(data, (byte[]) other.getSimpleObjectValue("Credential:<01>").extra);
        assertEquals(0, other.deleteObject("Credential:<01>").ck_rv);
        assertEquals(RPCode.TOKEN_SB_ObjectNotFound, token.getSimpleObjectValue("Credential:<01>").ck_rv);
        // Deleting a name that is already gone reports not-found instead of succeeding.
        assertEquals(RPCode.TOKEN_SB_ObjectNotFound, token.deleteObject("Credential:<01>").ck_rv);
    }

    @Test
    public void attestationKeyFromNativeLibraryMatchesAssetCertificate() throws Exception {
        // The import has to succeed before the key can be used under the tag
        // ecdsa_pri.ATT_0019_1005.
        assertEquals(0, token.importAttestationKey_0019_1005().ck_rv);
        ECKeyPair attestation = new ECKeyPair("ecdsa_pri.ATT_0019_1005");
        byte[] signature = (byte[]) token.doSign_ECDSA(attestation, data).extra;
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(RuntimeEnvironment.getApplication().getAssets().open("0019#1005.crt"));
        // The signature is checked with the JCA against the public key of the bundled certificate,
        // so the test passes only if the imported private key pairs with that certificate.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(cert);
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }
}
