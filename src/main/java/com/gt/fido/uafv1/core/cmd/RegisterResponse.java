package com.gt.fido.uafv1.core.cmd;

/**
 * Register reply of the authenticator: status, the register assertion TLV and the key handle.
 */
public class RegisterResponse {
    public int status;
    public byte[] assertion;
    public byte[] keyHandle;
}
