package com.lorvalia.bluetooth;

/**
 * Checked exception thrown by the command parsers and encoders, carrying a GTBR error code next to
 * the message. Callers read the code through getErrorCode to tell the kinds of failure apart.
 */
public class GTBluetoothException extends Exception {
    public enum GTBR {
        UnknownError((byte)0xe0900000),
        ParameterError((byte)0xe0900001),
        UserIsNotExist((byte)0xe0900002),
        InvalidRequestLength((byte)0xe0900003),
        OperationNotInitialized((byte)0xe0900004),
        InvalidSerialNumber((byte)0xe0900005);

        private final byte code;
        GTBR(byte c) {
            this.code = c;
        }
        /**
         * Returns the byte held by the constant, set once through its constructor.
         */
        public byte getId() {
            return this.code;
        }
    }

    /**
     * Set once in the constructor and never changed afterwards; the constructor accepts null
     * without a check.
     */
    private GTBR errorCode;

    public GTBluetoothException(String message, GTBR errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public GTBR getErrorCode() {
        return errorCode;
    }
}
