/*
 * Describes a registered computer through read accessors for its identity, platform, device and
 * time details. Only the request serial number and unlock mode can be changed through it.
 */
package com.lorvalia.business.model;

import java.util.Date;

public interface ComputerDevice {
    String getMachineId();
    String getDomainName();
    String getUserName();
    String getAccountName();
    String getFullName();
    String getMfaAccountInfo();
    String getHardwareId();
    int getPlatform();
    int getRequestSerialNo();
    void setRequestSerialNo(int No);
    String getManufacturer();
    String getModelName();
    Date getRegisteredTime();
    Date getLastActiveTime();
    Date getFirstUnlockTime();
    int getUnlockMode();
    void setUnlockMode(int unlockMode);
}
