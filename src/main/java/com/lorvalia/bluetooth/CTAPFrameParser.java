/*
 * Converts between a frame's byte form and a CTAPFrame that holds the command and the payload.
 * buildFrame writes the three-byte header and copies the payload after it. parseFrame reverses
 * this: it checks the header, maps the first byte to a frame command, decodes LEN through
 * parseDataLength and copies the payload out.
 */
package com.lorvalia.bluetooth;

import java.util.Arrays;

/**
 * Builds and reads frames: CMD(1) | LEN(2, big-endian, payload only) | payload.
 */
public class CTAPFrameParser {

    public static class CTAPFrame {
        public CTAPFrameConstants.Command frameCommand;
        public byte[] data;
    }

    public byte[] buildFrame(CTAPFrameConstants.Command command, byte[] data) {
        int length = (data == null) ? 0 : data.length;
        // A null payload counts as empty and gives a header-only frame of 3 bytes.
        byte[] frame = new byte[3 + length];
        frame[0] = command.getId();
        // LEN is written high byte first: a 300-byte payload gives 0x01, 0x2C.
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        if (length > 0) System.arraycopy(data, 0, frame, 3, length);
        return frame;
    }

    public int parseDataLength(byte high, byte low) {
        // Masking with 0xFF stops bytes above 0x7F from sign-extending: 0x01, 0xFF gives 511
        // rather than a negative value.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * A frame shorter than its header or whose payload does not match LEN gives
     * InvalidRequestLength; an unknown CMD gives ParameterError.
     */
    public CTAPFrame parseFrame(byte[] bytes) throws GTBluetoothException {
        if (bytes == null || bytes.length < 3) {
            throw new GTBluetoothException("The frame is too short.", GTBluetoothException.GTBR.InvalidRequestLength);
        }
        CTAPFrame frame = new CTAPFrame();
        for (CTAPFrameConstants.Command command : CTAPFrameConstants.Command.values()) {
            if (command.getId() == bytes[0]) frame.frameCommand = command;
        }
        if (frame.frameCommand == null) {
            throw new GTBluetoothException("Unknown frame command.", GTBluetoothException.GTBR.ParameterError);
        }
        int length = parseDataLength(bytes[1], bytes[2]);
        // The length must match exactly, so both extra trailing bytes and a short payload are
        // rejected.
        if (bytes.length != 3 + length) {
            throw new GTBluetoothException("The frame length does not match.", GTBluetoothException.GTBR.InvalidRequestLength);
        }
        frame.data = Arrays.copyOfRange(bytes, 3, bytes.length);
        return frame;
    }
}
