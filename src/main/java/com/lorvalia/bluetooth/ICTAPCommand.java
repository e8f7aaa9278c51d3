/*
 * Turns request bytes into a typed T and encodes a status-bearing response back into bytes.
 */
package com.lorvalia.bluetooth;

public interface ICTAPCommand<T> {

    abstract class Response {
        public CTAPCommandConstants.ResponseStatus responseStatus;
    }

    byte[] makeResponse(Response response) throws GTBluetoothException;

    T parseRequest(byte[] data) throws GTBluetoothException;
}
