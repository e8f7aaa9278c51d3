package com.gt.fido.uafv1.core.cmd;

/**
 * The ASM's name for command.RegisterRequest.
 */
public class RegisterCommand extends com.gt.fido.uafv1.core.command.RegisterRequest {
}
