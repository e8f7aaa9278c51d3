package com.gt.fido.crypto;

/** The user verification a login asks for: a fingerprint or the device lock (screen credential). */
public enum BioType {
    FINGER,
    DEVICELOCK
}
