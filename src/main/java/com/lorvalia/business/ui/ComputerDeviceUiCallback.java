/*
 * Callback contract for tap, long-press and switch events on one computer-device row.
 */
package com.lorvalia.business.ui;

import com.lorvalia.business.model.ComputerDevice;

public interface ComputerDeviceUiCallback {
    void onClick(ComputerDevice computerDevice);

    boolean onLongClick(ComputerDevice computerDevice);

    void onSwitchCheckedChanged(ComputerDevice computerDevice, boolean isChecked);
}
