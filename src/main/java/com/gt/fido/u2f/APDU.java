package com.gt.fido.u2f;

import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Holds the fields of one command APDU filled in by parseRequest. Only the extended-length form is
 * accepted.
 */
public class  APDU {

    public byte CLA;
    public byte INS;
    public byte P1;
    public byte P2;
    public int Le;		// Max.expected length of response data
    public int Lc;		// The number of bytes in the data field of command data.
    public byte[] mData;

    private final String tag = APDU.class.getSimpleName();


    /**
     * Appends the low 16 bits of retCode as SW1 and SW2 after the optional body. For example, a
     * null body with 0x6985 gives {0x69, 0x85}.
     */
    public byte[] createResponse(byte[] responseBytes, int retCode){
        ByteArrayOutputStream  bas;

        bas = new ByteArrayOutputStream();

        // add body
        if(responseBytes!= null && responseBytes.length>0) {
            bas.write(responseBytes, 0, responseBytes.length);
        }

        // add status bytes (SW1, SW2)
        bas.write((byte)(retCode >>8));
        bas.write((byte)(retCode & 0x00ff));

        responseBytes = bas.toByteArray();

        return responseBytes;
    }   // end createResponse()


    /**
     * Four bytes: two zero bytes followed by status 0x90 0x00.
     */
    public byte[] createUserCancelResponse(){
        byte[] retCode= new byte[4];
        retCode[retCode.length-2] = (byte)0x90;
        retCode[retCode.length-1] = (byte)0x00;
        return retCode;
    }   // end createUserCancelResponse


    /**
     * @return null- if parse error
     */
    public APDU parseRequest(byte[] apduRequest){

        // This object's fields are overwritten even when parsing later returns null.
        if(apduRequest == null || apduRequest.length <5)
            return null;

        CLA = apduRequest[0];
        INS = apduRequest[1];
        P1 = apduRequest[2];
        P2 = apduRequest[3];
        Le = 0;
        Lc = 0;
        mData = null;

        // A zero in byte 4 marks extended length. A nonzero byte is the short form and is
        // rejected.
        if(apduRequest[4] !=0){  // I don't handle short encoding messages (FIDO U2F always use extended encoding)
            Log.w(tag, "FIDO U2F should always use extended encoding");
            return null;
        }

        if(apduRequest.length < 7){
            Log.e(tag, "APDU invalid length: " + apduRequest.length);
            return null;
        }

        // extended encoding
        Lc = (apduRequest[5] << 8) & 0xff00 | (int) apduRequest[6] & 0xff;
        mData = new byte[Lc];
        // Total length must be exactly 7+Lc (no Le) or 7+Lc+2 (Le in the last two bytes).
        if(apduRequest.length == 7+Lc) {
            Le = 0;
        } else if(apduRequest.length == 7+Lc+2){
            Le = (apduRequest[apduRequest.length-2] << 8) & 0xff00;
            Le = Le | ((int) apduRequest[apduRequest.length-1] & 0xff);
        } else {
            Log.e(tag, "APDU invalid length: " + apduRequest.length);
            return null;
        }

        System.arraycopy(apduRequest, 7, mData, 0, Lc);

        String s = String.format("APDU parsed, INS=%02X, P1=%02X, Lc=%d", INS, P1, Lc);
        Log.d(tag, s);

        return this;
    }   // end parseRequest()
}
