package com.gt.fido.uafv1.core.cmd;

/**
 * The ASM's name for command.DeregisterRequest.
 */
public class DeregisterCommand extends com.gt.fido.uafv1.core.command.DeregisterRequest {
}
