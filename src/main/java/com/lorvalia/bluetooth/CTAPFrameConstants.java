package com.lorvalia.bluetooth;

/**
 * Frame layer values. A frame is CMD(1) | LEN(2, big-endian) | payload. Ping, KeepAlive, Msg and
 * Error and the error codes are those of the FIDO CTAP BLE framing. Fido2 carries the standard
 * FIDO messages (U2F APDUs) next to the Msg commands, under the CTAPHID CBOR code 0x90.
 */
public class CTAPFrameConstants {
    public enum Command {
        Ping((byte) 0x81),
        KeepAlive((byte) 0x82),
        Msg((byte) 0x83),
        Fido2((byte) 0x90),
        Error((byte) 0xBF);

        private final byte id;

        Command(byte id) {
            this.id = id;
        }

        public byte getId() {
            return id;
        }
    }

    /**
     * Payload of an Error frame.
     */
    public enum ResponseFrameErrorStatus {
        InvalidCommand((byte) 0x01),
        InvalidParameters((byte) 0x02),
        InvalidLength((byte) 0x03),
        UnknownError((byte) 0x7F);

        private final byte id;

        ResponseFrameErrorStatus(byte id) {
            this.id = id;
        }

        public byte getId() {
            return id;
        }
    }
}
