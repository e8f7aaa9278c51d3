/*
 * Holds the outcome of one FIDO command for its caller: type, command byte, status code, key and
 * app identifiers, and ready-made byte arrays for the positive and negative user-presence
 * responses and for keep-alive. For U2F, responses are built with APDU.createResponse, which
 * appends the status code as two big-endian bytes.
 */
package com.gt.fido.u2f;

import android.util.Log;

import com.gt.fido.uafv1.client.DEBUG;

public class FidoResult {

    public static final byte TYPE_U2F = 1;
    public static final byte TYPE_FIDO2 = 2;
    public static final byte CMD_UNKNOWN = 0;

    public byte fidoType;
    public byte fidoCmd;
    public int fidoRetCode;
    public String keyId;
    public String appId;
    public boolean isUPRequired;
    public byte[] UPPosResp;
    public byte[] UPNegResp;
    public byte[] keepAlive;


    public FidoResult(){
    }

    public void showDebugInfo(){
        StringBuilder sb = new StringBuilder();

        sb.append("\n");
        sb.append("fidoType     : " + (fidoType==TYPE_U2F ? "U2F" : "FIDO2") + "\n");
        sb.append("fidoCmd      : " + String.format("0x%02X", fidoCmd) + "\n");
        sb.append("fidoRetCode  : " + String.format("0x%04X", fidoRetCode) + "\n");
        sb.append("appId        : " + appId + "\n");
        sb.append("keyId        : " + keyId + "\n");
        sb.append("isUPRequired : " + isUPRequired + "\n");
        sb.append("UPPosResp    : " + DEBUG.showBytes(UPPosResp) + "\n");
        sb.append("UPNegResp    : " + DEBUG.showBytes(UPNegResp) + "\n");
        sb.append("keepAlive    : " + DEBUG.showBytes(keepAlive) + "\n");

        Log.d("FidoResult", sb.toString());
    }

    /**
     * Resets to a U2F result with an unknown command and no user-presence step; the positive
     * response is only the status bytes, e.g. retCode 0x6985 gives {0x69,0x85}. keyId is left as
     * it was.
     */
    public FidoResult u2f_createDefaultResult(int retCode){
        this.fidoType = TYPE_U2F;
        this.fidoCmd = CMD_UNKNOWN;
        this.fidoRetCode = retCode;
        this.appId = null;
        this.isUPRequired = false;
        UPPosResp = new APDU().createResponse(null, retCode);
        UPNegResp = null;
        keepAlive = null;

        return this;
    }   // end u2f_createDefaultResult

    /**
     * Appends the status to the body, e.g. {0x01,0x02} with 0x9000 gives {0x01,0x02,0x90,0x00}.
     */
    public FidoResult u2f_setPosResponse(byte[] response, int retCode){
        APDU apdu = new APDU();

        fidoRetCode = retCode;
        UPPosResp = apdu.createResponse(response, retCode);
        return this;
    }   // end u2f_setPosResponse()


}
