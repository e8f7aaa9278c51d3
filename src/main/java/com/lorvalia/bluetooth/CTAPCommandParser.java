package com.lorvalia.bluetooth;

import java.util.Arrays;

/**
 * Splits a Msg payload into its command code (first byte) and the command's CBOR data.
 */
public class CTAPCommandParser {

    public static class CTAPCommand {
        public CTAPCommandConstants.Command command;
        public byte[] data;
    }

    /**
     * An empty payload gives InvalidRequestLength, an unknown code ParameterError.
     */
    public CTAPCommand parseCommand(byte[] bytes) throws GTBluetoothException {
        if (bytes == null || bytes.length == 0) {
            throw new GTBluetoothException("The command is empty.", GTBluetoothException.GTBR.InvalidRequestLength);
        }
        CTAPCommand command = new CTAPCommand();
        command.command = CTAPCommandConstants.Command.fromId(bytes[0]);
        if (command.command == null) {
            throw new GTBluetoothException("Unknown command.", GTBluetoothException.GTBR.ParameterError);
        }
        command.data = Arrays.copyOfRange(bytes, 1, bytes.length);
        return command;
    }
}
