/*
 * Opens the ASM SQLite database at schema version 1 and passes table creation and upgrades to
 * AppRegistrationTable.
 */
package com.gt.fido.uafv1.asm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbOpenHelper extends SQLiteOpenHelper {

    private final String tag = DbOpenHelper.class.getSimpleName();

    public DbOpenHelper(Context context) {
        super(context, "lorvalia_asm.db", null, 1);
    }

    /**
     * Each call builds a new helper. getWritableDatabase runs onCreate when the file is first
     * created and onUpgrade when the stored version is below 1.
     */
    public static SQLiteDatabase openDatabase(Context context) {
        DbOpenHelper dbHelper = new DbOpenHelper(context);
        return dbHelper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(tag, "DbOpenHelper.onCreate()-->creating tables");
        AppRegistrationTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppRegistrationTable.upgradeTable(db, oldVersion, newVersion);
    }
}
