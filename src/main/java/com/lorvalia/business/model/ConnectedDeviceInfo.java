/*
 * Plain mutable holder for what a connected computer reports about itself: raw ID and version
 * bytes, platform, device names and account names.
 */
package com.lorvalia.business.model;

import com.lorvalia.bluetooth.CTAPCommandConstants;

public class ConnectedDeviceInfo {
    public byte[] machineId;
    public byte[] hardwareId;
    public byte[] appVersion;
    public int protocolVersion;
    public byte[] osVersion;
    public String manufacturer;
    public String modelName;
    public CTAPCommandConstants.Platform platform;
    public String domainName;
    public String userName;
    public String accountName;
    public Object tmpData;
}
