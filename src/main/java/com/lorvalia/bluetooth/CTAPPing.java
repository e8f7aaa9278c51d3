/*
 * Echoes back a copy of the ping bytes taken at construction; null input throws.
 */
package com.lorvalia.bluetooth;

/**
 * Class CTAPPing.
 */
public class CTAPPing {
    private byte[] payload;

    public CTAPPing(byte[] bytes) {
        this.payload = bytes.clone();
    }

    public byte[] makeResponse() {
        return this.payload;
    }
}
