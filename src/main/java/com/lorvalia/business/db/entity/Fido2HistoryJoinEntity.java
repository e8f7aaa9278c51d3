/*
 * Pairs a history row with the service rows that share its appid; appid keys fido2_service_list,
 * so the list holds at most one entry.
 */
package com.lorvalia.business.db.entity;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

public class Fido2HistoryJoinEntity {
    @Embedded
    public Fido2HistoryEntity historyEntity;

    @Relation(
            parentColumn = "appid",
            entityColumn = "appid"
    )
    public List<Fido2ServiceListEntity> serviceEntity;
}
