package com.lorvalia.business.model;

/**
 * How a paired computer is unlocked; the id is what computer_devices.unlock_mode stores.
 */
public enum UnlockMode {
    Disable(0),
    FastMode(1),
    TrustMode(2);

    private final int id;

    UnlockMode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
