/*
 * Stand-in for the native library gtuafcrypto (libgtuafcrypto.so), which cannot be had. The build
 * compiles it with gcc for the machine it runs on. It implements the natives of
 * com.gt.fido.crypto.UafCryptoJni that the jobs reach:
 *  - JniInitJavaCallback keeps the UafCryptoJni object for the callbacks;
 *  - JniImportAttestationKey_1005 hands the attestation key of AAID 0019#1005 (EC P-256, PKCS#8 DER)
 *    and its certificate to UafCryptoJni.keyStoreImportECKeyPair, which puts them into the Android
 *    key store under "ecdsa_pri.ATT_0019_1005", and returns that call's result (0, or 20427).
 * The key is a stand-in made once with keytool, with a self-signed X.509 certificate
 * "CN=GO-Trust new BioSE 0019#1005 attestation (stand-in)"; the same certificate is the asset
 * 0019#1005.crt and the attestation root in the asset 0019#1005.json. It is passed as both the key's
 * own certificate and the attestation certificate.
 */
#include <jni.h>

static jobject javaProvider;

static const unsigned char attKeyPkcs8[] = {
    0x30, 0x41, 0x02, 0x01, 0x00, 0x30, 0x13, 0x06, 0x07, 0x2a, 0x86, 0x48,
    0xce, 0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, 0x86, 0x48, 0xce, 0x3d, 0x03,
    0x01, 0x07, 0x04, 0x27, 0x30, 0x25, 0x02, 0x01, 0x01, 0x04, 0x20, 0x09,
    0x9b, 0xb8, 0x9c, 0x13, 0xf3, 0x57, 0x2a, 0x3a, 0x29, 0xbe, 0x25, 0x43,
    0x8a, 0x8f, 0x5f, 0x72, 0x31, 0xe5, 0xda, 0xb1, 0x9f, 0xe4, 0x04, 0x3f,
    0xed, 0x01, 0xee, 0xb5, 0xd4, 0x76, 0x00
};

static const char attCertBase64[] =
    "MIIBlTCCATugAwIBAgIIVKT+xcfreGQwCgYIKoZIzj0EAwIwPjE8MDoGA1UEAwwzR08tVHJ1c3QgbmV3IEJpb1NFIDAwMTkjMTAwNSBhdHRlc3RhdGlvbiAoc3RhbmQtaW4pMCAXDTIwMDEwMTA3MDI1OFoYDzIxMTkxMjA4MDcwMjU4WjA+MTwwOgYDVQQDDDNHTy1UcnVzdCBuZXcgQmlvU0UgMDAxOSMxMDA1IGF0dGVzdGF0aW9uIChzdGFuZC1pbikwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATC824ARLM33PHhdRUW7i1b2pcyFSoFh2wi4TL4BRLqF9SLQaXKUT0uGJiSC9ZqxWhbT/7gFkkSc4D8uEbo8IRzoyEwHzAdBgNVHQ4EFgQU7jPV7GRA+9tDv0OoqLfrsluUsxMwCgYIKoZIzj0EAwIDSAAwRQIhAKyiuIRpge4PL4DE1uL3cO5qxZvf+NQNEptvkMZpReSKAiBkUTq1tKb+PV0IJ0HHDWcnXyxLnWFCMI72Cfm7r2ibqQ==";

JNIEXPORT jint JNICALL Java_com_gt_fido_crypto_UafCryptoJni_JniInitJavaCallback(JNIEnv *env, jclass cls, jobject provider) {
    if (javaProvider != NULL)
        (*env)->DeleteGlobalRef(env, javaProvider);
    javaProvider = (*env)->NewGlobalRef(env, provider);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_gt_fido_crypto_UafCryptoJni_JniImportAttestationKey_11005(JNIEnv *env, jclass cls) {
    jclass providerClass = (*env)->GetObjectClass(env, javaProvider);
    jmethodID import = (*env)->GetMethodID(env, providerClass, "keyStoreImportECKeyPair",
            "(Ljava/lang/String;[BLjava/lang/String;Ljava/lang/String;)I");
    jbyteArray key;
    jstring cert;

    if (import == NULL)
        return 20427;
    key = (*env)->NewByteArray(env, sizeof attKeyPkcs8);
    (*env)->SetByteArrayRegion(env, key, 0, sizeof attKeyPkcs8, (const jbyte *) attKeyPkcs8);
    cert = (*env)->NewStringUTF(env, attCertBase64);
    return (*env)->CallIntMethod(env, javaProvider, import, (*env)->NewStringUTF(env, "ecdsa_pri.ATT_0019_1005"),
            key, cert, cert);
}
