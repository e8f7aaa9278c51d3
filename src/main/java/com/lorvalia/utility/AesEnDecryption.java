/*
 * Performs one-shot AES in CBC mode with PKCS7 padding, with one static method to decrypt and one
 * to encrypt. Both build the key and IV from raw bytes and return the whole result from a single
 * doFinal.
 */
package com.lorvalia.utility;

import com.lorvalia.utility.log.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEnDecryption {

    /**
     * Key length picks the AES variant: 32 bytes gives AES-256 and 16 gives AES-128. The IV must
     * be 16 bytes or init throws; a wrong key or damaged data usually shows up as
     * BadPaddingException.
     */
    public final static byte[] algorithmPKCS1Aes256Decrypt(byte[] keyBytes, byte[] ivBytes, byte[] encryptMsg)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Logger.d("AesEnDecryption", "decrypt");

        AlgorithmParameterSpec ivParameter = new IvParameterSpec(ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameter);
        return cipher.doFinal(encryptMsg);
    }

    /**
     * Output is padded up to the next 16-byte block, so 20 bytes become 32 and 16 bytes also
     * become 32 because a full padding block is added.
     */
    public final static byte[] algorithmPKCS1Aes256Encrypt(byte[] keyBytes, byte[] ivBytes, byte[] plainMsg)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Logger.d("AesEnDecryption", "encrypt");

        AlgorithmParameterSpec ivParameter = new IvParameterSpec(ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameter);
        return cipher.doFinal(plainMsg);
    }
}
