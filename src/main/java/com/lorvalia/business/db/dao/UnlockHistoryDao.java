/*
 * Declares the Room operations on unlock histories: insert, delete, and load one machine's
 * records, newest unlock first.
 */
package com.lorvalia.business.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.lorvalia.business.db.entity.UnlockHistoryEntity;

import java.util.List;

@Dao
public interface UnlockHistoryDao {
    @Insert
    void insertAll(UnlockHistoryEntity... items);

    @Delete
    void delete(UnlockHistoryEntity item);

    @Delete
    void deleteAll(List<UnlockHistoryEntity> items);

    /**
     * The LiveData form runs the query again when the table changes; the Sync form returns a
     * single result on the calling thread.
     */
    @Query("SELECT * FROM unlock_histories where machine_id = :machineId ORDER BY unlock_time DESC")
    LiveData<List<UnlockHistoryEntity>> loadUnlockHistories(String machineId);

    @Query("SELECT * FROM unlock_histories where machine_id = :machineId ORDER BY unlock_time DESC")
    List<UnlockHistoryEntity> loadUnlockHistoriesSync(String machineId);
}
