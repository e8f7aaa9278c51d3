package com.gt.fido.uafv1.core.command;

/**
 * The authenticator's name for cmd.GetInfoResponse.
 */
public class AuthenticateArgs extends com.gt.fido.uafv1.core.cmd.GetInfoResponse {
}
