package com.gt.fido.uafv1.core.command;

/**
 * The authenticator's name for cmd.SignResponse.
 */
public class AuthenticateResponse extends com.gt.fido.uafv1.core.cmd.SignResponse {
}
