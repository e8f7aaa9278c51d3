/*
 * Stores and queries registration rows (app id, key id, key handle) in the app_registration table
 * through one SQLiteDatabase opened in the constructor. Key handles become URL-safe Base64 text on
 * insert and are decoded back to bytes on read. getAllRegistrations folds the rows into one
 * Deregistration per app id. After close the instance holds no database and can no longer run
 * queries.
 */
package com.gt.fido.uafv1.asm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gt.common.Base64Util;
import com.gt.fido.uafv1.core.Deregistration;

import java.util.ArrayList;

public class AppRegistrationDao {

    public final static int STATUS_ADDED = 1;
    public final static int STATUS_FAILED = -1;
    public final static int STATUS_NOT_FOUND = -1;
    public final static int STATUS_OK = 0;
    public final static int STATUS_EMPTY = 0;
    private SQLiteDatabase database;

    public AppRegistrationDao(Context context) {
        database = DbOpenHelper.openDatabase(context);
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert. The table has no unique
     * constraint, so a repeated appId/keyId pair adds another row.
     */
    public long addRegistration(String appId, String keyId, byte[] keyHandle) {
        long rowId;
        String keyHandleEnc = Base64Util.encodeBase64UrlSafe(keyHandle);
        ContentValues values = new ContentValues();

        values.put(AppRegistrationTable.Columns.APP_ID, appId);
        values.put(AppRegistrationTable.Columns.KEY_ID, keyId);
        values.put(AppRegistrationTable.Columns.KEY_HANDLE, keyHandleEnc);

        rowId = database.insert(AppRegistrationTable.TABLE_NAME, null, values);
        return rowId;
    }

    /**
     * A row is deleted only when both appId and keyId match. Returns the number of rows removed,
     * which is 0 when none match.
     */
    public int deleteRegistration(String appId, String keyId) {
        String sqlCondition = AppRegistrationTable.Columns.APP_ID + "=? AND " + AppRegistrationTable.Columns.KEY_ID + "=?";
        String[] sqlCondArgs = {appId, keyId};
        int rowsAffected = database.delete(AppRegistrationTable.TABLE_NAME, sqlCondition, sqlCondArgs);
        return rowsAffected;
    }

    public void close() {
        database.close();
        database = null;
    }

    /**
     * Matches on keyId alone, across every app id. Only the first row the cursor yields is
     * decoded, and null is returned when nothing matches.
     */
    public byte[] getHandle(String keyId) {
        byte[] handle = null;
        String cols[] = AppRegistrationTable.getColumns();
        String sqlCondition = AppRegistrationTable.Columns.KEY_ID + "=?";
        String sqlCondArgs[] = {keyId};

        Cursor cursor = database.query(AppRegistrationTable.TABLE_NAME, cols, sqlCondition,
                sqlCondArgs, null, null, null);
        if (cursor == null) return null;

        boolean result = cursor.moveToFirst();
        if (result) {
            String handleStr = cursor.getString(AppRegistrationTable.ColumnIndex.COLUMN_KEY_HANDLE_INDEX);
            handle = Base64Util.decodeBase64UrlSafe(handleStr);
        }
        cursor.close();
        return handle;
    }

    public Deregistration[] getAllRegistrations() {

        String[] cols = AppRegistrationTable.getColumns();
        // Sorting by app id keeps each app's rows together, which the grouping loop below relies
        // on. Within one app, rows with a higher _id come first.
        String order = AppRegistrationTable.Columns.APP_ID + ", " + AppRegistrationTable.Columns.ID + " DESC";

        Cursor cursor = database.query(AppRegistrationTable.TABLE_NAME, cols, null,
                null, null, null, order);
        if (cursor == null) return new Deregistration[0];

        Deregistration[] items;

        String prevApp = null;
        String appId, keyId;

        ArrayList<Deregistration> groups = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        while (cursor.moveToNext()) {
            appId = cursor.getString(AppRegistrationTable.ColumnIndex.COLUMN_APP_ID_INDEX);
            keyId = cursor.getString(AppRegistrationTable.ColumnIndex.COLUMN_KEY_ID_INDEX);
            // A change of app id closes the previous group. Example: rows (a,k1,_id 1), (b,k2,_id
            // 2) and (a,k3,_id 3) arrive as a/k3, a/k1, b/k2 and yield [a: k3,k1] and [b: k2].
            if (!appId.equals(prevApp) && prevApp != null) {
                String[] arr = new String[values.size()];
                groups.add(new Deregistration(prevApp, values.toArray(arr)));
                values = new ArrayList<>();
            }
            values.add(keyId);
            prevApp = appId;
        }

        cursor.close();

        // Flushes the last group. On an empty table nothing is added.
        if (prevApp != null) {
            String[] arr = new String[values.size()];
            groups.add(new Deregistration(prevApp, values.toArray(arr)));
        }

        items = new Deregistration[groups.size()];
        items = groups.toArray(items);

        return items;
    }

}
