/*
 * Wraps a keyID string; isValid checks its base64url form, and matches compares two ids by exact
 * string equality.
 */
package com.gt.fido.uafv1.core;

/**
 * A UAF keyID: the base64url form (no padding) of 32 to 2048 bytes.
 */
public class KeyId {
    private String value;

    public KeyId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getKeyId() {
        return value;
    }

    public boolean matches(KeyId other) {
        return value != null && other != null && value.equals(other.getValue());
    }

    public boolean isValid() {
        // Unpadded base64url lengths: 32 bytes encode to ceil(128/3) = 43 characters and 2048
        // bytes to ceil(8192/3) = 2731.
        return value != null && value.matches("[A-Za-z0-9_-]{43,2731}");
    }

    @Override
    public String toString() {
        return value;
    }
}
