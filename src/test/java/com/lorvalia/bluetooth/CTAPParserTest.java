/*
 * Covers CTAPFrameParser building and parsing frames, CTAPCommandParser splitting a command byte
 * from its data, and the error codes each raises for short, truncated or unknown input. frameError
 * and commandError return the GTBR code from the thrown GTBluetoothException, and they fail the
 * test if parsing succeeds.
 */
package com.lorvalia.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CTAPParserTest {
    private static GTBluetoothException.GTBR frameError(int... ints) {
        byte[] frame = new byte[ints.length];
        // The ints are narrowed to bytes so that values such as 0x83 can be written without casts.
        for (int i = 0; i < ints.length; i++) frame[i] = (byte) ints[i];
        try {
            new CTAPFrameParser().parseFrame(frame);
        } catch (GTBluetoothException e) {
            return e.getErrorCode();
        }
        // Reached only when parsing did not throw.
        throw new AssertionError("parsed");
    }

    private static GTBluetoothException.GTBR commandError(byte... msg) {
        try {
            new CTAPCommandParser().parseCommand(msg);
        } catch (GTBluetoothException e) {
            return e.getErrorCode();
        }
        throw new AssertionError("parsed");
    }

    @Test
    public void frameRoundTripKeepsLongPayload() throws Exception {
        byte[] payload = new byte[300];
        payload[299] = 7;
        CTAPFrameParser parser = new CTAPFrameParser();
        byte[] frame = parser.buildFrame(CTAPFrameConstants.Command.Msg, payload);
        // The frame header is the command byte 0x83 followed by the payload length in big-endian
        // order: 0x01 0x2C is 1 × 256 + 44 = 300.
        assertArrayEquals(new byte[]{(byte) 0x83, 0x01, 0x2C}, new byte[]{frame[0], frame[1], frame[2]});
        CTAPFrameParser.CTAPFrame parsed = parser.parseFrame(frame);
        assertEquals(CTAPFrameConstants.Command.Msg, parsed.frameCommand);
        // All 300 bytes come back, including the nonzero last byte.
        assertArrayEquals(payload, parsed.data);
    }

    @Test
    public void frameErrors() {
        // Two bytes are too few for the three-byte header.
        assertEquals(GTBluetoothException.GTBR.InvalidRequestLength, frameError(0x83, 0));
        // The header declares 5 bytes of payload, but only 2 follow.
        assertEquals(GTBluetoothException.GTBR.InvalidRequestLength, frameError(0x83, 0, 5, 1, 2));
        // 0x99 is not a known frame command.
        assertEquals(GTBluetoothException.GTBR.ParameterError, frameError(0x99, 0, 0));
    }

    @Test
    public void commandSplitsCodeFromData() throws Exception {
        // The first byte selects the command, and the rest of the message is its data.
        CTAPCommandParser.CTAPCommand command = new CTAPCommandParser().parseCommand(new byte[]{(byte) 0x95, (byte) 0xA0});
        assertEquals(CTAPCommandConstants.Command.RequestCredentialSecureV2, command.command);
        assertArrayEquals(new byte[]{(byte) 0xA0}, command.data);
        // An empty message has no command byte.
        assertEquals(GTBluetoothException.GTBR.InvalidRequestLength, commandError());
        // 0x7E is not a known command code.
        assertEquals(GTBluetoothException.GTBR.ParameterError, commandError((byte) 0x7E, (byte) 0xA0));
    }
}
