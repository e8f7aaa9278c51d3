/*
 * Returns the 32-byte SHA-256 digest of a whole byte array in one call.
 */
package com.lorvalia.utility;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha {
    /**
     * A new MessageDigest is made on each call, so no state is shared between calls.
     */
    public static byte[] sha256(@NonNull byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(bytes);
        return messageDigest.digest();
    }
}
