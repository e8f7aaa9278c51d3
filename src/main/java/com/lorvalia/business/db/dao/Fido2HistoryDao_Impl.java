/*
 * Runs each DAO call against the given RoomDatabase. insert binds the four history columns through
 * a reusable insertion adapter inside a transaction. getCount reads a single count.
 * loadHistoryWithService returns LiveData whose callable makes two passes over the history cursor:
 * the first collects the distinct appids, then one IN query fetches their services, and the second
 * builds one join entity per history row.
 */
package com.lorvalia.business.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lorvalia.business.db.converter.DateConverter;
import com.lorvalia.business.db.entity.Fido2HistoryEntity;
import com.lorvalia.business.db.entity.Fido2HistoryJoinEntity;
import com.lorvalia.business.db.entity.Fido2ServiceListEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * DAO over fido2_reg_history. loadHistoryWithService reads the history rows and then, in the same
 * transaction, the fido2_service_list rows whose appid they name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class Fido2HistoryDao_Impl implements Fido2HistoryDao {
  // Every query and transaction in this class runs against this database, which the caller
  // supplies.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert.
  private final EntityInsertionAdapter<Fido2HistoryEntity> __insertionAdapterOfFido2HistoryEntity;

  public Fido2HistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFido2HistoryEntity = new EntityInsertionAdapter<Fido2HistoryEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a second registration under the same key id throws.
        return "INSERT OR ABORT INTO `fido2_reg_history` (`keyid`,`appid`,`ts_reg`,`ts_auth`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Fido2HistoryEntity value) {
        // Parameters are 1-based in column order keyid, appid, ts_reg, ts_auth, and a null value
        // binds SQL NULL.
        if (value.getKeyId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKeyId());
        }
        if (value.getAppId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAppId());
        }
        final Long _tmp;
        // A null Date converts to a null Long and so binds NULL; otherwise epoch milliseconds are
        // bound.
        _tmp = DateConverter.toTimestamp(value.getTs_reg());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = DateConverter.toTimestamp(value.getTs_auth());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
      }
    };
  }

  @Override
  public void insert(final Fido2HistoryEntity entity) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
    // transaction back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFido2HistoryEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM fido2_reg_history";
    // Taken from Room's statement pool and released in finally so that it can be reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An empty cursor gives 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reruns when either table changes, since a new service entry changes the joined rows too.
  @Override
  public LiveData<List<Fido2HistoryJoinEntity>> loadHistoryWithService() {
    final String _sql = "SELECT * FROM fido2_reg_history";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The true argument tells Room that the callable runs its query inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"fido2_service_list","fido2_reg_history"}, true, new Callable<List<Fido2HistoryJoinEntity>>() {
      @Override
      public List<Fido2HistoryJoinEntity> call() throws Exception {
        // Both the history read and the relation read happen within this transaction.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyid");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "appid");
            final int _cursorIndexOfTsReg = CursorUtil.getColumnIndexOrThrow(_cursor, "ts_reg");
            final int _cursorIndexOfTsAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "ts_auth");
            // One list per appid, filled by the relation query below.
            final HashMap<String, ArrayList<Fido2ServiceListEntity>> _collectionServiceEntity = new HashMap<String, ArrayList<Fido2ServiceListEntity>>();
            // First pass: each non-null appid becomes a map key with an empty list, once only,
            // however many rows share it.
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfAppId)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfAppId);
                if (!_collectionServiceEntity.containsKey(_tmpKey)) {
                  _collectionServiceEntity.put(_tmpKey, new ArrayList<Fido2ServiceListEntity>());
                }
              }
            }
            // Rewinds the cursor to before the first row so the second pass reads every row again.
            _cursor.moveToPosition(-1);
            // The lists must be filled before the join entities are built, or every serviceEntity
            // would come out empty.
            __fetchRelationshipfido2ServiceList(_collectionServiceEntity);
            final List<Fido2HistoryJoinEntity> _result = new ArrayList<Fido2HistoryJoinEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final Fido2HistoryEntity _tmpHistoryEntity = new Fido2HistoryEntity();
              _tmpHistoryEntity.setKeyId(_cursor.getString(_cursorIndexOfKeyId));
              _tmpHistoryEntity.setAppId(_cursor.getString(_cursorIndexOfAppId));
              _tmpHistoryEntity.setTs_reg(DateConverter.toDate(_cursor.isNull(_cursorIndexOfTsReg) ? null : _cursor.getLong(_cursorIndexOfTsReg)));
              _tmpHistoryEntity.setTs_auth(DateConverter.toDate(_cursor.isNull(_cursorIndexOfTsAuth) ? null : _cursor.getLong(_cursorIndexOfTsAuth)));
              ArrayList<Fido2ServiceListEntity> _tmpServiceEntityCollection = null;
              // A row with a null appid gets a fresh empty list, and an appid with no service rows
              // keeps its empty map list, so serviceEntity is never null.
              if (!_cursor.isNull(_cursorIndexOfAppId)) {
                _tmpServiceEntityCollection = _collectionServiceEntity.get(_cursor.getString(_cursorIndexOfAppId));
              }
              if (_tmpServiceEntityCollection == null) {
                _tmpServiceEntityCollection = new ArrayList<Fido2ServiceListEntity>();
              }
              final Fido2HistoryJoinEntity _item = new Fido2HistoryJoinEntity();
              _item.historyEntity = _tmpHistoryEntity;
              // History rows with the same appid share one list object.
              _item.serviceEntity = _tmpServiceEntityCollection;
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when the callable is finalized, because the
        // LiveData may run it many times.
        _statement.release();
      }
    });
  }

  // Appends to each list in _map the fido2_service_list rows whose appid equals its key, and
  // returns without querying when the map is empty.
  private void __fetchRelationshipfido2ServiceList(final HashMap<String, ArrayList<Fido2ServiceListEntity>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `appid`,`name`,`icon` FROM `fido2_service_list` WHERE `appid` IN (");
    final int _inputSize = __mapKeySet.size();
    // Writes one placeholder per key: three appids give IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // Keys are bound from index 1 in the key set's iteration order, one per placeholder.
    for (String _item : __mapKeySet) {
      _stmt.bindString(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      while(_cursor.moveToNext()) {
        // Column 0 is appid, and a row whose appid is not a map key is skipped.
        final ArrayList<Fido2ServiceListEntity> _tmpRelation = _map.get(_cursor.getString(0));
        if (_tmpRelation != null) {
          final Fido2ServiceListEntity _item_1 = new Fido2ServiceListEntity();
          _item_1.setAppId(_cursor.getString(0));
          _item_1.setName(_cursor.getString(1));
          _item_1.setIcon(_cursor.getString(2));
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }

  // Returns an empty list because DateConverter is only called through its static methods.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
