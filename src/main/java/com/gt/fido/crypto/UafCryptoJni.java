/*
 * Bridges Java crypto services to the gtuafcrypto native library: native code fills in a 32-byte
 * device key and imports an attestation key, while Java supplies AES-256-CBC encryption and
 * decryption, SHA-256 hashing, certificate-chain decoding and import of EC key pairs into the
 * AndroidKeyStore. getInstance creates the single object and hands it to native code through
 * JniInitJavaCallback, so native code can call its methods back. getDeviceKey stores the
 * application context that getAndroidDeviceId reads, so it must run first. The AES, hashing,
 * certificate and import helpers catch exceptions and report failure as null or an error code.
 */
package com.gt.fido.crypto;

import android.content.Context;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import com.gt.common.SdkLog;
import com.gt.rpclientsdk.RPCode;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UafCryptoJni {
    // Load the gtuafcrypto native library when the class is loaded.
    static {
        System.loadLibrary("gtuafcrypto");
    }

    private static UafCryptoJni instance = null;

    private final String tag = UafCryptoJni.class.getSimpleName();
    /**
     * Application context, null until getDeviceKey sets it; getAndroidDeviceId reads it.
     */
    private Context context;

    /* private interfaces and variables */
    private UafCryptoJni(){
    }

    private static native int  JniInitJavaCallback(UafCryptoJni javaProvider);


    /* public interfaces */
    public static UafCryptoJni getInstance(){
        // Only on the first call is the new object registered with native code, so native
        // callbacks such as test1 reach this instance.
        if(instance==null){
            instance = new UafCryptoJni();
            // connect C-implementation to Java-implementation
            JniInitJavaCallback(instance);
        }

        return instance;
    }   // end getInstance()


    public static native String  stringFromJNI();

    /**
     * Expects a 32-byte key (AES-256) and aesBytes laid out as a 16-byte IV followed by CBC
     * ciphertext, the format aes_encrypt produces. For example, 48 input bytes split into a
     * 16-byte IV and 32 ciphertext bytes, which unpad to at most 31 plaintext bytes. Bad lengths
     * or a padding error return null.
     */
    public byte[] aes_decrypt(byte[] keyBytes, byte[] aesBytes){
        byte[] decryptedBytes;
        byte[] iv, encrypBytes;

        try{
            if(keyBytes == null || keyBytes.length!=32)
                return null;

            // At least one byte beyond the IV is required, so a bare 16-byte IV is rejected.
            if(aesBytes ==null || aesBytes.length<=16)
                return null;

            SecretKeySpec key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");

            // retrieve iv & encrypted bytes
            iv = new byte[16];
            encrypBytes = new byte[aesBytes.length-iv.length];
            System.arraycopy(aesBytes, 0, iv, 0, iv.length);
            System.arraycopy(aesBytes, iv.length, encrypBytes, 0, encrypBytes.length);

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            c.init(Cipher.DECRYPT_MODE, key, ivSpec);
            decryptedBytes = c.doFinal(encrypBytes);
        } catch(Exception e){
            decryptedBytes = null;
            e.printStackTrace();
        }

        return decryptedBytes;
    }   // end aes_decrypt()


    /**
     * The cipher is initialised without an IV, so the provider picks a random one, which is
     * prepended so aes_decrypt can recover it. For example, 20 plaintext bytes pad to 32
     * ciphertext bytes, giving a 48-byte result.
     */
    public byte[] aes_encrypt(byte[] keyBytes, byte[] plainBytes){
        byte[] encryptedBytes;
        byte[] iv;

        try{
            if(keyBytes == null || keyBytes.length!=32)
                return null;

            if(plainBytes == null || plainBytes.length == 0)
                return null;

            SecretKeySpec key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            c.init(Cipher.ENCRYPT_MODE, key);
            encryptedBytes = c.doFinal(plainBytes);

            // concatenate iv
            iv = c.getIV();
            byte[] aesBytes = new byte[iv.length+encryptedBytes.length];
            System.arraycopy(iv, 0, aesBytes, 0, iv.length);
            System.arraycopy(encryptedBytes, 0, aesBytes, iv.length, encryptedBytes.length);
            encryptedBytes = aesBytes;
        } catch(Exception e) {
            encryptedBytes = null;
            e.printStackTrace();
        }

        return encryptedBytes;
    }   // end aes_encrypt()


    /**
     * Reads ANDROID_ID through the context stored by getDeviceKey and returns its UTF-8 bytes.
     */
    public byte[] getAndroidDeviceId(){
        byte[] deviceId;

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = androidId.getBytes(Charset.forName("UTF-8"));

        return deviceId;
    }   // end getAndroidDeviceId()


    /**
     * Decodes two Base64 DER certificates into a two-element chain: the key's own certificate
     * first, the attestation certificate second, the order a KeyStore private-key entry takes. Any
     * decoding or parsing error yields null.
     */
    public X509Certificate[] getAttestationCertChain(String PublicKey, String AttestationCert){
        X509Certificate[] chain = null;

        try{
            byte[] decodedKey = Base64.decode(PublicKey, Base64.DEFAULT);
            ByteArrayInputStream in = new ByteArrayInputStream(decodedKey);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate pubCert = (X509Certificate)cf.generateCertificate(in);

            decodedKey = Base64.decode(AttestationCert, Base64.DEFAULT);
            in = new ByteArrayInputStream(decodedKey);
            X509Certificate attCert = (X509Certificate)cf.generateCertificate(in);

            chain = new X509Certificate[2];
            chain[0] = pubCert;
            chain[1] = attCert;
        } catch (Exception ex) {
            chain = null;
            ex.printStackTrace();
        }

        return chain;
    }   // end getAttestationCertChain()


    /**
     * Keeps the application context for getAndroidDeviceId, then has native code fill a 32-byte
     * buffer; a native return of 0 returns the buffer, anything else gives null.
     */
    public byte[] getDeviceKey(Context context){
        byte[] deviceKeyBytes;
        this.context = context.getApplicationContext();

        deviceKeyBytes = new byte[32];

        if (JniGetDeviceKey(deviceKeyBytes) == 0)
            return deviceKeyBytes;
        else
            return null;
    }


    private static native int  JniGetDeviceKey(byte[] deviceKeyBytes);


    /**
     * Returns the 32-byte SHA-256 digest, or null if hashing throws.
     */
    public byte[] getSHA256(byte[] message){
        MessageDigest md;
        byte[] sha256Bytes;

        try{
            md = MessageDigest.getInstance("SHA-256");
            sha256Bytes = md.digest(message);
        } catch(Exception e) {
            sha256Bytes = null;
            e.printStackTrace();
        }

        return sha256Bytes;
    }   // end getSHA256()


    /**
     * Passes the native int result through unchanged.
     */
    public int importAttestationKey_1005(){
        return JniImportAttestationKey_1005();
    }   // end importAttestationKey_1005()

    private static native int JniImportAttestationKey_1005();


    /**
     * Decodes a PKCS#8 EC private key, builds its chain with getAttestationCertChain and stores
     * both under alias kid, usable only to sign or verify with SHA-256. Returns 0 on success; any
     * exception, including one from a null chain, returns the RPCode import error.
     */
    public int keyStoreImportECKeyPair(String kid, byte[] privKeyBytes, String pubCertBase64, String attCertBase64){
        try{
            // construct private key
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privKeyBytes);
            PrivateKey privKey = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC).generatePrivate(keySpec);

            // construct certificates
            X509Certificate[] chain = getAttestationCertChain(pubCertBase64, attCertBase64);

            // imports the private key and attestation certificate from in-memory byte array into the AndroidKeyStore
            KeyProtection.Builder keyProtBld = new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
            KeyProtection keyProtection = keyProtBld.setDigests(KeyProperties.DIGEST_SHA256).build();

            KeyStore.PrivateKeyEntry pkEntry = new KeyStore.PrivateKeyEntry(privKey, chain);
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");

            // The AndroidKeyStore must be loaded with a null parameter before entries can be set.
            ks.load(null);
            ks.setEntry(kid, pkEntry, keyProtection);

            SdkLog.d(tag, "imported keypair: " + kid);
            chain[0].getPublicKey();

            return 0;
        } catch(Exception e){
            e.printStackTrace();
        }

        return RPCode.TOKEN_ATT_ImportKeyExceptionJni;
    }   // end keyStoreImportECKeyPair()


    /**
     ******************************************
     * Callback methods for JNI C-implementation
     ******************************************
     */
    public void  test1(int value){
        SdkLog.d(tag, "test1() = " + value);
    }
}   // end UafCryptoJni{}
