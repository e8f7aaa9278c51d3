/*
 * Stores, deletes and reads rows of the unlock_histories table through Room for
 * UnlockHistoryEntity objects. The constructor builds one insertion adapter and one deletion
 * adapter around the shared RoomDatabase. insertAll, delete and deleteAll each wrap a single
 * adapter call in a transaction. The two load methods run the same machine-filtered query, either
 * once on the calling thread or repeatedly behind LiveData. Unlock times are written as long
 * timestamps from DateConverter and turned back into Date on read.
 */
package com.lorvalia.business.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lorvalia.business.db.converter.DateConverter;
import com.lorvalia.business.db.entity.UnlockHistoryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UnlockHistoryDao_Impl implements UnlockHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UnlockHistoryEntity> __insertionAdapterOfUnlockHistoryEntity;

  private final EntityDeletionOrUpdateAdapter<UnlockHistoryEntity> __deletionAdapterOfUnlockHistoryEntity;

  public UnlockHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUnlockHistoryEntity = new EntityInsertionAdapter<UnlockHistoryEntity>(__db) {
      @Override
      public String createQuery() {
        // Unlock_time is the table's primary key, so under OR ABORT a second row with an existing
        // unlock time fails the statement instead of replacing the row.
        return "INSERT OR ABORT INTO `unlock_histories` (`unlock_time`,`machine_id`,`status`,`location`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UnlockHistoryEntity value) {
        final Long _tmp;
        // A null converted time is bound as SQL NULL, because passing it to bindLong would unbox
        // null and throw.
        _tmp = DateConverter.toTimestamp(value.getUnlockTime());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        // Parameters 2 to 4 follow the column order in the INSERT text, so adding or reordering a
        // column means changing both together.
        if (value.getMachineId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMachineId());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStatus());
        }
        if (value.getLocation() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLocation());
        }
      }
    };
    this.__deletionAdapterOfUnlockHistoryEntity = new EntityDeletionOrUpdateAdapter<UnlockHistoryEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by the unlock_time key alone, so the entity's machine id, status and
        // location play no part in which row is removed.
        return "DELETE FROM `unlock_histories` WHERE `unlock_time` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UnlockHistoryEntity value) {
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getUnlockTime());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
      }
    };
  }

  @Override
  public void insertAll(final UnlockHistoryEntity... items) {
    __db.assertNotSuspendingTransaction();
    // All items go in one transaction: if any insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back the rows already written in this call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUnlockHistoryEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final UnlockHistoryEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An item with no matching unlock_time deletes nothing and raises no error; the affected-row
      // count the adapter returns is dropped.
      __deletionAdapterOfUnlockHistoryEntity.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<UnlockHistoryEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every list element runs the same bound DELETE inside one transaction, so a failure part
      // way leaves none of them deleted.
      __deletionAdapterOfUnlockHistoryEntity.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<UnlockHistoryEntity>> loadUnlockHistories(final String machineId) {
    final String _sql = "SELECT * FROM unlock_histories where machine_id = ? ORDER BY unlock_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null machine id is bound as NULL, and machine_id = NULL is never true in SQL, so the query
    // then returns no rows.
    if (machineId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machineId);
    }
    // While the LiveData is observed, the callable is re-run whenever unlock_histories is
    // invalidated, so each change delivers a freshly built list, newest unlock first; false means
    // the query runs outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"unlock_histories"}, false, new Callable<List<UnlockHistoryEntity>>() {
      @Override
      public List<UnlockHistoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUnlockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_time");
          final int _cursorIndexOfMachineId = CursorUtil.getColumnIndexOrThrow(_cursor, "machine_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          // With no matching rows the loop never runs and an empty list, not null, is returned.
          final List<UnlockHistoryEntity> _result = new ArrayList<UnlockHistoryEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final UnlockHistoryEntity _item;
            _item = new UnlockHistoryEntity();
            final Date _tmpUnlockTime;
            final Long _tmp;
            // The NULL check comes first so that a missing time reaches DateConverter as null
            // instead of as a number.
            if (_cursor.isNull(_cursorIndexOfUnlockTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfUnlockTime);
            }
            _tmpUnlockTime = DateConverter.toDate(_tmp);
            _item.setUnlockTime(_tmpUnlockTime);
            final String _tmpMachineId;
            _tmpMachineId = _cursor.getString(_cursorIndexOfMachineId);
            _item.setMachineId(_tmpMachineId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            _item.setStatus(_tmpStatus);
            final String _tmpLocation;
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            _item.setLocation(_tmpLocation);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The same statement serves every re-run of call, so it is released only when the callable
        // itself is collected, unlike the one-shot query below, which releases it in its finally
        // block.
        _statement.release();
      }
    });
  }

  @Override
  public List<UnlockHistoryEntity> loadUnlockHistoriesSync(final String machineId) {
    final String _sql = "SELECT * FROM unlock_histories where machine_id = ? ORDER BY unlock_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (machineId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machineId);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query once on the calling thread and blocks until the whole list is built.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUnlockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_time");
      final int _cursorIndexOfMachineId = CursorUtil.getColumnIndexOrThrow(_cursor, "machine_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final List<UnlockHistoryEntity> _result = new ArrayList<UnlockHistoryEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UnlockHistoryEntity _item;
        _item = new UnlockHistoryEntity();
        final Date _tmpUnlockTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfUnlockTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfUnlockTime);
        }
        _tmpUnlockTime = DateConverter.toDate(_tmp);
        _item.setUnlockTime(_tmpUnlockTime);
        final String _tmpMachineId;
        _tmpMachineId = _cursor.getString(_cursorIndexOfMachineId);
        _item.setMachineId(_tmpMachineId);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final String _tmpLocation;
        _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
        _item.setLocation(_tmpLocation);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Both cursor and statement are given back even when mapping a row throws.
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No converter classes are reported as required; Date mapping goes through DateConverter's
    // static methods, called directly above.
    return Collections.emptyList();
  }
}
