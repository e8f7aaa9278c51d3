/*
 * Lists the six operations a client can be asked to perform.
 */
package com.gt.fido.uafv1.core;

public enum ClientOperation {
    GetInfo, Register, Authenticate, Deregister, GetRegistrations, OpenSettings
}
