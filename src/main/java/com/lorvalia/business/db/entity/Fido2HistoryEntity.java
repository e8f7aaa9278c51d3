/*
 * One row of fido2_reg_history, keyed by keyid, recording an app id and two Date timestamps. Its
 * appid column is what Fido2HistoryJoinEntity matches against fido2_service_list.
 */
package com.lorvalia.business.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "fido2_reg_history")
public class Fido2HistoryEntity {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "keyid")
    private String keyId;
    @ColumnInfo(name = "appid")
    private String appId;
    /**
     * The accessor names keep the underscores, getTs_reg and setTs_reg, so Room can pair them with
     * these private fields.
     */
    @ColumnInfo(name = "ts_reg")
    private Date ts_reg;
    @ColumnInfo(name = "ts_auth")
    private Date ts_auth;

    public String getAppId() {
        return appId;
    }

    public String getKeyId() {
        return keyId;
    }

    public Date getTs_auth() {
        return ts_auth;
    }

    public Date getTs_reg() {
        return ts_reg;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setTs_auth(Date authTime) {
        this.ts_auth = authTime;
    }

    public void setTs_reg(Date registrationTime) {
        this.ts_reg = registrationTime;
    }
}
