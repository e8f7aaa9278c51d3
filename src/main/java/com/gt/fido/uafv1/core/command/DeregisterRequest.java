package com.gt.fido.uafv1.core.command;

/**
 * Deregister command from the ASM to the authenticator (the ASM names it cmd.DeregisterCommand).
 */
public class DeregisterRequest {
    public byte authenticatorIndex;
    public byte[] appId;
    public byte[] keyHandle;
    public byte[] khAccessToken;
}
