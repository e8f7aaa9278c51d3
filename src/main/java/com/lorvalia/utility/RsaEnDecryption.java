/*
 * Performs one-block RSA with PKCS#1 v1.5 padding. Decrypt rebuilds a private key from PKCS#8
 * bytes and encrypt rebuilds a public key from X.509 bytes, the encodings KeyPairHelper returns.
 */
package com.lorvalia.utility;

import com.lorvalia.utility.log.Logger;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEnDecryption {

    public static final String RSA = "RSA";


    /**
     * keyBytes must be PKCS#8 or InvalidKeySpecException is thrown; ciphertext from a different
     * key fails with BadPaddingException.
     */
    public final static byte[] decrypt(byte[] keyBytes, byte[] secretMsg)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Logger.d("RsaEnDecryption", "decrypt");

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        PrivateKey privateKey = KeyFactory.getInstance(RSA).generatePrivate(keySpec);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        return cipher.doFinal(secretMsg);
    }

    /**
     * Input is limited to the modulus size minus 11 bytes, for example 256 − 11 = 245 bytes with a
     * 2048-bit key; longer input throws IllegalBlockSizeException. Output is always the modulus
     * length, and the random padding makes each ciphertext differ.
     */
    public final static byte[] encrypt(byte[] keyBytes, byte[] plainMsg)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Logger.d("RsaEnDecryption", "encrypt");
        
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        PublicKey publicKey = KeyFactory.getInstance(RSA).generatePublic(keySpec);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        return cipher.doFinal(plainMsg);
    }

}
