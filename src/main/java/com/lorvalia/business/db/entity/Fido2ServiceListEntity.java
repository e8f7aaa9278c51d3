/*
 * One row of fido2_service_list, keyed by appid, giving a name and an icon string for that app id.
 */
package com.lorvalia.business.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "fido2_service_list")
public class Fido2ServiceListEntity {
    /**
     * As the primary key, appid is unique, which is why a Fido2HistoryJoinEntity relation finds at
     * most one service per history row.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "appid")
    private String appId;
    @ColumnInfo(name = "name")
    private String name;
    @ColumnInfo(name = "icon")
    private String icon;

    public String getAppId() {
        return appId;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }
}
