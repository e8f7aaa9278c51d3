/*
 * Reads and writes rows of the computer_devices table for the ComputerDeviceDao interface on top
 * of a Room database. The constructor builds three statement adapters once: one for
 * insert-or-replace of all fourteen columns, one for delete by machine_id, and one for update of
 * every column keyed by machine_id. The six batch write methods each run one of these adapters
 * inside its own transaction. The read methods turn each cursor row back into a
 * ComputerDeviceEntity, column by column, and send the three Date columns through DateConverter.
 * The LiveData readers re-run their query whenever Room reports that computer_devices changed; the
 * Sync readers query once on the calling thread and return a list, or a single entity or null.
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
import com.lorvalia.business.db.entity.ComputerDeviceEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every method here shares the single RoomDatabase held in __db and the three adapters built from
 * it, so all reads and writes go through one connection pool and one invalidation tracker. That
 * shared tracker is what lets the writes below wake the LiveData queries.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ComputerDeviceDao_Impl implements ComputerDeviceDao{
  // Database handle used to open transactions, run cursors and create LiveData; every method goes
  // through it, and no method stores any other state.
  private final RoomDatabase __db;

  // Adapter that binds an entity into the INSERT OR REPLACE statement; insertAll uses it for both
  // of its overloads.
  private final EntityInsertionAdapter<ComputerDeviceEntity> __insertionAdapterOfComputerDeviceEntity;

  // Adapter whose statement deletes one row by machine_id; deleteAll runs it once per entity.
  private final EntityDeletionOrUpdateAdapter<ComputerDeviceEntity> __deletionAdapterOfComputerDeviceEntity;

  // Adapter whose statement rewrites every column of the row that has the entity's machine_id;
  // updateAll runs it once per entity.
  private final EntityDeletionOrUpdateAdapter<ComputerDeviceEntity> __updateAdapterOfComputerDeviceEntity;

  // Builds the three adapters against the given database. Nothing runs against the database here,
  // so constructing the DAO has no side effects on stored rows.
  public ComputerDeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Insertion adapter: the placeholder order in createQuery must match the numbered bind calls
    // below one for one, or values land in the wrong columns.
    this.__insertionAdapterOfComputerDeviceEntity = new EntityInsertionAdapter<ComputerDeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, an insert that collides with an existing row on a unique or primary-key
        // constraint deletes that row and writes the new one, so re-inserting a device overwrites
        // it instead of failing.
        return "INSERT OR REPLACE INTO `computer_devices` (`machine_id`,`hardware_id`,`domain_name`,`account_name`,`user_name`,`manufacturer`,`model_name`,`platform`,`mfa_account_info`,`unlock_mode`,`registered_time`,`first_unlock_time`,`last_active_time`,`request_serial_no`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one entity to the fourteen placeholders in the column order of the INSERT.
      // Reference-typed fields get an explicit bindNull when null, because the statement is reused
      // and stale values must not carry over.
      @Override
      public void bind(SupportSQLiteStatement stmt, ComputerDeviceEntity value) {
        // Index 1 is machine_id, the column that the delete and update statements and both lookups
        // by id match against.
        if (value.getMachineId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMachineId());
        }
        if (value.getHardwareId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHardwareId());
        }
        if (value.getDomainName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDomainName());
        }
        if (value.getAccountName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAccountName());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserName());
        }
        if (value.getManufacturer() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getManufacturer());
        }
        if (value.getModelName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getModelName());
        }
        // platform comes from an int getter, so it is bound as a long with no null branch;
        // whatever number the entity holds, including 0, is written.
        stmt.bindLong(8, value.getPlatform());
        if (value.getMfaAccountInfo() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMfaAccountInfo());
        }
        // unlock_mode is bound the same way as platform: a primitive int widened to long, never
        // NULL.
        stmt.bindLong(10, value.getUnlockMode());
        // registered_time is stored as the Long that DateConverter produces; when the converter
        // gives null the column gets SQL NULL, and such a row is skipped by the IS NOT NULL filter
        // in loadFirstPairedComputerDeviceSync.
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getRegisteredTime());
        if (_tmp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp);
        }
        // first_unlock_time follows the same Long-or-NULL rule; a NULL here keeps the row out of
        // loadFirstUnlockedComputerDeviceSync.
        final Long _tmp_1;
        _tmp_1 = DateConverter.toTimestamp(value.getFirstUnlockTime());
        if (_tmp_1 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_1);
        }
        // last_active_time is converted the same way, but no query in this class filters or sorts
        // on it.
        final Long _tmp_2;
        _tmp_2 = DateConverter.toTimestamp(value.getLastActiveTime());
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_2);
        }
        // request_serial_no is a primitive int bound as a long at index 14, the last placeholder
        // of the INSERT.
        stmt.bindLong(14, value.getRequestSerialNo());
      }
    };
    // Deletion adapter: only the key is bound, so every other field of the entity passed in is
    // ignored when deleting.
    this.__deletionAdapterOfComputerDeviceEntity = new EntityDeletionOrUpdateAdapter<ComputerDeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // Removes at most the rows whose machine_id equals the bound value; an entity with no
        // matching row deletes nothing and raises no error.
        return "DELETE FROM `computer_devices` WHERE `machine_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ComputerDeviceEntity value) {
        // A null machine id binds NULL, and in SQL "machine_id = NULL" is never true, so such an
        // entity deletes no row.
        if (value.getMachineId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMachineId());
        }
      }
    };
    // Update adapter: fifteen placeholders, the first fourteen for the SET list and the last for
    // the WHERE key.
    this.__updateAdapterOfComputerDeviceEntity = new EntityDeletionOrUpdateAdapter<ComputerDeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail this statement with an exception; inside
        // updateAll that exception ends the transaction without success, so the whole batch rolls
        // back.
        return "UPDATE OR ABORT `computer_devices` SET `machine_id` = ?,`hardware_id` = ?,`domain_name` = ?,`account_name` = ?,`user_name` = ?,`manufacturer` = ?,`model_name` = ?,`platform` = ?,`mfa_account_info` = ?,`unlock_mode` = ?,`registered_time` = ?,`first_unlock_time` = ?,`last_active_time` = ?,`request_serial_no` = ? WHERE `machine_id` = ?";
      }

      // Indices 1 to 14 are bound exactly as in the insertion adapter. Any column added to the
      // table has to be added at the same position in both bind methods and in both SQL strings.
      @Override
      public void bind(SupportSQLiteStatement stmt, ComputerDeviceEntity value) {
        if (value.getMachineId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMachineId());
        }
        if (value.getHardwareId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHardwareId());
        }
        if (value.getDomainName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDomainName());
        }
        if (value.getAccountName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAccountName());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserName());
        }
        if (value.getManufacturer() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getManufacturer());
        }
        if (value.getModelName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getModelName());
        }
        // platform at index 8 and unlock_mode at index 10 are primitives here too, so an update
        // always writes a number into them, never NULL.
        stmt.bindLong(8, value.getPlatform());
        if (value.getMfaAccountInfo() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMfaAccountInfo());
        }
        stmt.bindLong(10, value.getUnlockMode());
        // The three Date columns at indices 11 to 13 pass through DateConverter as in the insert;
        // a null result clears the stored time to NULL.
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getRegisteredTime());
        if (_tmp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = DateConverter.toTimestamp(value.getFirstUnlockTime());
        if (_tmp_1 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = DateConverter.toTimestamp(value.getLastActiveTime());
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_2);
        }
        stmt.bindLong(14, value.getRequestSerialNo());
        // Index 15 feeds the WHERE clause. Because it repeats the value bound at index 1, the SET
        // of machine_id rewrites the key to itself, so this update cannot move a row to another
        // key.
        if (value.getMachineId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMachineId());
        }
      }
    };
  }

  // Inserts or replaces every given entity in one transaction. With three entities, if the second
  // one throws, no row is committed, because the commit flag is never set before endTransaction
  // runs.
  @Override
  public void insertAll(final ComputerDeviceEntity... computerDevices) {
    // Room throws here if the caller is inside a coroutine-style suspending transaction, where
    // this blocking call would be on the wrong thread.
    __db.assertNotSuspendingTransaction();
    // One transaction per call groups all rows into a single commit instead of one commit per row.
    __db.beginTransaction();
    try {
      __insertionAdapterOfComputerDeviceEntity.insert(computerDevices);
      // Marks the transaction successful only after every row was written; reaching endTransaction
      // without this mark rolls the transaction back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs in finally so the transaction is closed on success and on an exception alike; leaving
      // it open would block later writers on this database.
      __db.endTransaction();
    }
  }

  // List overload with the same transaction handling; an empty list opens and commits a
  // transaction that changes nothing.
  @Override
  public void insertAll(final List<ComputerDeviceEntity> computerDevices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfComputerDeviceEntity.insert(computerDevices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes each entity by machine_id inside one transaction; entities whose key is absent are
  // skipped without error.
  @Override
  public void deleteAll(final ComputerDeviceEntity... computerDevices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per entity and returns the total of affected rows,
      // which this void method drops, so callers cannot learn how many rows went.
      __deletionAdapterOfComputerDeviceEntity.handleMultiple(computerDevices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // List overload of deleteAll; the same all-or-nothing rule applies when any delete throws.
  @Override
  public void deleteAll(final List<ComputerDeviceEntity> computerDevices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfComputerDeviceEntity.handleMultiple(computerDevices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites every column of each matching row inside one transaction; an entity whose machine_id
  // is not stored changes nothing, because UPDATE never inserts.
  @Override
  public void updateAll(final ComputerDeviceEntity... computerDevices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the UPDATE once per entity in the order given, so with
      // duplicate keys in one batch the later entity's values are the ones that stay.
      __updateAdapterOfComputerDeviceEntity.handleMultiple(computerDevices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // List overload of updateAll with the same transaction and rollback behaviour.
  @Override
  public void updateAll(final List<ComputerDeviceEntity> computerDevices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfComputerDeviceEntity.handleMultiple(computerDevices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns a LiveData holding the whole table. The query runs when the LiveData has an active
  // observer and again after any write that touches computer_devices, including the batch methods
  // above.
  @Override
  public LiveData<List<ComputerDeviceEntity>> loadAll() {
    final String _sql = "SELECT * FROM computer_devices";
    // Takes a statement with zero arguments from Room's pool; it is kept for the life of the
    // LiveData and handed back only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Registers the callable with the invalidation tracker for computer_devices; false means the
    // query is not wrapped in a transaction. The callable runs on Room's background executor, not
    // on the caller's thread.
    return __db.getInvalidationTracker().createLiveData(new String[]{"computer_devices"}, false, new Callable<List<ComputerDeviceEntity>>() {
      @Override
      public List<ComputerDeviceEntity> call() throws Exception {
        // Runs the pooled statement each time the LiveData refreshes; the cursor is new every run
        // and is closed in the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name because the query is SELECT *; a missing column throws
          // instead of reading the wrong index.
          final int _cursorIndexOfMachineId = CursorUtil.getColumnIndexOrThrow(_cursor, "machine_id");
          final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_id");
          final int _cursorIndexOfDomainName = CursorUtil.getColumnIndexOrThrow(_cursor, "domain_name");
          final int _cursorIndexOfAccountName = CursorUtil.getColumnIndexOrThrow(_cursor, "account_name");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model_name");
          final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
          final int _cursorIndexOfMfaAccountInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "mfa_account_info");
          final int _cursorIndexOfUnlockMode = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_mode");
          final int _cursorIndexOfRegisteredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "registered_time");
          final int _cursorIndexOfFirstUnlockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "first_unlock_time");
          final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_active_time");
          final int _cursorIndexOfRequestSerialNo = CursorUtil.getColumnIndexOrThrow(_cursor, "request_serial_no");
          // getCount() is used only as the list's starting capacity; for an empty table the result
          // is an empty list, not null.
          final List<ComputerDeviceEntity> _result = new ArrayList<ComputerDeviceEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so every row is visited once and an empty
          // cursor skips the loop.
          while(_cursor.moveToNext()) {
            final ComputerDeviceEntity _item;
            _item = new ComputerDeviceEntity();
            final String _tmpMachineId;
            // Text columns are checked with isNull first so a stored NULL becomes a null field
            // rather than whatever getString would return.
            if (_cursor.isNull(_cursorIndexOfMachineId)) {
              _tmpMachineId = null;
            } else {
              _tmpMachineId = _cursor.getString(_cursorIndexOfMachineId);
            }
            _item.setMachineId(_tmpMachineId);
            final String _tmpHardwareId;
            if (_cursor.isNull(_cursorIndexOfHardwareId)) {
              _tmpHardwareId = null;
            } else {
              _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
            }
            _item.setHardwareId(_tmpHardwareId);
            final String _tmpDomainName;
            if (_cursor.isNull(_cursorIndexOfDomainName)) {
              _tmpDomainName = null;
            } else {
              _tmpDomainName = _cursor.getString(_cursorIndexOfDomainName);
            }
            _item.setDomainName(_tmpDomainName);
            final String _tmpAccountName;
            if (_cursor.isNull(_cursorIndexOfAccountName)) {
              _tmpAccountName = null;
            } else {
              _tmpAccountName = _cursor.getString(_cursorIndexOfAccountName);
            }
            _item.setAccountName(_tmpAccountName);
            final String _tmpUserName;
            if (_cursor.isNull(_cursorIndexOfUserName)) {
              _tmpUserName = null;
            } else {
              _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            }
            _item.setUserName(_tmpUserName);
            final String _tmpManufacturer;
            if (_cursor.isNull(_cursorIndexOfManufacturer)) {
              _tmpManufacturer = null;
            } else {
              _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            }
            _item.setManufacturer(_tmpManufacturer);
            final String _tmpModelName;
            if (_cursor.isNull(_cursorIndexOfModelName)) {
              _tmpModelName = null;
            } else {
              _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
            }
            _item.setModelName(_tmpModelName);
            // platform, unlock_mode and request_serial_no are read with getInt and no isNull
            // check, so each comes back as a primitive int value.
            final int _tmpPlatform;
            _tmpPlatform = _cursor.getInt(_cursorIndexOfPlatform);
            _item.setPlatform(_tmpPlatform);
            final String _tmpMfaAccountInfo;
            if (_cursor.isNull(_cursorIndexOfMfaAccountInfo)) {
              _tmpMfaAccountInfo = null;
            } else {
              _tmpMfaAccountInfo = _cursor.getString(_cursorIndexOfMfaAccountInfo);
            }
            _item.setMfaAccountInfo(_tmpMfaAccountInfo);
            final int _tmpUnlockMode;
            _tmpUnlockMode = _cursor.getInt(_cursorIndexOfUnlockMode);
            _item.setUnlockMode(_tmpUnlockMode);
            // The raw Long is read as null or a number first, then DateConverter.toDate turns it
            // into the entity's Date; this reverses the toTimestamp step used when binding.
            final Date _tmpRegisteredTime;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfRegisteredTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfRegisteredTime);
            }
            _tmpRegisteredTime = DateConverter.toDate(_tmp);
            _item.setRegisteredTime(_tmpRegisteredTime);
            final Date _tmpFirstUnlockTime;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFirstUnlockTime)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfFirstUnlockTime);
            }
            _tmpFirstUnlockTime = DateConverter.toDate(_tmp_1);
            _item.setFirstUnlockTime(_tmpFirstUnlockTime);
            final Date _tmpLastActiveTime;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfLastActiveTime)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfLastActiveTime);
            }
            _tmpLastActiveTime = DateConverter.toDate(_tmp_2);
            _item.setLastActiveTime(_tmpLastActiveTime);
            final int _tmpRequestSerialNo;
            _tmpRequestSerialNo = _cursor.getInt(_cursorIndexOfRequestSerialNo);
            _item.setRequestSerialNo(_tmpRequestSerialNo);
            // Rows keep the order the cursor returned them in; SELECT * without ORDER BY sets no
            // particular order.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when column lookup or conversion throws.
          _cursor.close();
        }
      }

      // The statement cannot be released after one run because every refresh reuses it, so it goes
      // back to the pool only when this callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // LiveData of the single row whose machine_id matches, or null when none does. The argument is
  // bound once here and reused on every refresh.
  @Override
  public LiveData<ComputerDeviceEntity> loadComputerDevice(final String machineId) {
    final String _sql = "SELECT * FROM computer_devices WHERE machine_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and machine_id = NULL matches no row, so the LiveData then only ever
    // emits null.
    if (machineId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machineId);
    }
    // Watches the same table as loadAll, so a write to any device, not just this one, re-runs this
    // query.
    return __db.getInvalidationTracker().createLiveData(new String[]{"computer_devices"}, false, new Callable<ComputerDeviceEntity>() {
      @Override
      public ComputerDeviceEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMachineId = CursorUtil.getColumnIndexOrThrow(_cursor, "machine_id");
          final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_id");
          final int _cursorIndexOfDomainName = CursorUtil.getColumnIndexOrThrow(_cursor, "domain_name");
          final int _cursorIndexOfAccountName = CursorUtil.getColumnIndexOrThrow(_cursor, "account_name");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model_name");
          final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
          final int _cursorIndexOfMfaAccountInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "mfa_account_info");
          final int _cursorIndexOfUnlockMode = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_mode");
          final int _cursorIndexOfRegisteredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "registered_time");
          final int _cursorIndexOfFirstUnlockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "first_unlock_time");
          final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_active_time");
          final int _cursorIndexOfRequestSerialNo = CursorUtil.getColumnIndexOrThrow(_cursor, "request_serial_no");
          final ComputerDeviceEntity _result;
          // Only the first row is mapped; moveToFirst returns false on an empty cursor, and that
          // case leads to the null result below.
          if(_cursor.moveToFirst()) {
            _result = new ComputerDeviceEntity();
            final String _tmpMachineId;
            if (_cursor.isNull(_cursorIndexOfMachineId)) {
              _tmpMachineId = null;
            } else {
              _tmpMachineId = _cursor.getString(_cursorIndexOfMachineId);
            }
            _result.setMachineId(_tmpMachineId);
            final String _tmpHardwareId;
            if (_cursor.isNull(_cursorIndexOfHardwareId)) {
              _tmpHardwareId = null;
            } else {
              _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
            }
            _result.setHardwareId(_tmpHardwareId);
            final String _tmpDomainName;
            if (_cursor.isNull(_cursorIndexOfDomainName)) {
              _tmpDomainName = null;
            } else {
              _tmpDomainName = _cursor.getString(_cursorIndexOfDomainName);
            }
            _result.setDomainName(_tmpDomainName);
            final String _tmpAccountName;
            if (_cursor.isNull(_cursorIndexOfAccountName)) {
              _tmpAccountName = null;
            } else {
              _tmpAccountName = _cursor.getString(_cursorIndexOfAccountName);
            }
            _result.setAccountName(_tmpAccountName);
            final String _tmpUserName;
            if (_cursor.isNull(_cursorIndexOfUserName)) {
              _tmpUserName = null;
            } else {
              _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            }
            _result.setUserName(_tmpUserName);
            final String _tmpManufacturer;
            if (_cursor.isNull(_cursorIndexOfManufacturer)) {
              _tmpManufacturer = null;
            } else {
              _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            }
            _result.setManufacturer(_tmpManufacturer);
            final String _tmpModelName;
            if (_cursor.isNull(_cursorIndexOfModelName)) {
              _tmpModelName = null;
            } else {
              _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
            }
            _result.setModelName(_tmpModelName);
            final int _tmpPlatform;
            _tmpPlatform = _cursor.getInt(_cursorIndexOfPlatform);
            _result.setPlatform(_tmpPlatform);
            final String _tmpMfaAccountInfo;
            if (_cursor.isNull(_cursorIndexOfMfaAccountInfo)) {
              _tmpMfaAccountInfo = null;
            } else {
              _tmpMfaAccountInfo = _cursor.getString(_cursorIndexOfMfaAccountInfo);
            }
            _result.setMfaAccountInfo(_tmpMfaAccountInfo);
            final int _tmpUnlockMode;
            _tmpUnlockMode = _cursor.getInt(_cursorIndexOfUnlockMode);
            _result.setUnlockMode(_tmpUnlockMode);
            final Date _tmpRegisteredTime;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfRegisteredTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfRegisteredTime);
            }
            _tmpRegisteredTime = DateConverter.toDate(_tmp);
            _result.setRegisteredTime(_tmpRegisteredTime);
            final Date _tmpFirstUnlockTime;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFirstUnlockTime)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfFirstUnlockTime);
            }
            _tmpFirstUnlockTime = DateConverter.toDate(_tmp_1);
            _result.setFirstUnlockTime(_tmpFirstUnlockTime);
            final Date _tmpLastActiveTime;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfLastActiveTime)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfLastActiveTime);
            }
            _tmpLastActiveTime = DateConverter.toDate(_tmp_2);
            _result.setLastActiveTime(_tmpLastActiveTime);
            final int _tmpRequestSerialNo;
            _tmpRequestSerialNo = _cursor.getInt(_cursorIndexOfRequestSerialNo);
            _result.setRequestSerialNo(_tmpRequestSerialNo);
          } else {
            // No matching row produces null, which observers receive as the LiveData value rather
            // than an exception.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the bound one-argument statement only when the callable is collected, for the
      // same reason as in loadAll.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Synchronous read of the whole table on the calling thread; it blocks until the cursor is read.
  @Override
  public List<ComputerDeviceEntity> loadAllSync() {
    final String _sql = "SELECT * FROM computer_devices";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Checked after the statement is acquired but before the query runs; if the check throws, the
    // statement is not handed back to the pool.
    __db.assertNotSuspendingTransaction();
    // The query runs once, right here, with no LiveData and no table observation.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMachineId = CursorUtil.getColumnIndexOrThrow(_cursor, "machine_id");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_id");
      final int _cursorIndexOfDomainName = CursorUtil.getColumnIndexOrThrow(_cursor, "domain_name");
      final int _cursorIndexOfAccountName = CursorUtil.getColumnIndexOrThrow(_cursor, "account_name");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
      final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model_name");
      final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
      final int _cursorIndexOfMfaAccountInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "mfa_account_info");
      final int _cursorIndexOfUnlockMode = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_mode");
      final int _cursorIndexOfRegisteredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "registered_time");
      final int _cursorIndexOfFirstUnlockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "first_unlock_time");
      final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_active_time");
      final int _cursorIndexOfRequestSerialNo = CursorUtil.getColumnIndexOrThrow(_cursor, "request_serial_no");
      // Same row mapping as loadAll; an empty table returns an empty list.
      final List<ComputerDeviceEntity> _result = new ArrayList<ComputerDeviceEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ComputerDeviceEntity _item;
        _item = new ComputerDeviceEntity();
        final String _tmpMachineId;
        if (_cursor.isNull(_cursorIndexOfMachineId)) {
          _tmpMachineId = null;
        } else {
          _tmpMachineId = _cursor.getString(_cursorIndexOfMachineId);
        }
        _item.setMachineId(_tmpMachineId);
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        _item.setHardwareId(_tmpHardwareId);
        final String _tmpDomainName;
        if (_cursor.isNull(_cursorIndexOfDomainName)) {
          _tmpDomainName = null;
        } else {
          _tmpDomainName = _cursor.getString(_cursorIndexOfDomainName);
        }
        _item.setDomainName(_tmpDomainName);
        final String _tmpAccountName;
        if (_cursor.isNull(_cursorIndexOfAccountName)) {
          _tmpAccountName = null;
        } else {
          _tmpAccountName = _cursor.getString(_cursorIndexOfAccountName);
        }
        _item.setAccountName(_tmpAccountName);
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        _item.setUserName(_tmpUserName);
        final String _tmpManufacturer;
        if (_cursor.isNull(_cursorIndexOfManufacturer)) {
          _tmpManufacturer = null;
        } else {
          _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
        }
        _item.setManufacturer(_tmpManufacturer);
        final String _tmpModelName;
        if (_cursor.isNull(_cursorIndexOfModelName)) {
          _tmpModelName = null;
        } else {
          _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
        }
        _item.setModelName(_tmpModelName);
        final int _tmpPlatform;
        _tmpPlatform = _cursor.getInt(_cursorIndexOfPlatform);
        _item.setPlatform(_tmpPlatform);
        final String _tmpMfaAccountInfo;
        if (_cursor.isNull(_cursorIndexOfMfaAccountInfo)) {
          _tmpMfaAccountInfo = null;
        } else {
          _tmpMfaAccountInfo = _cursor.getString(_cursorIndexOfMfaAccountInfo);
        }
        _item.setMfaAccountInfo(_tmpMfaAccountInfo);
        final int _tmpUnlockMode;
        _tmpUnlockMode = _cursor.getInt(_cursorIndexOfUnlockMode);
        _item.setUnlockMode(_tmpUnlockMode);
        final Date _tmpRegisteredTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfRegisteredTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfRegisteredTime);
        }
        _tmpRegisteredTime = DateConverter.toDate(_tmp);
        _item.setRegisteredTime(_tmpRegisteredTime);
        final Date _tmpFirstUnlockTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFirstUnlockTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfFirstUnlockTime);
        }
        _tmpFirstUnlockTime = DateConverter.toDate(_tmp_1);
        _item.setFirstUnlockTime(_tmpFirstUnlockTime);
        final Date _tmpLastActiveTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLastActiveTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastActiveTime);
        }
        _tmpLastActiveTime = DateConverter.toDate(_tmp_2);
        _item.setLastActiveTime(_tmpLastActiveTime);
        final int _tmpRequestSerialNo;
        _tmpRequestSerialNo = _cursor.getInt(_cursorIndexOfRequestSerialNo);
        _item.setRequestSerialNo(_tmpRequestSerialNo);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, and both happen even when mapping
      // throws.
      _cursor.close();
      // Releasing is safe here because this method runs the statement only once.
      _statement.release();
    }
  }

  // Synchronous lookup by machine_id, returning the mapped row or null; a null id always gives
  // null, as in loadComputerDevice.
  @Override
  public ComputerDeviceEntity loadComputerDeviceSync(final String machineId) {
    final String _sql = "SELECT * FROM computer_devices WHERE machine_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (machineId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machineId);
    }
    // Same suspending-transaction check as the write methods, since this call blocks the thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMachineId = CursorUtil.getColumnIndexOrThrow(_cursor, "machine_id");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_id");
      final int _cursorIndexOfDomainName = CursorUtil.getColumnIndexOrThrow(_cursor, "domain_name");
      final int _cursorIndexOfAccountName = CursorUtil.getColumnIndexOrThrow(_cursor, "account_name");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
      final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model_name");
      final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
      final int _cursorIndexOfMfaAccountInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "mfa_account_info");
      final int _cursorIndexOfUnlockMode = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_mode");
      final int _cursorIndexOfRegisteredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "registered_time");
      final int _cursorIndexOfFirstUnlockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "first_unlock_time");
      final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_active_time");
      final int _cursorIndexOfRequestSerialNo = CursorUtil.getColumnIndexOrThrow(_cursor, "request_serial_no");
      final ComputerDeviceEntity _result;
      // If several rows matched, only the first would be used, so the result depends on machine_id
      // being unique in the table.
      if(_cursor.moveToFirst()) {
        _result = new ComputerDeviceEntity();
        final String _tmpMachineId;
        if (_cursor.isNull(_cursorIndexOfMachineId)) {
          _tmpMachineId = null;
        } else {
          _tmpMachineId = _cursor.getString(_cursorIndexOfMachineId);
        }
        _result.setMachineId(_tmpMachineId);
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        _result.setHardwareId(_tmpHardwareId);
        final String _tmpDomainName;
        if (_cursor.isNull(_cursorIndexOfDomainName)) {
          _tmpDomainName = null;
        } else {
          _tmpDomainName = _cursor.getString(_cursorIndexOfDomainName);
        }
        _result.setDomainName(_tmpDomainName);
        final String _tmpAccountName;
        if (_cursor.isNull(_cursorIndexOfAccountName)) {
          _tmpAccountName = null;
        } else {
          _tmpAccountName = _cursor.getString(_cursorIndexOfAccountName);
        }
        _result.setAccountName(_tmpAccountName);
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        _result.setUserName(_tmpUserName);
        final String _tmpManufacturer;
        if (_cursor.isNull(_cursorIndexOfManufacturer)) {
          _tmpManufacturer = null;
        } else {
          _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
        }
        _result.setManufacturer(_tmpManufacturer);
        final String _tmpModelName;
        if (_cursor.isNull(_cursorIndexOfModelName)) {
          _tmpModelName = null;
        } else {
          _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
        }
        _result.setModelName(_tmpModelName);
        final int _tmpPlatform;
        _tmpPlatform = _cursor.getInt(_cursorIndexOfPlatform);
        _result.setPlatform(_tmpPlatform);
        final String _tmpMfaAccountInfo;
        if (_cursor.isNull(_cursorIndexOfMfaAccountInfo)) {
          _tmpMfaAccountInfo = null;
        } else {
          _tmpMfaAccountInfo = _cursor.getString(_cursorIndexOfMfaAccountInfo);
        }
        _result.setMfaAccountInfo(_tmpMfaAccountInfo);
        final int _tmpUnlockMode;
        _tmpUnlockMode = _cursor.getInt(_cursorIndexOfUnlockMode);
        _result.setUnlockMode(_tmpUnlockMode);
        final Date _tmpRegisteredTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfRegisteredTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfRegisteredTime);
        }
        _tmpRegisteredTime = DateConverter.toDate(_tmp);
        _result.setRegisteredTime(_tmpRegisteredTime);
        final Date _tmpFirstUnlockTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFirstUnlockTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfFirstUnlockTime);
        }
        _tmpFirstUnlockTime = DateConverter.toDate(_tmp_1);
        _result.setFirstUnlockTime(_tmpFirstUnlockTime);
        final Date _tmpLastActiveTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLastActiveTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastActiveTime);
        }
        _tmpLastActiveTime = DateConverter.toDate(_tmp_2);
        _result.setLastActiveTime(_tmpLastActiveTime);
        final int _tmpRequestSerialNo;
        _tmpRequestSerialNo = _cursor.getInt(_cursorIndexOfRequestSerialNo);
        _result.setRequestSerialNo(_tmpRequestSerialNo);
      } else {
        // Null signals that no device with that id is stored; callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The one-argument statement goes back to the pool after one use.
      _statement.release();
    }
  }

  // Returns the device with the earliest registered_time, or null when no row has one.
  @Override
  public ComputerDeviceEntity loadFirstPairedComputerDeviceSync() {
    // Rows whose registered_time is NULL are filtered out, the rest sorted ascending, and LIMIT 1
    // keeps the smallest. With stored values NULL, 1000 and 500, the row with 500 is returned;
    // with only NULLs the cursor is empty.
    final String _sql = "SELECT * FROM computer_devices WHERE registered_time is NOT NULL ORDER BY registered_time ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMachineId = CursorUtil.getColumnIndexOrThrow(_cursor, "machine_id");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_id");
      final int _cursorIndexOfDomainName = CursorUtil.getColumnIndexOrThrow(_cursor, "domain_name");
      final int _cursorIndexOfAccountName = CursorUtil.getColumnIndexOrThrow(_cursor, "account_name");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
      final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model_name");
      final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
      final int _cursorIndexOfMfaAccountInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "mfa_account_info");
      final int _cursorIndexOfUnlockMode = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_mode");
      final int _cursorIndexOfRegisteredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "registered_time");
      final int _cursorIndexOfFirstUnlockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "first_unlock_time");
      final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_active_time");
      final int _cursorIndexOfRequestSerialNo = CursorUtil.getColumnIndexOrThrow(_cursor, "request_serial_no");
      final ComputerDeviceEntity _result;
      // At most one row can arrive because of LIMIT 1; an empty cursor gives null.
      if(_cursor.moveToFirst()) {
        _result = new ComputerDeviceEntity();
        final String _tmpMachineId;
        if (_cursor.isNull(_cursorIndexOfMachineId)) {
          _tmpMachineId = null;
        } else {
          _tmpMachineId = _cursor.getString(_cursorIndexOfMachineId);
        }
        _result.setMachineId(_tmpMachineId);
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        _result.setHardwareId(_tmpHardwareId);
        final String _tmpDomainName;
        if (_cursor.isNull(_cursorIndexOfDomainName)) {
          _tmpDomainName = null;
        } else {
          _tmpDomainName = _cursor.getString(_cursorIndexOfDomainName);
        }
        _result.setDomainName(_tmpDomainName);
        final String _tmpAccountName;
        if (_cursor.isNull(_cursorIndexOfAccountName)) {
          _tmpAccountName = null;
        } else {
          _tmpAccountName = _cursor.getString(_cursorIndexOfAccountName);
        }
        _result.setAccountName(_tmpAccountName);
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        _result.setUserName(_tmpUserName);
        final String _tmpManufacturer;
        if (_cursor.isNull(_cursorIndexOfManufacturer)) {
          _tmpManufacturer = null;
        } else {
          _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
        }
        _result.setManufacturer(_tmpManufacturer);
        final String _tmpModelName;
        if (_cursor.isNull(_cursorIndexOfModelName)) {
          _tmpModelName = null;
        } else {
          _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
        }
        _result.setModelName(_tmpModelName);
        final int _tmpPlatform;
        _tmpPlatform = _cursor.getInt(_cursorIndexOfPlatform);
        _result.setPlatform(_tmpPlatform);
        final String _tmpMfaAccountInfo;
        if (_cursor.isNull(_cursorIndexOfMfaAccountInfo)) {
          _tmpMfaAccountInfo = null;
        } else {
          _tmpMfaAccountInfo = _cursor.getString(_cursorIndexOfMfaAccountInfo);
        }
        _result.setMfaAccountInfo(_tmpMfaAccountInfo);
        final int _tmpUnlockMode;
        _tmpUnlockMode = _cursor.getInt(_cursorIndexOfUnlockMode);
        _result.setUnlockMode(_tmpUnlockMode);
        final Date _tmpRegisteredTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfRegisteredTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfRegisteredTime);
        }
        _tmpRegisteredTime = DateConverter.toDate(_tmp);
        _result.setRegisteredTime(_tmpRegisteredTime);
        final Date _tmpFirstUnlockTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFirstUnlockTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfFirstUnlockTime);
        }
        _tmpFirstUnlockTime = DateConverter.toDate(_tmp_1);
        _result.setFirstUnlockTime(_tmpFirstUnlockTime);
        final Date _tmpLastActiveTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLastActiveTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastActiveTime);
        }
        _tmpLastActiveTime = DateConverter.toDate(_tmp_2);
        _result.setLastActiveTime(_tmpLastActiveTime);
        final int _tmpRequestSerialNo;
        _tmpRequestSerialNo = _cursor.getInt(_cursorIndexOfRequestSerialNo);
        _result.setRequestSerialNo(_tmpRequestSerialNo);
      } else {
        // Null here means no device has ever been given a registered_time.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the device with the earliest first_unlock_time, or null when none has one.
  @Override
  public ComputerDeviceEntity loadFirstUnlockedComputerDeviceSync() {
    // Same shape as the registered_time query but on first_unlock_time. With stored values 300,
    // NULL and 200, the row with 200 is chosen; with equal smallest values, SQL leaves it open
    // which of them comes first.
    final String _sql = "SELECT * FROM computer_devices WHERE first_unlock_time is NOT NULL ORDER BY first_unlock_time ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMachineId = CursorUtil.getColumnIndexOrThrow(_cursor, "machine_id");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_id");
      final int _cursorIndexOfDomainName = CursorUtil.getColumnIndexOrThrow(_cursor, "domain_name");
      final int _cursorIndexOfAccountName = CursorUtil.getColumnIndexOrThrow(_cursor, "account_name");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
      final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model_name");
      final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
      final int _cursorIndexOfMfaAccountInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "mfa_account_info");
      final int _cursorIndexOfUnlockMode = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_mode");
      final int _cursorIndexOfRegisteredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "registered_time");
      final int _cursorIndexOfFirstUnlockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "first_unlock_time");
      final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_active_time");
      final int _cursorIndexOfRequestSerialNo = CursorUtil.getColumnIndexOrThrow(_cursor, "request_serial_no");
      final ComputerDeviceEntity _result;
      // The mapping of the one row matches the other single-row readers, so a change to the
      // columns must be made in all five readers.
      if(_cursor.moveToFirst()) {
        _result = new ComputerDeviceEntity();
        final String _tmpMachineId;
        if (_cursor.isNull(_cursorIndexOfMachineId)) {
          _tmpMachineId = null;
        } else {
          _tmpMachineId = _cursor.getString(_cursorIndexOfMachineId);
        }
        _result.setMachineId(_tmpMachineId);
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        _result.setHardwareId(_tmpHardwareId);
        final String _tmpDomainName;
        if (_cursor.isNull(_cursorIndexOfDomainName)) {
          _tmpDomainName = null;
        } else {
          _tmpDomainName = _cursor.getString(_cursorIndexOfDomainName);
        }
        _result.setDomainName(_tmpDomainName);
        final String _tmpAccountName;
        if (_cursor.isNull(_cursorIndexOfAccountName)) {
          _tmpAccountName = null;
        } else {
          _tmpAccountName = _cursor.getString(_cursorIndexOfAccountName);
        }
        _result.setAccountName(_tmpAccountName);
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        _result.setUserName(_tmpUserName);
        final String _tmpManufacturer;
        if (_cursor.isNull(_cursorIndexOfManufacturer)) {
          _tmpManufacturer = null;
        } else {
          _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
        }
        _result.setManufacturer(_tmpManufacturer);
        final String _tmpModelName;
        if (_cursor.isNull(_cursorIndexOfModelName)) {
          _tmpModelName = null;
        } else {
          _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
        }
        _result.setModelName(_tmpModelName);
        final int _tmpPlatform;
        _tmpPlatform = _cursor.getInt(_cursorIndexOfPlatform);
        _result.setPlatform(_tmpPlatform);
        final String _tmpMfaAccountInfo;
        if (_cursor.isNull(_cursorIndexOfMfaAccountInfo)) {
          _tmpMfaAccountInfo = null;
        } else {
          _tmpMfaAccountInfo = _cursor.getString(_cursorIndexOfMfaAccountInfo);
        }
        _result.setMfaAccountInfo(_tmpMfaAccountInfo);
        final int _tmpUnlockMode;
        _tmpUnlockMode = _cursor.getInt(_cursorIndexOfUnlockMode);
        _result.setUnlockMode(_tmpUnlockMode);
        final Date _tmpRegisteredTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfRegisteredTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfRegisteredTime);
        }
        _tmpRegisteredTime = DateConverter.toDate(_tmp);
        _result.setRegisteredTime(_tmpRegisteredTime);
        final Date _tmpFirstUnlockTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFirstUnlockTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfFirstUnlockTime);
        }
        _tmpFirstUnlockTime = DateConverter.toDate(_tmp_1);
        _result.setFirstUnlockTime(_tmpFirstUnlockTime);
        final Date _tmpLastActiveTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLastActiveTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastActiveTime);
        }
        _tmpLastActiveTime = DateConverter.toDate(_tmp_2);
        _result.setLastActiveTime(_tmpLastActiveTime);
        final int _tmpRequestSerialNo;
        _tmpRequestSerialNo = _cursor.getInt(_cursorIndexOfRequestSerialNo);
        _result.setRequestSerialNo(_tmpRequestSerialNo);
      } else {
        // Null here means no device has a stored first_unlock_time.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released in finally, so the pool gets the statement back even when the mapping throws.
      _statement.release();
    }
  }

  // Returns an empty, immutable list: this DAO calls DateConverter's static methods directly, so
  // no converter instance has to be supplied to it.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
