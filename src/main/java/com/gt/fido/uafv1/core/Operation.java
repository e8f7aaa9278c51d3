package com.gt.fido.uafv1.core;

/**
 * The UAF message operation, read from and written to the header's "op" by its name.
 */
public enum Operation {
    Reg, Auth, Dereg
}
