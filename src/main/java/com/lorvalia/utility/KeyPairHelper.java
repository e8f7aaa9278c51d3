/*
 * Creates RSA key pairs and returns their standard encoded forms as byte arrays.
 */
package com.lorvalia.utility;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class KeyPairHelper {

    /**
     * keysize is in bits, for example 2048.
     */
    public static KeyPair generateRSAKeyPair(int keysize) throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(keysize);
        return kpg.genKeyPair();
    }

    /**
     * The private key comes back as PKCS#8 and the public key as X.509 bytes, the formats that
     * RsaEnDecryption reads.
     */
    public static byte[] getPrivateKey(KeyPair keyPair) {
        return ((RSAPrivateKey) keyPair.getPrivate()).getEncoded();
    }

    public static byte[] getPublicKey(KeyPair keyPair) {
        return ((RSAPublicKey) keyPair.getPublic()).getEncoded();
    }
}
