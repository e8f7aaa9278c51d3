package com.gt.fido.u2f;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.gt.fido.crypto.ECKeyPair;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.crypto.TokenApiReturn;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * U2F (FIDO U2F raw messages, extended-length APDUs) token. Each registration gets a new P-256 key
 * in the TokenApi key store; the key handle is the key tag followed by the application parameter,
 * and the application is also stored under the key tag, so a key signs only for its own application.
 * The attestation certificate is self-signed by the registered key, with the device identifier
 * as its serial number.
 */
public class U2FProcessor {
    private static final byte INS_REGISTER = 0x01;
    private static final byte INS_AUTHENTICATE = 0x02;
    private static final byte INS_VERSION = 0x03;
    private static final byte P1_CHECK_ONLY = 0x07;
    private static final byte P1_DONT_ENFORCE_UP = 0x08;
    private static final int SW_NO_ERROR = 0x9000;
    private static final int SW_CONDITIONS_NOT_SATISFIED = 0x6985;
    private static final int SW_WRONG_DATA = 0x6A80;
    private static final int SW_WRONG_LENGTH = 0x6700;
    private static final int SW_INS_NOT_SUPPORTED = 0x6D00;
    private static final int SW_UNKNOWN = 0x6F00;
    private static final byte[] OID_ECDSA_SHA256 = {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02};

    private final String tag = U2FProcessor.class.getSimpleName();
    private final Context context;
    private final byte[] deviceId;
    private final TokenApi tokenApi;

    public U2FProcessor(Context context, byte[] deviceId) {
        this.context = context;
        this.deviceId = deviceId;
        this.tokenApi = new TokenApi(context).init();
    }

    /**
     * UPPosResp is the reply once the user is present (or the only reply when isUPRequired is
     * false), UPNegResp the reply when the user declines.
     */
    public FidoResult processU2FRequest(byte[] request) {
        FidoResult result = new FidoResult().u2f_createDefaultResult(SW_WRONG_LENGTH);
        APDU apdu = new APDU().parseRequest(request);
        if (apdu == null) return result;
        try {
            switch (apdu.INS) {
                case INS_REGISTER:
                    return register(apdu, result);
                case INS_AUTHENTICATE:
                    return authenticate(apdu, result);
                case INS_VERSION:
                    return result.u2f_setPosResponse("U2F_V2".getBytes(), SW_NO_ERROR);
                default:
                    return result.u2f_createDefaultResult(SW_INS_NOT_SUPPORTED);
            }
        } catch (Exception e) {
            Log.e(tag, "processU2FRequest failed", e);
            return result.u2f_createDefaultResult(SW_UNKNOWN);
        }
    }

    private FidoResult register(APDU apdu, FidoResult result) throws Exception {
        if (apdu.Lc != 64) return result;
        byte[] challenge = Arrays.copyOfRange(apdu.mData, 0, 32);
        byte[] application = Arrays.copyOfRange(apdu.mData, 32, 64);

        ECKeyPair keyPair = new ECKeyPair();
        TokenApiReturn generated = tokenApi.generate_KeyPair_EC(keyPair);
        if (generated.ck_rv != 0) return result.u2f_createDefaultResult(SW_UNKNOWN);
        byte[] spki = keyPair.getPubkey_DER();
        byte[] publicKey = Arrays.copyOfRange(spki, spki.length - 65, spki.length); // 0x04 | X | Y
        byte[] keyHandle = concat(keyPair.getPriKeyTag().getBytes(), application);
        tokenApi.createSimpleObject(keyPair.getPriKeyTag(), application, false);

        byte[] certificate = selfSignedCertificate(keyPair, spki);
        byte[] signature = sign(keyPair, concat(new byte[]{0x00}, application, challenge, keyHandle, publicKey));
        byte[] response = concat(new byte[]{0x05}, publicKey, new byte[]{(byte) keyHandle.length}, keyHandle,
                certificate, signature);
        return upResult(result, INS_REGISTER, application, keyHandle, true, response);
    }

    private FidoResult authenticate(APDU apdu, FidoResult result) throws Exception {
        if (apdu.Lc < 65 || apdu.Lc != 65 + (apdu.mData[64] & 0xFF)) return result;
        byte[] challenge = Arrays.copyOfRange(apdu.mData, 0, 32);
        byte[] application = Arrays.copyOfRange(apdu.mData, 32, 64);
        byte[] keyHandle = Arrays.copyOfRange(apdu.mData, 65, apdu.Lc);

        ECKeyPair keyPair = null;
        if (keyHandle.length > 32 && Arrays.equals(application,
                Arrays.copyOfRange(keyHandle, keyHandle.length - 32, keyHandle.length))) {
            keyPair = new ECKeyPair(new String(keyHandle, 0, keyHandle.length - 32));
            if (!Arrays.equals(application, (byte[]) tokenApi.getSimpleObjectValue(keyPair.getPriKeyTag()).extra)
                    || tokenApi.findECKeyPair_usingKeyTag(keyPair).ck_rv != 0) keyPair = null;
        }
        if (keyPair == null) return result.u2f_createDefaultResult(SW_WRONG_DATA);
        if (apdu.P1 == P1_CHECK_ONLY) return result.u2f_createDefaultResult(SW_CONDITIONS_NOT_SATISFIED);

        byte[] counter = ByteBuffer.allocate(4).putInt(nextCounter()).array();
        byte[] presence = {(byte) (apdu.P1 == P1_DONT_ENFORCE_UP ? 0x00 : 0x01)};
        byte[] signature = sign(keyPair, concat(application, presence, counter, challenge));
        return upResult(result, INS_AUTHENTICATE, application, keyHandle, apdu.P1 != P1_DONT_ENFORCE_UP,
                concat(presence, counter, signature));
    }

    private FidoResult upResult(FidoResult result, byte cmd, byte[] application, byte[] keyHandle,
                                boolean upRequired, byte[] response) {
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        result.fidoCmd = cmd;
        result.appId = Base64.encodeToString(application, flags);
        result.keyId = Base64.encodeToString(keyHandle, flags);
        result.isUPRequired = upRequired;
        result.UPNegResp = new APDU().createResponse(null, SW_CONDITIONS_NOT_SATISFIED);
        return result.u2f_setPosResponse(response, SW_NO_ERROR);
    }

    private int nextCounter() {
        SharedPreferences prefs = context.getSharedPreferences("U2F", Context.MODE_PRIVATE);
        int counter = prefs.getInt("counter", 0) + 1;
        prefs.edit().putInt("counter", counter).commit();
        return counter;
    }

    private byte[] sign(ECKeyPair keyPair, byte[] data) throws Exception {
        TokenApiReturn signed = tokenApi.doSign_ECDSA(keyPair, data);
        if (signed.ck_rv != 0) throw new Exception("doSign_ECDSA: " + signed.err_desc);
        return (byte[]) signed.extra;
    }

    /**
     * X.509 v3 certificate, issuer = subject = CN=U2F Token, signed with ECDSA-SHA256.
     */
    private byte[] selfSignedCertificate(ECKeyPair keyPair, byte[] spki) throws Exception {
        byte[] algorithm = der(0x30, der(0x06, OID_ECDSA_SHA256));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 0x04, 0x03}),
                der(0x0C, "U2F Token".getBytes()))));
        byte[] validity = der(0x30, der(0x17, "200101000000Z".getBytes()), der(0x17, "491231235959Z".getBytes()));
        byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[]{0x02})),
                der(0x02, new BigInteger(1, deviceId).toByteArray()), algorithm, name, validity, name, spki);
        return der(0x30, tbs, algorithm, der(0x03, concat(new byte[]{0x00}, sign(keyPair, tbs))));
    }

    private static byte[] der(int tagByte, byte[]... parts) {
        byte[] content = concat(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tagByte);
        if (content.length >= 0x100) out.write(0x82);
        if (content.length >= 0x100) out.write(content.length >> 8);
        else if (content.length >= 0x80) out.write(0x81);
        out.write(content.length);
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
