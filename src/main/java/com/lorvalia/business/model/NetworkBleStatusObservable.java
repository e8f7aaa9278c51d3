package com.lorvalia.business.model;

import java.util.Observable;

/**
 * Network and Bluetooth state as the receivers in MainApplication last saw them. Every setter
 * notifies the observers (BaseActivity).
 */
public class NetworkBleStatusObservable extends Observable {
    private boolean networkStatus;
    private boolean bleStatus;

    public boolean getNetworkStatus() {
        return networkStatus;
    }

    public boolean getBleStatus() {
        return bleStatus;
    }

    public void setStatus(boolean networkStatus, boolean bleStatus) {
        this.networkStatus = networkStatus;
        this.bleStatus = bleStatus;
        setChanged();
        notifyObservers();
    }

    public void setNetworkStatus(boolean networkStatus) {
        setStatus(networkStatus, bleStatus);
    }

    public void setBleStatus(boolean bleStatus) {
        setStatus(networkStatus, bleStatus);
    }
}
