/*
 * Names the kinds of message exchanged: discovery, policy check and operation, each with a result,
 * plus a completion status.
 */
package com.gt.fido.uafv1.core;

public enum UafMessageType
{
    DISCOVER,
    DISCOVER_RESULT,
    CHECK_POLICY,
    CHECK_POLICY_RESULT,
    UAF_OPERATION,
    UAF_OPERATION_RESULT,
    UAF_OPERATION_COMPLETION_STATUS;
}
