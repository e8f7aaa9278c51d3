/*
 * Keeps a local SQLite table of multi-factor accounts, each row holding a user name, server URL,
 * company name, company logo, web app name and an integer user type. saveAccount inserts a row or
 * overwrites the row already holding that user name, so accounts written through it stay unique by
 * user name. getAccount and deleteAccount match on user name plus URL, and both read paths turn
 * rows into JSON objects with the same six keys. The helper creates the table at schema version 4,
 * and onUpgrade adds the columns that older versions lack.
 */
package com.talrelio.mfasdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

class MfaAccountDatabase extends SQLiteOpenHelper {
    private static final String TAG = "c";
    private static final String DB_NAME = "MfaAccount.db";
    /**
     * Raising this number makes the helper call onUpgrade with the stored version as oldVersion
     * the next time the database is opened.
     */
    private static final int CUR_DB_VERSION = 4;
    private static final String TABLE_NAME = "MfaAccount";
    private static final String USERNAME = "username";
    private static final String URL = "url";
    private static final String COMPANYNAME = "companyName";
    private static final String COMPANYLOGO = "companyLogo";
    private static final String WEBAPPNAME = "webAppName";
    private static final String USERTYPE = "userType";
    /**
     * Primary key column, which onCreate declares first, so cursors read it at index 0.
     */
    private static final String _ID = "id";

    public MfaAccountDatabase(Context context) {
        super(context, DB_NAME, null, CUR_DB_VERSION);
    }

    /**
     * Builds the query by concatenation: 0 selects every row, and any other value filters on the
     * user type compared as quoted text. Because the column has INTEGER affinity, SQLite converts
     * '2' to 2 before comparing, so userType 2 matches rows stored with 2.
     */
    public ArrayList<JSONObject> getAccountsByType(int userType) {
        ArrayList<JSONObject> accounts = new ArrayList<>();
        // 0 selects accounts of every type
        String query = (userType != 0)
                ? "Select * FROM " + TABLE_NAME + " WHERE " + USERTYPE + "='" + String.valueOf(userType) + "'"
                : "Select * FROM " + TABLE_NAME;
        Cursor cs = getReadableDatabase().rawQuery(
                query,
                null);
        try {
            // An empty result skips the loop and returns an empty list, never null.
            if (cs.moveToFirst()) {
                do {
                    JSONObject jsonObject = new JSONObject();
                    // Positional reads depend on onCreate's column order: 1 username, 2 url, 3
                    // companyName, 4 companyLogo, 5 webAppName, 6 userType.
                    jsonObject.put("username", cs.getString(1));
                    jsonObject.put("url", cs.getString(2));
                    jsonObject.put("webAppName", cs.getString(5));
                    jsonObject.put("companyName", cs.getString(3));
                    jsonObject.put("companyLogo", cs.getString(4));
                    jsonObject.put("userType", cs.getInt(6));
                    accounts.add(jsonObject);
                } while (cs.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Meet exception when reading Mfa accounts" + e);
            e.printStackTrace();
        } finally {
            cs.close();
        }
        return accounts;
    }

    /**
     * Silently ignores a null or empty user name or URL, and any user type other than 1 or 2. The
     * lookup uses the user name alone, so saving "bob" with URL B when a "bob" row with URL A
     * exists replaces URL A and every other field.
     */
    public void saveAccount(String userName, String url, String webAppName, String companyName, String companyLogo, int userType) {
        if (userName == null || url == null || userName.length() == 0 || url.length() == 0 || (userType != 1 && userType != 2)) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        Cursor cs = db.rawQuery(
                "Select * FROM " + TABLE_NAME + " WHERE " + USERNAME + "=?",
                new String[]{userName});
        ContentValues values = new ContentValues();
        values.put(USERNAME, userName);
        values.put(URL, url);
        values.put(WEBAPPNAME, webAppName);
        values.put(COMPANYNAME, companyName);
        values.put(COMPANYLOGO, companyLogo);
        values.put(USERTYPE, userType);
        if (!cs.moveToFirst()) {
            db.insert(TABLE_NAME, null, values);
        } else {
            Log.d(TAG, "Overwrite MfaAccoutInfo (" + cs.getString(1) + ", " + cs.getString(2) + ")");
            // Updates by the id of the first matching row, which leaves any other rows unchanged.
            db.update(TABLE_NAME, values, _ID + "=" + cs.getInt(0), null);
        }
        cs.close();
        // Closes the shared connection, and the next getReadableDatabase or getWritableDatabase
        // call reopens it.
        db.close();
    }

    /**
     * Returns true only when a row matched both user name and URL. String.valueOf turns a null
     * argument into the text "null", so a null matches only a row that stores that literal text.
     */
    public boolean deleteAccount(String username, String url) {
        boolean exist = false;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cs = db.rawQuery("Select * FROM " + TABLE_NAME + " WHERE " + USERNAME + "=? AND " + URL + "=?",
                new String[]{String.valueOf(username), String.valueOf(url)});
        if (cs.moveToFirst()) {
            // Deletes only the first matching row, by its id.
            db.delete(TABLE_NAME, _ID + " = ?", new String[]{cs.getString(0)});
            exist = true;
        }
        cs.close();
        db.close();
        return exist;
    }

    /**
     * Returns null when no row matches both user name and URL; otherwise returns an object with
     * the same keys and column indexes as getAccountsByType.
     */
    public JSONObject getAccount(String username, String url) {
        JSONObject mfaAccount = null;
        String query = "Select * FROM " + TABLE_NAME + " WHERE " + USERNAME + "=? AND " + URL + "=?";
        Cursor cs = getReadableDatabase().rawQuery(
                query,
                new String[]{String.valueOf(username), String.valueOf(url)});
        try {
            if (cs.moveToFirst()) {
                mfaAccount = new JSONObject();
                mfaAccount.put("username", cs.getString(1));
                mfaAccount.put("url", cs.getString(2));
                mfaAccount.put("webAppName", cs.getString(5));
                mfaAccount.put("companyName", cs.getString(3));
                mfaAccount.put("companyLogo", cs.getString(4));
                mfaAccount.put("userType", cs.getInt(6));
            }
        } catch (Exception e) {
            Log.d(TAG, "Meet exception when reading Mfa accounts" + e);
            e.printStackTrace();
        } finally {
            cs.close();
        }
        return mfaAccount;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order of the columns here fixes the positional indexes that both read methods use.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + USERNAME + " TEXT,"
                + URL + " TEXT,"
                + COMPANYNAME + " TEXT,"
                + COMPANYLOGO + " TEXT,"
                + WEBAPPNAME + " TEXT,"
                + USERTYPE + " INTEGER)";
        db.execSQL(CREATE_TABLE);
        Log.d(TAG, "create table with sql:" + CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            boolean upgraded = false;
            Log.d(TAG, "need to upgrade from v" + oldVersion + " to v" + newVersion);
            db.beginTransaction();
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COMPANYNAME + " TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COMPANYLOGO + " TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + WEBAPPNAME + " TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + USERTYPE + " INTEGER;");
                    upgraded = true;
                    break;
                case 2:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + WEBAPPNAME + " TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + USERTYPE + " INTEGER;");
                    upgraded = true;
                    break;
                case 3:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + USERTYPE + " INTEGER;");
                    upgraded = true;
                    break;
            }
            if (upgraded) {
                Log.d(TAG, "Upgrade successfully");
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        } else {
            onCreate(db);
        }
    }
}
