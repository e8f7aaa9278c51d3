/*
 * Holds a tag string paired with a Fragment as a plain mutable record with package-private fields.
 */
package com.lorvalia.business.ui;

import androidx.fragment.app.Fragment;

class TabEntry {
    String tag;
    Fragment fragment;

    TabEntry(String tag, Fragment fragment) {
        this.tag = tag;
        this.fragment = fragment;
    }
}
