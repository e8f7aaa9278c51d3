/*
 * Room access for fido2_reg_history: insert one record, count the rows, and observe every record
 * together with its service entries.
 */
package com.lorvalia.business.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import com.lorvalia.business.db.entity.Fido2HistoryEntity;
import com.lorvalia.business.db.entity.Fido2HistoryJoinEntity;

import java.util.List;

@Dao
public interface Fido2HistoryDao {
    @Insert
    void insert(Fido2HistoryEntity entity);

    @Query("SELECT COUNT(*) FROM fido2_reg_history")
    int getCount();

    @Transaction
    @Query("SELECT * FROM fido2_reg_history")
    LiveData<List<Fido2HistoryJoinEntity>> loadHistoryWithService();
}
