/*
 * Carries only the status of the authenticator's deregister reply.
 */
package com.gt.fido.uafv1.core.command;

public class DeregisterResponse {
    public int status;
}
