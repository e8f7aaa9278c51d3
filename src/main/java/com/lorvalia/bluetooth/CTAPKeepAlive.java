/*
 * Returns the same one-byte array instance on every keep-alive call.
 */
package com.lorvalia.bluetooth;

public class CTAPKeepAlive {
    private byte[] response = {0x01};

    public byte[] makeResponse() {
        return response;
    }
}
