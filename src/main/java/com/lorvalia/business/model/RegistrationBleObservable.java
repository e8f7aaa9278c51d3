package com.lorvalia.business.model;

import java.util.Observable;

/**
 * Result of the last Bluetooth registration, published by DevicePairingActivity for MainActivity.
 * The status is a CTAPCommandConstants.OperationStatus id (the Success id when completed).
 */
public class RegistrationBleObservable extends Observable {
    private int currentStatus;

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setStatusRegistration(boolean completed, int status) {
        this.currentStatus = status;
        setChanged();
        notifyObservers(completed);
    }
}
