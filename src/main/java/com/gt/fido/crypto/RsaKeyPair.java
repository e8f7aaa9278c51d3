/*
 * Carries native key handles and the raw modulus and exponent of an RSA public key, encodes the
 * public key as a DER SEQUENCE of two INTEGERs, and derives an ID as URL-safe Base64 of
 * TokenApi.getSHA256 over the modulus.
 */
package com.gt.fido.crypto;

import com.gt.common.Base64Util;

public class RsaKeyPair {

    public Long privatekey_handle;

    public Long publickey_handle;

    public byte[] publickey_mod;

    public byte[] publickey_exp;

    public byte[] getPubkeyDER() {
        if (publickey_mod == null || publickey_exp == null)
            return null;
        // Both arrays are passed as they are; the INTEGER constructor zeroes any array it pads or
        // trims.
        Asn1Object modulus = new Asn1Object(Asn1Object.INTEGER, publickey_mod);
        Asn1Object exponent = new Asn1Object(Asn1Object.INTEGER, publickey_exp);
        Asn1Object root = new Asn1Object();
        root.addSubObject(modulus).addSubObject(exponent);
        return root.toDER();
    }

    public String getPubkeyID() {
        if (publickey_mod == null)
            return null;
        return Base64Util.encodeBase64UrlSafe(TokenApi.getSHA256(publickey_mod));
    }

    public void setNotFound() {
        privatekey_handle = null;
        publickey_handle = null;
        publickey_mod = null;
        publickey_exp = null;
    }
}
