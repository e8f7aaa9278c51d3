/*
 * Stores and looks up rows of fido2_service_list (appid, name, icon) for the Fido2ServiceListDao
 * interface. The constructor builds one insertion adapter that holds the SQL and the order in
 * which fields are bound. insert runs that adapter inside a transaction. getEntityByAppId binds
 * the appid into a pooled query, maps the first row by column name, then closes the cursor and
 * returns the statement to the pool.
 */
package com.lorvalia.business.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lorvalia.business.db.entity.Fido2ServiceListEntity;

import java.util.Collections;
import java.util.List;

/**
 * DAO over fido2_service_list. Inserts replace the row with the same appid, because the list is
 * downloaded again at every service start.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class Fido2ServiceListDao_Impl implements Fido2ServiceListDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert; it copies an entity's fields into
  // the three placeholders.
  private final EntityInsertionAdapter<Fido2ServiceListEntity> __insertionAdapterOfFido2ServiceListEntity;

  public Fido2ServiceListDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFido2ServiceListEntity = new EntityInsertionAdapter<Fido2ServiceListEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order fixes the placeholder numbers that bind uses: 1 is appid, 2 is name, 3
        // is icon.
        return "INSERT OR REPLACE INTO `fido2_service_list` (`appid`,`name`,`icon`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Fido2ServiceListEntity value) {
        // A null field is written as SQL NULL, so a partly filled entity still inserts.
        if (value.getAppId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAppId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIcon());
        }
      }
    };
  }

  @Override
  public void insert(final Fido2ServiceListEntity entity) {
    __db.assertNotSuspendingTransaction();
    // The row is kept only if setTransactionSuccessful runs; if insert throws, endTransaction in
    // the finally block rolls it back and the exception propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFido2ServiceListEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Null when no row has this appid.
  @Override
  public Fido2ServiceListEntity getEntityByAppId(final String appId) {
    // A null appId is bound as NULL, and "appid = NULL" matches no row in SQL, so that call
    // returns null.
    final String _sql = "SELECT * FROM fido2_service_list WHERE appid = ?";
    // The statement comes from Room's shared pool, sized for one argument; release in the finally
    // block returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (appId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, appId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name before any row is read; a missing column throws
      // instead of filling the wrong field.
      final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "appid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final Fido2ServiceListEntity _result;
      // Only the first row is read; any later rows are ignored.
      if(_cursor.moveToFirst()) {
        _result = new Fido2ServiceListEntity();
        _result.setAppId(_cursor.getString(_cursorIndexOfAppId));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setIcon(_cursor.getString(_cursorIndexOfIcon));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because this DAO uses no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
