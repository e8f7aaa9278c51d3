package com.gt.fido.uafv1.core.command;

/**
 * The authenticator's name for cmd.RegisterResponse.
 */
public class RegisterResponse extends com.gt.fido.uafv1.core.cmd.RegisterResponse {
}
