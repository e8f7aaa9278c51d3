/*
 * Defines the SQLite schema behind AppDatabase and hands out its data-access objects.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and validates five
 * tables: computer_devices, unlock_histories, paired_device_reports, fido2_service_list and
 * fido2_reg_history. It then builds the platform open helper from the caller's configuration.
 * createInvalidationTracker registers the same five tables so that writes to them notify
 * observers, and clearAllTables empties all of them in one transaction. Each DAO accessor creates
 * its implementation once, passing this database, and caches it in a volatile field that all later
 * callers share.
 */
package com.lorvalia.business.db;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lorvalia.business.db.dao.ComputerDeviceDao;
import com.lorvalia.business.db.dao.ComputerDeviceDao_Impl;
import com.lorvalia.business.db.dao.Fido2HistoryDao;
import com.lorvalia.business.db.dao.Fido2HistoryDao_Impl;
import com.lorvalia.business.db.dao.Fido2ServiceListDao;
import com.lorvalia.business.db.dao.Fido2ServiceListDao_Impl;
import com.lorvalia.business.db.dao.PairedDeviceReportDao;
import com.lorvalia.business.db.dao.PairedDeviceReportDao_Impl;
import com.lorvalia.business.db.dao.UnlockHistoryDao;
import com.lorvalia.business.db.dao.UnlockHistoryDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rest of the app reaches tables only through the five DAO accessors at the end. The Room base
 * class calls the open helper, tracker and converter overrides.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached DAO instances, each null until its accessor first runs. The fields are volatile so that
  // a thread reading outside the synchronized block sees a fully built object.
  private volatile ComputerDeviceDao _computerDeviceDao;

  private volatile UnlockHistoryDao _unlockHistoryDao;

  private volatile PairedDeviceReportDao _pairedDeviceReportDao;

  private volatile Fido2ServiceListDao _fido2ServiceListDao;

  private volatile Fido2HistoryDao _fido2HistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is given schema version 3. The first of the two strings after the delegate is
    // the identity hash that createAllTables stores, and RoomOpenHelper checks the stored value
    // when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Called when the database is first created. IF NOT EXISTS leaves an existing table
        // untouched, and machine_id is the key that unlock_histories points at.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `computer_devices` (`machine_id` TEXT NOT NULL, `hardware_id` TEXT, `domain_name` TEXT, `account_name` TEXT, `user_name` TEXT, `manufacturer` TEXT, `model_name` TEXT, `platform` INTEGER NOT NULL, `mfa_account_info` TEXT, `unlock_mode` INTEGER NOT NULL, `registered_time` INTEGER, `first_unlock_time` INTEGER, `last_active_time` INTEGER, `request_serial_no` INTEGER NOT NULL, PRIMARY KEY(`machine_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `unlock_histories` (`unlock_time` INTEGER, `machine_id` TEXT, `status` TEXT, `location` TEXT, PRIMARY KEY(`unlock_time`), FOREIGN KEY(`machine_id`) REFERENCES `computer_devices`(`machine_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the foreign-key column so that the cascade and per-device lookups find child
        // rows without a full scan. onValidateSchema expects the index under exactly this name.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_unlock_histories_machine_id` ON `unlock_histories` (`machine_id`)");
        // AUTOINCREMENT makes SQLite never reuse an id, even after rows are deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `paired_device_reports` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` TEXT NOT NULL, `os` TEXT, `laptop_id` TEXT, `laptop_model` TEXT, `laptop_manufacturer` TEXT, `timestamp` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `fido2_service_list` (`appid` TEXT NOT NULL, `name` TEXT, `icon` TEXT, PRIMARY KEY(`appid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `fido2_reg_history` (`keyid` TEXT NOT NULL, `appid` TEXT, `ts_reg` INTEGER, `ts_auth` INTEGER, PRIMARY KEY(`keyid`))");
        // INSERT OR REPLACE on a fixed id keeps this bookkeeping table at one row even if creation
        // runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ba33d4d6e0426e475d64e498ed96c702')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the five data tables but keeps room_master_table, then tells each registered
        // callback that the data was discarded.
        _db.execSQL("DROP TABLE IF EXISTS `computer_devices`");
        _db.execSQL("DROP TABLE IF EXISTS `unlock_histories`");
        _db.execSQL("DROP TABLE IF EXISTS `paired_device_reports`");
        _db.execSQL("DROP TABLE IF EXISTS `fido2_service_list`");
        _db.execSQL("DROP TABLE IF EXISTS `fido2_reg_history`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before a migration runs; none of the five tables
        // here is an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsComputerDevices = new HashMap<String, TableInfo.Column>(14);
        // The arguments are name, declared type, not-null flag, position in the primary key (1 for
        // the first key column, 0 for none) and default value.
        _columnsComputerDevices.put("machine_id", new TableInfo.Column("machine_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("hardware_id", new TableInfo.Column("hardware_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("domain_name", new TableInfo.Column("domain_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("account_name", new TableInfo.Column("account_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("manufacturer", new TableInfo.Column("manufacturer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("model_name", new TableInfo.Column("model_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("platform", new TableInfo.Column("platform", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("mfa_account_info", new TableInfo.Column("mfa_account_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("unlock_mode", new TableInfo.Column("unlock_mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("registered_time", new TableInfo.Column("registered_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("first_unlock_time", new TableInfo.Column("first_unlock_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("last_active_time", new TableInfo.Column("last_active_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComputerDevices.put("request_serial_no", new TableInfo.Column("request_serial_no", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign-key and index sets mean the table on disk must have neither to match.
        final HashSet<TableInfo.ForeignKey> _foreignKeysComputerDevices = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesComputerDevices = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoComputerDevices = new TableInfo("computer_devices", _columnsComputerDevices, _foreignKeysComputerDevices, _indicesComputerDevices);
        final TableInfo _existingComputerDevices = TableInfo.read(_db, "computer_devices");
        if (! _infoComputerDevices.equals(_existingComputerDevices)) {
          return new RoomOpenHelper.ValidationResult(false, "computer_devices(com.lorvalia.business.db.entity.ComputerDeviceEntity).\n"
                  + " Expected:\n" + _infoComputerDevices + "\n"
                  + " Found:\n" + _existingComputerDevices);
        }
        final HashMap<String, TableInfo.Column> _columnsUnlockHistories = new HashMap<String, TableInfo.Column>(4);
        // unlock_time is the key but is marked nullable, which matches its CREATE TABLE statement
        // without NOT NULL. Changing one of the two without the other fails validation.
        _columnsUnlockHistories.put("unlock_time", new TableInfo.Column("unlock_time", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnlockHistories.put("machine_id", new TableInfo.Column("machine_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnlockHistories.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnlockHistories.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUnlockHistories = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are referenced table, ON DELETE action, ON UPDATE action, local columns
        // and referenced columns, mirroring the CASCADE clause in createAllTables.
        _foreignKeysUnlockHistories.add(new TableInfo.ForeignKey("computer_devices", "CASCADE", "NO ACTION",Arrays.asList("machine_id"), Arrays.asList("machine_id")));
        final HashSet<TableInfo.Index> _indicesUnlockHistories = new HashSet<TableInfo.Index>(1);
        _indicesUnlockHistories.add(new TableInfo.Index("index_unlock_histories_machine_id", false, Arrays.asList("machine_id")));
        final TableInfo _infoUnlockHistories = new TableInfo("unlock_histories", _columnsUnlockHistories, _foreignKeysUnlockHistories, _indicesUnlockHistories);
        final TableInfo _existingUnlockHistories = TableInfo.read(_db, "unlock_histories");
        if (! _infoUnlockHistories.equals(_existingUnlockHistories)) {
          return new RoomOpenHelper.ValidationResult(false, "unlock_histories(com.lorvalia.business.db.entity.UnlockHistoryEntity).\n"
                  + " Expected:\n" + _infoUnlockHistories + "\n"
                  + " Found:\n" + _existingUnlockHistories);
        }
        final HashMap<String, TableInfo.Column> _columnsPairedDeviceReports = new HashMap<String, TableInfo.Column>(7);
        _columnsPairedDeviceReports.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPairedDeviceReports.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPairedDeviceReports.put("os", new TableInfo.Column("os", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPairedDeviceReports.put("laptop_id", new TableInfo.Column("laptop_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPairedDeviceReports.put("laptop_model", new TableInfo.Column("laptop_model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPairedDeviceReports.put("laptop_manufacturer", new TableInfo.Column("laptop_manufacturer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPairedDeviceReports.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPairedDeviceReports = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPairedDeviceReports = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPairedDeviceReports = new TableInfo("paired_device_reports", _columnsPairedDeviceReports, _foreignKeysPairedDeviceReports, _indicesPairedDeviceReports);
        final TableInfo _existingPairedDeviceReports = TableInfo.read(_db, "paired_device_reports");
        if (! _infoPairedDeviceReports.equals(_existingPairedDeviceReports)) {
          return new RoomOpenHelper.ValidationResult(false, "paired_device_reports(com.lorvalia.business.db.entity.PairedDeviceReportEntity).\n"
                  + " Expected:\n" + _infoPairedDeviceReports + "\n"
                  + " Found:\n" + _existingPairedDeviceReports);
        }
        final HashMap<String, TableInfo.Column> _columnsFido2ServiceList = new HashMap<String, TableInfo.Column>(3);
        _columnsFido2ServiceList.put("appid", new TableInfo.Column("appid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFido2ServiceList.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFido2ServiceList.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFido2ServiceList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFido2ServiceList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFido2ServiceList = new TableInfo("fido2_service_list", _columnsFido2ServiceList, _foreignKeysFido2ServiceList, _indicesFido2ServiceList);
        final TableInfo _existingFido2ServiceList = TableInfo.read(_db, "fido2_service_list");
        if (! _infoFido2ServiceList.equals(_existingFido2ServiceList)) {
          return new RoomOpenHelper.ValidationResult(false, "fido2_service_list(com.lorvalia.business.db.entity.Fido2ServiceListEntity).\n"
                  + " Expected:\n" + _infoFido2ServiceList + "\n"
                  + " Found:\n" + _existingFido2ServiceList);
        }
        final HashMap<String, TableInfo.Column> _columnsFido2RegHistory = new HashMap<String, TableInfo.Column>(4);
        _columnsFido2RegHistory.put("keyid", new TableInfo.Column("keyid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFido2RegHistory.put("appid", new TableInfo.Column("appid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFido2RegHistory.put("ts_reg", new TableInfo.Column("ts_reg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFido2RegHistory.put("ts_auth", new TableInfo.Column("ts_auth", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFido2RegHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFido2RegHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFido2RegHistory = new TableInfo("fido2_reg_history", _columnsFido2RegHistory, _foreignKeysFido2RegHistory, _indicesFido2RegHistory);
        final TableInfo _existingFido2RegHistory = TableInfo.read(_db, "fido2_reg_history");
        if (! _infoFido2RegHistory.equals(_existingFido2RegHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "fido2_reg_history(com.lorvalia.business.db.entity.Fido2HistoryEntity).\n"
                  + " Expected:\n" + _infoFido2RegHistory + "\n"
                  + " Found:\n" + _existingFido2RegHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ba33d4d6e0426e475d64e498ed96c702", "bb88741dc04b3580e5067ebcba19d19d");
    // Takes the context and file name from the caller's configuration and attaches the callback
    // above. The configuration's factory chooses the SQLite implementation that opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker watches writes only to the tables listed here; there are no shadow tables or
    // views. A table missing from this list would not refresh the LiveData queries that read it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "computer_devices","unlock_histories","paired_device_reports","fido2_service_list","fido2_reg_history");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes, checkpoint and VACUUM below block on
    // disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Postpones foreign-key checks until commit, so deleting computer_devices before
        // unlock_histories cannot fail partway through.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `computer_devices`");
      _db.execSQL("DELETE FROM `unlock_histories`");
      _db.execSQL("DELETE FROM `paired_device_reports`");
      _db.execSQL("DELETE FROM `fido2_service_list`");
      _db.execSQL("DELETE FROM `fido2_reg_history`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws, so the transaction is always ended and foreign keys are
      // switched back on for older devices.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint moves the deletions into the main file, and VACUUM then shrinks it.
      // VACUUM cannot run inside a transaction, so it is skipped if the caller still holds one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports as required, so
    // the base class can check them.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ComputerDeviceDao.class, ComputerDeviceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UnlockHistoryDao.class, UnlockHistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PairedDeviceReportDao.class, PairedDeviceReportDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(Fido2ServiceListDao.class, Fido2ServiceListDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(Fido2HistoryDao.class, Fido2HistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ComputerDeviceDao computerDeviceDao() {
    if (_computerDeviceDao != null) {
      return _computerDeviceDao;
    } else {
      synchronized(this) {
        if(_computerDeviceDao == null) {
          _computerDeviceDao = new ComputerDeviceDao_Impl(this);
        }
        return _computerDeviceDao;
      }
    }
  }

  @Override
  public UnlockHistoryDao unlockHistoryDao() {
    if (_unlockHistoryDao != null) {
      return _unlockHistoryDao;
    } else {
      synchronized(this) {
        if(_unlockHistoryDao == null) {
          _unlockHistoryDao = new UnlockHistoryDao_Impl(this);
        }
        return _unlockHistoryDao;
      }
    }
  }

  @Override
  public PairedDeviceReportDao pairedDeviceReportDao() {
    if (_pairedDeviceReportDao != null) {
      return _pairedDeviceReportDao;
    } else {
      synchronized(this) {
        if(_pairedDeviceReportDao == null) {
          _pairedDeviceReportDao = new PairedDeviceReportDao_Impl(this);
        }
        return _pairedDeviceReportDao;
      }
    }
  }

  @Override
  public Fido2ServiceListDao fido2ServiceListDao() {
    if (_fido2ServiceListDao != null) {
      return _fido2ServiceListDao;
    } else {
      synchronized(this) {
        if(_fido2ServiceListDao == null) {
          _fido2ServiceListDao = new Fido2ServiceListDao_Impl(this);
        }
        return _fido2ServiceListDao;
      }
    }
  }

  @Override
  public Fido2HistoryDao fido2RegHistoryDao() {
    if (_fido2HistoryDao != null) {
      return _fido2HistoryDao;
    } else {
      synchronized(this) {
        if(_fido2HistoryDao == null) {
          _fido2HistoryDao = new Fido2HistoryDao_Impl(this);
        }
        return _fido2HistoryDao;
      }
    }
  }
}
