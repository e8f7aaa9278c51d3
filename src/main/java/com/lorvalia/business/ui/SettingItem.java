/*
 * Holds one settings row: its kind (normal, header or footer) and title, and for normal rows an
 * id, an optional title colour and an optional switch with its starting state.
 */
package com.lorvalia.business.ui;

import android.widget.CompoundButton;

public class SettingItem {
    public final static int TYPE_NORMAL = 0;
    public final static int TYPE_HEADER = 1;
    public final static int TYPE_FOOTER = 2;

    public int type = TYPE_NORMAL;
    public boolean defaultState;
    public String title;

    private int id = 0;
    /**
     * 0 means no override, and the adapter then uses the colour for the row's type.
     */
    private int titleColor = 0;
    /**
     * A row shows a switch only when this is non-null, as hasSwitch reports.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = null;

    public SettingItem(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public CompoundButton.OnCheckedChangeListener getSwitchListener() {
        return switchListener;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public boolean hasSwitch() {
        return switchListener != null;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSwitchListener(boolean defaultState, CompoundButton.OnCheckedChangeListener switchListener) {
        this.defaultState = defaultState;
        this.switchListener = switchListener;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
