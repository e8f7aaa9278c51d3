/*
 * Declares the Room operations on paired-device reports: insert, delete by entity, and load either
 * all reports or one user's reports.
 */
package com.lorvalia.business.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.lorvalia.business.db.entity.PairedDeviceReportEntity;

import java.util.List;

@Dao
public interface PairedDeviceReportDao {
    @Insert
    void insertAll(PairedDeviceReportEntity... reports);

    @Delete
    void deleteAll(PairedDeviceReportEntity... reports);

    @Delete
    void deleteAll(List<PairedDeviceReportEntity> reports);

    @Query("SELECT * FROM paired_device_reports")
    List<PairedDeviceReportEntity> loadAllSync();

    /**
     * userName is compared with the user_id column.
     */
    @Query("SELECT * FROM paired_device_reports WHERE user_id = :userName")
    List<PairedDeviceReportEntity> loadPairedDeviceReportsSync(String userName);
}
