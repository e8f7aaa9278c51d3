/*
 * Defines the app_registration table: its name and column names, the column order used by queries,
 * the matching cursor indices and the create statement.
 */
package com.gt.fido.uafv1.asm.db;

import android.database.sqlite.SQLiteDatabase;

public class AppRegistrationTable {

    public static final String TABLE_NAME = "app_registration";

    /**
     * IF NOT EXISTS makes a repeated call leave an existing table and its rows untouched.
     */
    public static void createTable(SQLiteDatabase db) {
        //key_handle is based64UrlSafe encoded
        final String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Columns.APP_ID + " VARCHAR(200), "
                + Columns.KEY_ID + " VARCHAR(50), "
                + Columns.KEY_HANDLE + " VARCHAR(2000) )";
        db.execSQL(sql);
    }



    public static void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) {
    }
    public static String[] getColumns() {
        return new String[]{Columns.ID, Columns.APP_ID, Columns.KEY_ID, Columns.KEY_HANDLE};
    }

    public interface Columns {
        String ID = "_id";
        String APP_ID = "app_id";
        String KEY_ID = "key_id";
        String KEY_HANDLE = "key_handle";
    }

    /**
     * These indices are positions in the array returned by getColumns, so the two must change
     * together.
     */
    public interface ColumnIndex {
        int COLUMN_ID_INDEX = 0;
        int COLUMN_APP_ID_INDEX = 1;
        int COLUMN_KEY_ID_INDEX = 2;
        int COLUMN_KEY_HANDLE_INDEX = 3;
    }


}
