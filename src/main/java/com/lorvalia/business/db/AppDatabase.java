/*
 * Holds the app's single Room database over five entity tables, with a Date converter, upgrade
 * steps from schema 1 to 2 and from 2 to 3, and a LiveData flag that reports readiness.
 * getInstance builds the instance once under a class lock. If the database file already exists,
 * the flag is posted at once. On a first-time create, Room's onCreate callback posts it from the
 * disk executor after a four-second pause.
 */
package com.lorvalia.business.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.lorvalia.business.AppExecutors;
import com.lorvalia.business.db.converter.DateConverter;
import com.lorvalia.business.db.dao.ComputerDeviceDao;
import com.lorvalia.business.db.dao.Fido2HistoryDao;
import com.lorvalia.business.db.dao.Fido2ServiceListDao;
import com.lorvalia.business.db.dao.PairedDeviceReportDao;
import com.lorvalia.business.db.dao.UnlockHistoryDao;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.db.entity.Fido2HistoryEntity;
import com.lorvalia.business.db.entity.Fido2ServiceListEntity;
import com.lorvalia.business.db.entity.PairedDeviceReportEntity;
import com.lorvalia.business.db.entity.UnlockHistoryEntity;

/**
 * Version 3 is the target of the migrations below, and no destructive fallback is configured.
 */
@Database(entities = {ComputerDeviceEntity.class, UnlockHistoryEntity.class, PairedDeviceReportEntity.class,
        Fido2ServiceListEntity.class, Fido2HistoryEntity.class},
        version = 3, exportSchema = false)
@TypeConverters({DateConverter.class})
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase sInstance;

    private static final String DATABASE_NAME = "computer-devices-db";

    // Starts with no value and is only ever set to true. postValue delivers on the main thread,
    // which lets the disk-executor thread set it.
    private final MutableLiveData<Boolean> mIsDatabaseCreated = new MutableLiveData<>();

    public abstract ComputerDeviceDao computerDeviceDao();

    public abstract UnlockHistoryDao unlockHistoryDao();

    public abstract PairedDeviceReportDao pairedDeviceReportDao();

    public abstract Fido2ServiceListDao fido2ServiceListDao();

    public abstract Fido2HistoryDao fido2RegHistoryDao();

    /**
     * Check whether the database already exists and expose it via {@link #getDatabaseCreated()}
     */
    private void notifyIfDatabaseExists(Context context) {
        // An existing file means an earlier run created it, so no delay applies. On a fresh
        // install the file is absent here because build does not open the database, so the
        // onCreate callback posts instead.
        final boolean databaseExists = context.getDatabasePath(DATABASE_NAME).exists();
        if (databaseExists) {
            notifyDatabaseCreated();
        }
    }

    /*
     * Delays the creation notification when the database is created for the first time.
     * */

    static void waitBeforeNotify() {
        sleepFourSeconds();
    }

    private static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // DEFAULT 0 fills the new NOT NULL column for rows already present. Names, types and
            // nullability here must match the entities, since Room checks the schema after
            // migrating.
            database.execSQL("ALTER TABLE computer_devices Add COLUMN request_serial_no INTEGER NOT NULL DEFAULT 0");
            database.execSQL("CREATE TABLE `paired_device_reports` " + "(" +
                    "`id` INTEGER NOT NULL, " +
                    "`user_id` TEXT NOT NULL, " +
                    "`os` TEXT, " +
                    "`laptop_id` TEXT, " +
                    "`laptop_model` TEXT, " +
                    "`laptop_manufacturer` TEXT, " +
                    "`timestamp` INTEGER, " +
                    "PRIMARY KEY(`id`)" +
                    ")");
        }
    };

    private static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `fido2_service_list` (`appid` TEXT NOT NULL, `name` TEXT, `icon` TEXT, PRIMARY KEY(`appid`))");
            database.execSQL("CREATE TABLE IF NOT EXISTS `fido2_reg_history` (`keyid` TEXT NOT NULL, `appid` TEXT, `ts_reg` INTEGER, `ts_auth` INTEGER, PRIMARY KEY(`keyid`))");

        }
    };

    /**
     * Build the database. {@link Builder#build()} only sets up the database configuration and
     * creates a new instance of the database.
     * The SQLite database is only created when it's accessed for the first time.
     */
    @NonNull
    public static synchronized AppDatabase buildDatabase(final Context appContext,
                                            final AppExecutors executors) {
        // With both migrations registered, a version 1 file is stepped through 2 and then to 3.
        return Room.databaseBuilder(appContext, AppDatabase.class, DATABASE_NAME)
                .addMigrations(migration1To2, migration2To3)
                .addCallback(new Callback() {
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        super.onCreate(db);
                        // The wait and the notification run off the thread that opened the
                        // database, and they post on the shared instance returned by getInstance.
                        executors.diskIO().execute(() -> {
                            // notify that the database was created and it's ready to be used
                            waitBeforeNotify();
                            AppDatabase.getInstance(appContext, executors).notifyDatabaseCreated();
                        });
                    }
                }).build();
    }

    /**
     * Sleeps for four seconds, ignoring interruption.
     */
    private static void sleepFourSeconds() {
        // Interruption is swallowed, so the sleep may end early and the notification still
        // follows.
        try {
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            // Do nothing
        }
    }

    /**
     * Notify observers that the database was created and it's ready to be used.
     */
    private void notifyDatabaseCreated() {
        mIsDatabaseCreated.postValue(true);
    }

    public static AppDatabase getInstance(final Context context, final AppExecutors executors) {
        // The volatile field lets the unlocked first check skip the lock once the instance exists,
        // and the second check stops two threads from both building it. buildDatabase locks the
        // same class monitor, which this thread already holds.
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                if (sInstance == null) {
                    sInstance = buildDatabase(context.getApplicationContext(), executors);
                    sInstance.notifyIfDatabaseExists(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Exposes whether the database has been created.
     */
    public LiveData<Boolean> getDatabaseCreated() {
        return mIsDatabaseCreated;
    }
}
