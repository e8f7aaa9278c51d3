package com.gt.rpclientsdk;

/**
 * Data handed to the callback after a successful registration.
 */
public class FidoReturn {
    /** keyID of the newly registered key, as the server returned it. */
    public String keyId;
}
