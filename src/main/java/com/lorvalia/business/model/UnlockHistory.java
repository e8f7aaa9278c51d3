/*
 * A read-only view of one unlock record, with getters only.
 */
package com.lorvalia.business.model;

import java.util.Date;

public interface UnlockHistory {
    String getLocation();
    String getMachineId();
    String getStatus();
    Date getUnlockTime();
}
