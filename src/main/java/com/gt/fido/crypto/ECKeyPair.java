/*
 * Holds an EC private and public key together with a string tag for the private key. The default
 * tag is PRIKEY_TAG_PREFIX followed by the current time in milliseconds; a caller-chosen tag can
 * be given instead.
 */
package com.gt.fido.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

public class ECKeyPair {

    private String priKeyTag;

    private PrivateKey privateKey;

    private PublicKey publicKey;

    public static final String PRIKEY_TAG_PREFIX = "ecdsa_pri.";

    public static final String PUBKEY_TAG_PREFIX = "ecdsa_pub.";

    public ECKeyPair() {
        priKeyTag = PRIKEY_TAG_PREFIX + System.currentTimeMillis();
    }

    public ECKeyPair(String keyTag) {
        priKeyTag = keyTag;
    }

    public static int getKeyTagLength() {
        // Measures a freshly made default tag in the platform charset: the 10 prefix bytes plus
        // the digits of the current millisecond count.
        return new ECKeyPair().getPriKeyTag().getBytes().length;
    }

    public String getPriKeyTag() {
        return priKeyTag;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public byte[] getPubkey_DER() {
        if (publicKey == null)
            return null;

        return publicKey.getEncoded(); // publicKey is stored as DER already
    }

    public byte[] getPubkey_RAW() {
        return null;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }
}
