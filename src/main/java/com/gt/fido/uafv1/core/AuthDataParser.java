/*
 * Reads fixed-offset fields out of the TAG_ASSERTION_INFO and TAG_COUNTERS child records of a
 * parsed TLV structure. Each static method finds its child record by tag and decodes bytes at
 * fixed offsets as little-endian values. Every failure is swallowed: the stack trace is printed
 * and a default is returned, which is 0 for the assertion-info readers and -1 for the counter
 * readers. A missing or short field therefore looks the same to callers as a real 0 or -1. No
 * state is kept between calls.
 */
package com.gt.fido.uafv1.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AuthDataParser {
    public static short getPublicKeyAlgAndEncoding(Tlv tlvKeyHandle) {
        short algEncode = 0;
        try {
            // A TLV whose own tag is TAG_UAFV1_AUTH_ASSERTION is refused; the exception is caught
            // below, so the result is 0.
            if (tlvKeyHandle.getTag() == UafConstants.TAG_UAFV1_AUTH_ASSERTION)
                throw new FidoException("field not defined: [PublicKeyAlgAndEncoding]");

            Tlv tlvAssInfo = tlvKeyHandle.findByTag(UafConstants.TAG_ASSERTION_INFO);
            if (tlvAssInfo == null)
                throw new FidoException("TAG_ASSERTION_INFO not found!");
            // Bytes 5 and 6 are read, so at least 7 bytes are required; the reported TLV length is
            // checked rather than the array size.
            if (tlvAssInfo.getLength() < 7)
                throw new FidoException("field missing: [PublicKeyAlgAndEncoding]");
            byte[] val = tlvAssInfo.getValue();
            // Little-endian short: val[5] is the low byte and is masked with 0xff so sign
            // extension cannot overwrite the high byte; for example val[5]=0x01 and val[6]=0x02
            // give 0x0201.
            algEncode = (short) ((val[6] << 8) | (val[5] & 0xff));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return algEncode;
    }

    public static byte getAssertionInfoByte(Tlv tlvKeyHandle) {
        byte assInfo = 0;
        try {
            Tlv tlvAssInfo = tlvKeyHandle.findByTag(UafConstants.TAG_ASSERTION_INFO);
            if (tlvAssInfo == null)
                throw new FidoException("TAG_ASSERTION_INFO not found!");
            // No length check here; a value shorter than 3 bytes throws
            // ArrayIndexOutOfBoundsException, which is caught, and 0 is returned.
            assInfo = tlvAssInfo.getValue()[2];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assInfo;
    }

    public static short getAssertionInfoShort(Tlv tlvKeyHandle) {
        short assInfo = 0;
        try {
            Tlv tlvAssInfo = tlvKeyHandle.findByTag(UafConstants.TAG_ASSERTION_INFO);
            if (tlvAssInfo == null)
                throw new FidoException("TAG_ASSERTION_INFO not found!");
            byte[] val = tlvAssInfo.getValue();
            // Same little-endian decoding over bytes 0 and 1; a value with fewer than 2 bytes ends
            // in the catch and yields 0.
            assInfo = (short) ((val[1] << 8) | (val[0] & 0xff));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assInfo;
    }

    public static short getAssertionInfoShortAt3(Tlv tlvKeyHandle) {
        short assInfo = 0;
        try {
            Tlv tlvAssInfo = tlvKeyHandle.findByTag(UafConstants.TAG_ASSERTION_INFO);
            if (tlvAssInfo == null)
                throw new FidoException("TAG_ASSERTION_INFO not found!");
            byte[] val = tlvAssInfo.getValue();
            // Little-endian short from bytes 3 (low) and 4 (high).
            assInfo = (short) ((val[4] << 8) | (val[3] & 0xff));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assInfo;
    }

    public static int getCounter4(Tlv tlvKeyHandle) {
        // -1 is kept as the result whenever the counter cannot be read.
        int counter = -1;
        try {
            Tlv tlvCounter = tlvKeyHandle.findByTag(UafConstants.TAG_COUNTERS);
            if (tlvCounter == null)
                throw new FidoException("TAG_COUNTERS not found!");
            // Wraps bytes 4 to 7 and reads them as a little-endian int; a value shorter than 8
            // bytes makes wrap throw, and the method returns -1.
            counter = ByteBuffer.wrap(tlvCounter.getValue(), 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return counter;
    }

    public static int getCounter0(Tlv tlvKeyHandle) {
        int counter = -1;
        try {
            Tlv tlvCounter = tlvKeyHandle.findByTag(UafConstants.TAG_COUNTERS);
            if (tlvCounter == null)
                throw new FidoException("TAG_COUNTERS not found!");
            // Reads the first four bytes little-endian; for example bytes 01 00 00 00 give 1.
            counter = ByteBuffer.wrap(tlvCounter.getValue(), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return counter;
    }
}
