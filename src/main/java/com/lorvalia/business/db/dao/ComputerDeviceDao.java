/*
 * Room data access for the computer_devices table: batch insert, delete and update, plus reads of
 * all rows or of one row by machine_id. Each read comes in two forms: an observable LiveData, or a
 * Sync variant that blocks. Two further Sync queries pick the earliest paired device and the
 * earliest unlocked device.
 */
package com.lorvalia.business.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.lorvalia.business.db.entity.ComputerDeviceEntity;

import java.util.List;

@Dao
public interface ComputerDeviceDao {
    /**
     * REPLACE overwrites a stored row that conflicts with an inserted one instead of failing; the
     * List overload behaves the same.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ComputerDeviceEntity... computerDevices);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ComputerDeviceEntity> computerDevices);

    @Delete
    void deleteAll(ComputerDeviceEntity... computerDevices);

    @Delete
    void deleteAll(List<ComputerDeviceEntity> computerDevices);

    @Update
    void updateAll(ComputerDeviceEntity... computerDevices);

    @Update
    void updateAll(List<ComputerDeviceEntity> computerDevices);

    @Query("SELECT * FROM computer_devices")
    LiveData<List<ComputerDeviceEntity>> loadAll();

    @Query("SELECT * FROM computer_devices WHERE machine_id = :machineId")
    LiveData<ComputerDeviceEntity> loadComputerDevice(String machineId);

    /**
     * Sync variants run the query on the calling thread, which Room rejects on the main thread
     * unless the database allows it.
     */
    @Query("SELECT * FROM computer_devices")
    List<ComputerDeviceEntity> loadAllSync();

    /**
     * Returns null when no row has that machine_id.
     */
    @Query("SELECT * FROM computer_devices WHERE machine_id = :machineId")
    ComputerDeviceEntity loadComputerDeviceSync(String machineId);

    /**
     * Rows with a null registered_time are skipped and the oldest of the rest is returned, or null
     * if none qualifies.
     */
    @Query("SELECT * FROM computer_devices WHERE registered_time is NOT NULL ORDER BY registered_time ASC LIMIT 1")
    ComputerDeviceEntity loadFirstPairedComputerDeviceSync();

    /**
     * Same selection as above, ordered by first_unlock_time.
     */
    @Query("SELECT * FROM computer_devices WHERE first_unlock_time is NOT NULL ORDER BY first_unlock_time ASC LIMIT 1")
    ComputerDeviceEntity loadFirstUnlockedComputerDeviceSync();
}
