/*
 * One unlock event for a machine, stored in unlock_histories and written and read by
 * UnlockHistoryDao_Impl. Its machine_id must name an existing computer_devices row. Deleting that
 * device removes its history rows through the cascading foreign key, and the index on machine_id
 * serves the per-machine query.
 */
package com.lorvalia.business.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.lorvalia.business.model.UnlockHistory;

import java.util.Date;

@Entity(tableName = "unlock_histories",
        foreignKeys = {
                @ForeignKey(entity = ComputerDeviceEntity.class, parentColumns = "machine_id",
                        childColumns = "machine_id", onDelete = ForeignKey.CASCADE)},
        indices = {@Index("machine_id")})
public class UnlockHistoryEntity implements UnlockHistory {
    // The unlock time alone is the key, so two unlocks with the same time, even on different
    // machines, cannot both be stored.
    @PrimaryKey
    @ColumnInfo(name = "unlock_time")
    private Date unlockTime;
    @ColumnInfo(name = "machine_id")
    private String machineId;
    @ColumnInfo(name = "status")
    private String status;
    private String location;

    public UnlockHistoryEntity() {
    }

    // Arguments come as machine, location, status, time, an order different from the fields, so
    // callers must follow this signature rather than the column order.
    @Ignore
    public UnlockHistoryEntity(String machineId, String location, String status, Date unlockTime) {
        this.machineId = machineId;
        this.status = status;
        this.location = location;
        this.unlockTime = unlockTime;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getMachineId() {
        return machineId;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public Date getUnlockTime() {
        return unlockTime;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUnlockTime(Date unlockTime) {
        this.unlockTime = unlockTime;
    }
}
