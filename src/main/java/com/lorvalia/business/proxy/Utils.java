/*
 * Hex, SHA-256 and ECDSA helpers for signing request bodies. generateSignatureKeyPair creates a
 * P-256 key pair and returns both keys as hex. generateSignatureToken takes the private-key hex
 * back through hex2Byte, hashes the body with getSHA256 and signs that digest. Failures are logged
 * and turned into null or empty results instead of exceptions.
 */
package com.lorvalia.business.proxy;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class Utils {
    /**
     * Positions of the public and private key hex in the array returned by
     * generateSignatureKeyPair.
     */
    public static final int SIGNATURE_PUB_KEY_INDEX = 0;
    public static final int SIGNATURE_PRI_KEY_INDEX = 1;

    public static String byte2Hex(byte[] b) {
        // String Buffer can be used instead
        String hs = "";
        String stmp = "";

        // A null array gives an empty string, never null.
        if (b == null) return hs;

        for (int n = 0; n < b.length; n++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
            // byte yields exactly two lowercase digits: 0x0A gives 266, "10a", "0a"; byte -1 masks
            // to 255, gives 511, "1ff", "ff".
            stmp = (Integer.toString((b[n] & 0XFF) + 0x100, 16)).substring(1);
            hs = hs + stmp;
        }
        return hs;
    }

    /** Generate EC key pair. The first element in the result is public key hex. The second element is private key hex.*/
    public static String[] generateSignatureKeyPair() {
        KeyPairGenerator keyGen = null;
        try {
            keyGen = KeyPairGenerator.getInstance("EC");
            keyGen.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
            KeyPair kpSubject = keyGen.generateKeyPair();
            byte[] pubKey = kpSubject.getPublic().getEncoded();
            byte[] priKey = kpSubject.getPrivate().getEncoded();
            // getEncoded yields X.509 bytes for the public key and PKCS#8 bytes for the private
            // key, the format generateSignatureToken's key spec expects.
            return new String[]{Utils.byte2Hex(pubKey), Utils.byte2Hex(priKey)};

        } catch (NoSuchAlgorithmException e) {
            Log.e("Utils", "Meet exception when it's trying to generate EC key. " + e);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e("Utils", "Meet exception when it's trying to generate EC key. " + e);
        }
        // Reached only when EC or the secp256r1 curve is unavailable.
        return null;
    }

    public static String generateSignatureToken(String priKeyHex, String body) {

        byte[] priKeyBytes = Utils.hex2Byte(priKeyHex);
        byte[] sha256Body = getSHA256(body.getBytes(StandardCharsets.UTF_8));

        StringBuilder signatureBase64 = new StringBuilder();
        try {
            java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance("EC");
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // The key hex must be PKCS#8, as produced by generateSignatureKeyPair.
            signature.initSign(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(priKeyBytes)));
            // The signed data is the 32-byte body digest, which SHA256withECDSA hashes again, so a
            // verifier must feed the same digest, not the raw body.
            signature.update(sha256Body);
            byte[] signatureBytes = signature.sign();
            // URL-safe encoding without padding chars or line wraps
            signatureBase64.append(Base64.encodeToString(signatureBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
        }
        // On any caught exception nothing was appended, so an empty string is returned.
        return signatureBase64.toString();
    }

    public static byte[] getSHA256(byte[] data) {
        byte[] result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            result = messageDigest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static byte[] hex2Byte(String src) {
        // An odd-length string drops its last character: "abc" gives the single byte 0xab.
        byte[] res = new byte[src.length() / 2];

        for (int i = 0; i < res.length; i++) {
            int pos = i * 2;
            // parseInt gives 0 to 255 and the cast wraps values above 127, so "ff" becomes -1.
            res[i] = (byte) Integer.parseInt(src.substring(pos, pos + 2), 16);
        }

        return res;
    }

    public static String hex2String(String hex) {
        StringBuilder sb = new StringBuilder();
        // Each pair becomes one char of value 0 to 255 with no charset decoding; an odd length
        // makes the last substring throw.
        for( int i=0; i<hex.length(); i+=2 ){
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);
        }
        return sb.toString();
    }

    public static String string2Hex( String word, String charsetName ) throws UnsupportedEncodingException {
        byte[] b = word.getBytes(charsetName);
        // Signum 1 reads the bytes as unsigned; %040x left-pads with zeros to at least 40 digits,
        // so "A" in UTF-8 gives 38 zeros then "41", and leading zero bytes of the input vanish
        // into that padding.
        return String.format("%040x", new BigInteger(1, b));
    }
}
