/*
 * A read-only view of one paired-device report; its getters mirror the paired_device_reports
 * columns.
 */
package com.lorvalia.business.model;

import java.util.Date;

public interface PairedDeviceReport {
    int getId();
    String getLaptopId();
    String getLaptopManufacturer();
    String getLaptopModel();
    String getOs();
    Date getTimestamp();
    String getUserId();
}
