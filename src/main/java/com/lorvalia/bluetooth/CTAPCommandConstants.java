package com.lorvalia.bluetooth;

/**
 * Values of the Msg command layer. A Msg payload is the command code followed by a CBOR map; a
 * reply is ResponseStatus.Success followed by a CBOR map, or one status byte. The codes 0x8B and
 * 0x91 to 0x96 are the ones the code names; the other codes are set here. The status bytes follow
 * the CTAP status codes of the same meaning.
 */
public class CTAPCommandConstants {
    public enum Command {
        GetDeviceInfo(0x81),
        RegisterCredentialSecureInit(0x84),
        RegisterCredentialSecureFinal(0x85),
        RequestCredentialSecure(0x86),
        ResponseStatus(0x8A),
        RequestCPSecure(0x8B),
        RegisterCDFAndCPSecureInitV2(0x90),
        RegisterCDFAndCPSecureFinalV2(0x91),
        RequestCDFV2(0x92),
        RegisterCDFAndCPSecureFinalV3_0x93(0x93),
        RegisterCredentialSecureFinalV2_0x94(0x94),
        RequestCredentialSecureV2(0x95),
        RegisterHybridInit_0x96(0x96);

        private final byte id;

        Command(int id) {
            this.id = (byte) id;
        }

        public static Command fromId(byte id) {
            for (Command c : values()) if (c.id == id) return c;
            return null;
        }
    }

    public enum ResponseStatus {
        Success(0x00),
        UnsupportedCommand(0x01),       // CTAP1_ERR_INVALID_COMMAND
        ParameterError(0x02),           // CTAP1_ERR_INVALID_PARAMETER
        OperationNotInitialized(0x04),  // CTAP1_ERR_INVALID_SEQ
        ProcessingCommand(0x21),        // CTAP2_ERR_PROCESSING
        UserAuthenticationFailure(0x27),// CTAP2_ERR_OPERATION_DENIED
        CanceledByUsers(0x2D),          // CTAP2_ERR_KEEPALIVE_CANCEL
        UserNotRegistered(0x2E),        // CTAP2_ERR_NO_CREDENTIALS
        UserAuthenticationTimeout(0x2F),// CTAP2_ERR_USER_ACTION_TIMEOUT
        UnableToAcceptRegistration(0x30),// CTAP2_ERR_NOT_ALLOWED
        SecureLockNotActivated(0x35),   // CTAP2_ERR_PIN_NOT_SET
        AuthenticatorUnprotected(0x36), // CTAP2_ERR_PIN_REQUIRED
        UnknownError(0x7F),             // CTAP1_ERR_OTHER
        InvalidSerialNumber(0xF0);      // vendor range

        private final byte id;

        ResponseStatus(int id) {
            this.id = (byte) id;
        }

        public byte getId() {
            return id;
        }
    }

    public enum OperationStatus {
        Success(0), Failed(1), Timeout(2), OtherError(3);

        private final int id;

        OperationStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static OperationStatus fromId(int id) {
            for (OperationStatus s : values()) if (s.id == id) return s;
            return null;
        }
    }

    public enum Platform {
        Windows(1), WindowsCompanionDevice(2), Mac(3);

        private final int id;

        Platform(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static Platform fromId(int id) {
            for (Platform p : values()) if (p.id == id) return p;
            return null;
        }
    }

    public enum DeviceStats {
        AcceptAllCommands(0), UnableToAcceptRegistration(1);

        private final int id;

        DeviceStats(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum ProcessStatus {
        Success(0), GeneralError(1), NoInternet(2);

        private final int id;

        ProcessStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum Operation {
        Register(1), Request(2);

        private final int id;

        Operation(int id) {
            this.id = id;
        }

        public static Operation fromId(int id) {
            for (Operation o : values()) if (o.id == id) return o;
            return null;
        }
    }
}
