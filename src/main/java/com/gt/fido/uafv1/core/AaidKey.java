/*
 * Holds a key whose two parts are joined by "#", storing both the joined text and each part;
 * matches compares only the joined text.
 */
package com.gt.fido.uafv1.core;

public class AaidKey {
    private String aaid;
    private String keyCode;
    private String value;

    /**
     * "A#K" gives aaid "A" and keyCode "K"; without "#", reading the second part throws and is
     * swallowed, leaving keyCode null while value keeps the whole input.
     */
    public AaidKey(String v) {
        this.value = v;
        try {
            String[] items = v.split("#");
            this.aaid = items[0];
            this.keyCode = items[1];
        } catch (Exception ex) {
            // ignore exception
        }
    }

    public AaidKey(String aaid, String keyCode) {
        this.value = aaid + "#" + keyCode;
        this.aaid = aaid;
        this.keyCode = keyCode;
    }

    public String getKeyCode() {
        return keyCode;
    }

    public boolean matches(AaidKey other) {
        if (this.value == null) {
            return false;
        }
        return this.value.equals(other.toString());
    }

    public boolean matches(String v) {
        if (this.value == null) {
            return false;
        }
        return this.value.equals(v);
    }

    public String getAaid() {
        return aaid;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
