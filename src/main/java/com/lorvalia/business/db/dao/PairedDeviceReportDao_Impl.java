/*
 * Stores, deletes and loads paired_device_reports rows for the PairedDeviceReportDao interface.
 * The constructor builds an insertion adapter and a deletion adapter. Inserts and deletes run
 * inside one transaction per call, so a batch is kept whole or dropped whole. Both loads build a
 * pooled statement and pass it to the shared reader query, which maps each row back into an
 * entity. Timestamps go through DateConverter in both directions and are stored as a nullable Long
 * column.
 */
package com.lorvalia.business.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lorvalia.business.db.converter.DateConverter;
import com.lorvalia.business.db.entity.PairedDeviceReportEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DAO over paired_device_reports. An id of 0 is bound through nullif(?, 0), so SQLite assigns the
 * next id.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PairedDeviceReportDao_Impl implements PairedDeviceReportDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PairedDeviceReportEntity> __insertionAdapterOfPairedDeviceReportEntity;

  private final EntityDeletionOrUpdateAdapter<PairedDeviceReportEntity> __deletionAdapterOfPairedDeviceReportEntity;

  public PairedDeviceReportDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPairedDeviceReportEntity = new EntityInsertionAdapter<PairedDeviceReportEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a conflicting row fail the statement. Example: a report with id 7, when
        // id 7 already exists, throws, while id 0 becomes NULL and gets a new id.
        return "INSERT OR ABORT INTO `paired_device_reports` (`id`,`user_id`,`os`,`laptop_id`,`laptop_model`,`laptop_manufacturer`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PairedDeviceReportEntity value) {
        // The id is a primitive, so it is always bound and never NULL.
        stmt.bindLong(1, value.getId());
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getOs() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOs());
        }
        if (value.getLaptopId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLaptopId());
        }
        if (value.getLaptopModel() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLaptopModel());
        }
        if (value.getLaptopManufacturer() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLaptopManufacturer());
        }
        // DateConverter turns the Date into a Long; a null result is stored as NULL.
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
      }
    };
    this.__deletionAdapterOfPairedDeviceReportEntity = new EntityDeletionOrUpdateAdapter<PairedDeviceReportEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows match on id alone, so the other fields of the entity passed in are ignored. An id
        // with no row deletes nothing and raises no error.
        return "DELETE FROM `paired_device_reports` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PairedDeviceReportEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insertAll(final PairedDeviceReportEntity... reports) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All reports go in under one transaction. If the third of five aborts, endTransaction rolls
      // back the first two as well, and the exception propagates.
      __insertionAdapterOfPairedDeviceReportEntity.insert(reports);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final PairedDeviceReportEntity... reports) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once for each entity. The count of deleted rows it returns
      // is discarded.
      __deletionAdapterOfPairedDeviceReportEntity.handleMultiple(reports);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<PairedDeviceReportEntity> reports) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same as the varargs overload, for callers that hold a List.
      __deletionAdapterOfPairedDeviceReportEntity.handleMultiple(reports);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PairedDeviceReportEntity> loadAllSync() {
    final String _sql = "SELECT * FROM paired_device_reports";
    // No arguments, so the pooled statement is acquired with zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return query(_statement);
  }

  @Override
  public List<PairedDeviceReportEntity> loadPairedDeviceReportsSync(final String userName) {
    final String _sql = "SELECT * FROM paired_device_reports WHERE user_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userName binds NULL, and "user_id = NULL" matches nothing, so the result is an empty
    // list.
    if (userName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userName);
    }
    return query(_statement);
  }

  // Both queries select the whole row, so one reader maps them.
  private List<PairedDeviceReportEntity> query(final RoomSQLiteQuery _statement) {
    // Room throws here if a blocking read is made from inside a coroutine transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Every column is resolved by name once, before the loop; a column missing from the result
      // throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfOs = CursorUtil.getColumnIndexOrThrow(_cursor, "os");
      final int _cursorIndexOfLaptopId = CursorUtil.getColumnIndexOrThrow(_cursor, "laptop_id");
      final int _cursorIndexOfLaptopModel = CursorUtil.getColumnIndexOrThrow(_cursor, "laptop_model");
      final int _cursorIndexOfLaptopManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "laptop_manufacturer");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // The capacity is preset to the row count, so the list does not regrow while rows are added.
      final List<PairedDeviceReportEntity> _result = new ArrayList<PairedDeviceReportEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PairedDeviceReportEntity _item;
        _item = new PairedDeviceReportEntity();
        // The id is read as an int here, though the adapters bind it as a long.
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setUserId(_cursor.getString(_cursorIndexOfUserId));
        _item.setOs(_cursor.getString(_cursorIndexOfOs));
        _item.setLaptopId(_cursor.getString(_cursorIndexOfLaptopId));
        _item.setLaptopModel(_cursor.getString(_cursorIndexOfLaptopModel));
        _item.setLaptopManufacturer(_cursor.getString(_cursorIndexOfLaptopManufacturer));
        final Long _tmp;
        // NULL is checked first because what Cursor.getLong returns for NULL is not defined. A
        // missing timestamp therefore reaches DateConverter.toDate as null.
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _item.setTimestamp(DateConverter.toDate(_tmp));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to the pool even when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list; DateConverter is called directly and is not registered as a converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
