package com.lorvalia.business.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.lorvalia.business.db.entity.Fido2ServiceListEntity;

@Dao
public interface Fido2ServiceListDao {
    // The list is downloaded again at every service start, so a known appid is replaced.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Fido2ServiceListEntity entity);

    @Query("SELECT * FROM fido2_service_list WHERE appid = :appId")
    Fido2ServiceListEntity getEntityByAppId(String appId);
}
