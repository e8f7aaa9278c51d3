package com.gt.fido.uafv1.core.command;

/**
 * Register command from the ASM to the authenticator (the ASM names it cmd.RegisterCommand).
 */
public class RegisterRequest {
    public byte authenticatorIndex;
    public byte[] appId;
    public byte[] finalChallenge;
    public byte[] username;
    public short attestationType;
    public byte[] khAccessToken;
    public byte[] userVerifyToken;
}
