package com.gt.fido.uafv1.core.command;

import java.util.List;

/**
 * Sign command from the ASM to the authenticator (the ASM names it cmd.SignCommand).
 */
public class AuthenticateRequest {
    public byte authenticatorIndex;
    public byte[] appId;
    public byte[] finalChallenge;
    public byte[] transaction;
    public byte[] khAccessToken;
    public byte[] userVerifyToken;
    public List<byte[]> keyHandles;
}
