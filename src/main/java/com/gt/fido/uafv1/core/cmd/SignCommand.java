package com.gt.fido.uafv1.core.cmd;

/**
 * The ASM's name for command.AuthenticateRequest.
 */
public class SignCommand extends com.gt.fido.uafv1.core.command.AuthenticateRequest {
}
