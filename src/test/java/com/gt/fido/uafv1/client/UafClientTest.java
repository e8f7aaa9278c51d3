/*
 * Runs full UAF Reg, Auth and Dereg requests as a server would send them, and checks each response
 * the way a server would: the signature over the signed TLV, the final-challenge hash, and whether
 * the key is in the Android key store. send starts UafClient.handleIntent on a separate thread
 * because the call blocks until the user is verified. Meanwhile the test thread pumps the main
 * looper and, through verifyUser, drives the biometric prompt, the fallback activity and the
 * device-credential result. The response is read back from the message extra of the same intent.
 * Auth and Dereg each register first and then use the key registration data that registration
 * returns.
 */
package com.gt.fido.uafv1.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import com.gt.common.Base64Util;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.uafv1.authenticator.TokenLoginActivity;
import com.gt.fido.uafv1.core.ChannelBinding;
import com.gt.fido.uafv1.core.Tlv;
import com.gt.fido.uafv1.core.UAFMessage;
import com.gt.fido.uafv1.core.UafConstants;
import com.gt.fido.uafv1.core.UafMessageType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;

/**
 * A server's UAF messages through UafClient.handleIntent as RPClient hands them over (on its worker
 * thread), down to the ASM and the authenticator; the test plays the user at the device lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UafClientTest {
    private static final String UPV = "\"upv\":{\"major\":1,\"minor\":0}";
    private final Application app = RuntimeEnvironment.getApplication();
    private String appId;

    @Before
    public void setUp() throws Exception {
        // The keyguard and the device are both reported secure, so the device-credential fallback
        // is available when there are no biometrics.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        PackageInfo pkg = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        pkg.signatures = new Signature[]{new Signature(attestationCert().getEncoded())}; // the app's signing certificate: any will do
        AppContext.setContext(app);
        // The facet id is computed once here and goes into the appID of every request header.
        appId = UafClient.androidFacetId(app, app.getPackageName());
    }

    private Certificate attestationCert() throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(app.getAssets().open("0019#1005.crt"));
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep lets the client's worker thread run between passes of the looper.
        Thread.sleep(10);
    }

    /** The phone has no biometrics: the prompt falls back to TokenLoginActivity, and the user enters the device credential. */
    private void verifyUser(FutureTask<Integer> client) throws Exception {
        // The client has up to 20 s to reach the prompt.
        long end = System.currentTimeMillis() + 20000;
        while (ShadowBiometricPrompt.getCurrentPrompt() == null) {
            // If the client finishes before any prompt appears, its return code is put into the
            // failure message.
            assertFalse("the client ended without asking the user: " + (client.isDone() ? client.get() : ""), client.isDone());
            assertTrue("the client did not ask the user within 20 s", System.currentTimeMillis() < end);
            idle();
        }
        // Failing the prompt because no biometrics are enrolled makes the client fall back to
        // TokenLoginActivity.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "none enrolled");
        idle();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(TokenLoginActivity.class.getName(), login.getComponent().getClassName());
        // Building the activity through setup runs its lifecycle, which is where it asks for
        // credential confirmation.
        TokenLoginActivity activity = Robolectric.buildActivity(TokenLoginActivity.class, login).setup().get();
        Intent confirm = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
        // Returning RESULT_OK plays the user entering the device credential.
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, null);
    }

    /** Returns the client's UAF response object; the user verifies when asked. */
    private JSONObject send(String uafRequest, boolean userVerifies) throws Exception {
        final Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_client+json");
        intent.putExtra("UAFIntentType", UafMessageType.UAF_OPERATION.name());
        intent.putExtra("message", new UAFMessage(uafRequest, null).toString());
        intent.putExtra("channelBindings", new ChannelBinding(null, null, null, null).toString());
        // handleIntent runs inside a FutureTask so its return code can be read with get once it is
        // done.
        FutureTask<Integer> client = new FutureTask<>(() -> new UafClient().handleIntent(intent));
        new Thread(client).start();
        if (userVerifies) verifyUser(client);
        // The main looper keeps being idled while the test waits, so anything the client posts
        // there still runs.
        for (long end = System.currentTimeMillis() + 20000; !client.isDone(); idle())
            assertTrue("the client did not answer within 20 s", System.currentTimeMillis() < end);
        // A return code of 0 is the only outcome the test accepts.
        assertEquals(0, (int) client.get());
        // handleIntent writes its response into the intent it was given, replacing the request
        // message.
        return new UAFMessage().parse(intent.getStringExtra("message")).getUAFObject();
    }

    private String request(String op, String rest) {
        // Produces a one-element JSON array whose header carries protocol version 1.0, the
        // operation, the facet id and a fixed serverData. rest is appended inside the same object,
        // so it has to start with a comma.
        return "[{\"header\":{" + UPV + ",\"op\":\"" + op + "\",\"appID\":\"" + appId + "\",\"serverData\":\"sd\"}" + rest + "}]";
    }

    private static String challenge() {
        // 32 random bytes, base64url-encoded.
        return Base64Util.encodeBase64UrlSafe(TokenApi.genRandomBytes(32));
    }

    /** The checks a server makes: the signature over the signed TLV, and the final-challenge hash. */
    private static Tlv verified(JSONObject response, short signedTag, PublicKey key) throws Exception {
        byte[] assertion = Base64Util.decodeBase64UrlSafe(response.getJSONArray("assertions").getJSONObject(0).getString("assertion"));
        // The assertion is one outer TLV: the signed part is found inside it by tag, and the
        // signature is the element beside it.
        Tlv tlv = new Tlv().parseAt(assertion, 0);
        Tlv signed = tlv.findByTag(signedTag);
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        // The signature covers the re-encoded bytes of the whole signed TLV, header included.
        verifier.update(signed.toBytes());
        assertTrue(verifier.verify(tlv.findByTag(UafConstants.TAG_SIGNATURE).getValue()));
        // The final challenge inside the signed data must equal the SHA-256 of the fcParams string
        // the client returned.
        assertArrayEquals(TokenApi.getSHA256(response.getString("fcParams")), signed.findByTag(UafConstants.TAG_FINAL_CHALLENGE).getValue());
        return signed;
    }

    private Tlv register() throws Exception {
        JSONObject response = send(request("Reg", ",\"challenge\":\"" + challenge() + "\",\"username\":\"alice\","
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"0019#1005\"]}]]}"), true);
        // A registration is signed with the attestation key, so its signature is checked against
        // the public key of the bundled certificate.
        Tlv krd = verified(response, UafConstants.TAG_UAFV1_KRD, attestationCert().getPublicKey());
        // The key registration data names the AAID that the policy asked for.
        assertEquals("0019#1005", new String(krd.findByTag(UafConstants.TAG_AAID).getValue()));
        return krd;
    }

    private static PublicKey publicKey(Tlv krd) throws Exception {
        // The public key is read as an X.509 SubjectPublicKeyInfo encoding.
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(krd.findByTag(UafConstants.TAG_PUB_KEY).getValue()));
    }

    private static boolean keyStoreHolds(PublicKey key) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The test does not know the alias, so it matches the key against the encoded public key
        // of every alias's certificate.
        for (String alias : Collections.list(ks.aliases())) {
            Certificate cert = ks.getCertificate(alias);
            if (cert != null && Arrays.equals(cert.getPublicKey().getEncoded(), key.getEncoded())) return true;
        }
        return false;
    }

    @Test
    public void registrationIsAttested() throws Exception {
        assertTrue(keyStoreHolds(publicKey(register())));
    }

    @Test
    public void authenticationIsSignedWithTheRegisteredKey() throws Exception {
        Tlv krd = register();
        JSONObject response = send(request("Auth", ",\"challenge\":\"" + challenge() + "\","
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"0019#1005\"]}]]}"), true);
        // Authentication is signed with the new key from registration, not with the attestation
        // key.
        Tlv signed = verified(response, UafConstants.TAG_UAFV1_SIGNED_DATA, publicKey(krd));
        // The key ID in the assertion has to be the one that registration returned.
        assertArrayEquals(krd.findByTag(UafConstants.TAG_KEYID).getValue(), signed.findByTag(UafConstants.TAG_KEYID).getValue());
        // no transaction: its hash element is empty, and re-encodes as a bare header
        assertEquals(4, signed.findByTag(UafConstants.TAG_TRANSACTION_CONTENT_HASH).toBytes().length);
    }

    @Test
    public void deregistrationRemovesTheKey() throws Exception {
        Tlv krd = register();
        String keyId = Base64Util.encodeBase64UrlSafe(krd.findByTag(UafConstants.TAG_KEYID).getValue());
        // Dereg passes false, so no user verification is expected and the client has to finish
        // without showing a prompt.
        send(request("Dereg", ",\"authenticators\":[{\"aaid\":\"0019#1005\",\"keyID\":\"" + keyId + "\"}]"), false);
        // Deregistration has to remove both the key store entry and the registration record found
        // by key ID.
        assertFalse(keyStoreHolds(publicKey(krd)));
        assertNull(com.gt.fido.uafv1.asm.AsmUtils.getRegistrationDao().getHandle(keyId));
    }
}
