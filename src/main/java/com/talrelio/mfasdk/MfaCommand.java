/*
 * Command kinds that mfaGetCommand maps a payload's event to.
 */
package com.talrelio.mfasdk;

public enum MfaCommand {
    AUTH,
    REMOVE,
    REMOVE_CONFIRM,
    CANCEL_AUTH,
    UNKNOWN
}
