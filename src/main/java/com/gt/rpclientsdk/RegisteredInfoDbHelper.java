/*
 * Keeps JSON-serialized registration records keyed by user name in a local SQLite table and
 * rebuilds records from it. Writers open the database, look up rows by user name or scan them all,
 * then update, insert or delete, and close the cursor and the database at the end. Readers parse
 * the stored JSON back into records, and log and swallow any parse failure.
 */
package com.gt.rpclientsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gt.fido.uafv1.client.RegisteredInfo;

import java.util.ArrayList;

/**
 *  该类用于SQLite数据库操作，对本地已注册信息进行操作
 * 
 * 
 */

class RegisteredInfoDbHelper extends SQLiteOpenHelper {
	private static final String TAG = RegisteredInfoDbHelper.class.getSimpleName();

	public RegisteredInfoDbHelper(Context context) {
		// Database file name and schema version 1. The table is created once by onCreate, on the
		// first open.
		super(context, "FidoRegInfo.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建表：FidoRegInfo
		db.execSQL("CREATE TABLE FidoRegInfo("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "username TEXT,"
				+ "info TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * A null record is ignored without touching the database.
	 */
	public void save(RegisteredInfo info) {
		if (null == info) {
			return;
		}
		String userName = info.getUserName();
		
		// 准备数据库
		SQLiteDatabase database = getWritableDatabase();
		
		// 查询是否已经存在
		String tableName = "FidoRegInfo";
		// Looks up an existing row for the same user, so saving twice updates that row instead of
		// adding a second one. String.valueOf turns a null name into the text "null".
		Cursor cursor = database.rawQuery("Select * FROM " + tableName + " WHERE username=?", new String[] { String.valueOf(userName) });
		ContentValues values = new ContentValues();
		values.put("username", userName);
		values.put("info", info.getJSONObject().toString());
		
		if (cursor.moveToFirst()) {
			Log.d(TAG, "Overwrite RegisteredInfo (" + cursor.getString(1) + ", " + cursor.getString(2) + ")");
			// Column 0 is the autoincrement id, column 1 the user name and column 2 the JSON text,
			// matching the order in onCreate.
			int id = cursor.getInt(0);
			String idStr = "id=" + id;
			database.update(tableName, values, idStr, null);
		} else {
			database.insert(tableName, null, values);
		}
		
		// 释放资源
		cursor.close();
		database.close();
	}
	/** 删除数据库中所以记录  */
	public boolean deleteAll() {
		// Returns true only when at least one row existed and was deleted. An empty table yields
		// false.
		boolean ret = false;
		SQLiteDatabase database = getWritableDatabase();
        String tableName = "FidoRegInfo";
        Cursor cursor = database.rawQuery("Select * FROM " + tableName, null);
        if (cursor.moveToFirst()) {
        	do {
        		database.delete(tableName, "id = ?", new String[] { cursor.getString(0) });
        		ret = true;
        	} while (cursor.moveToNext());
        }
        
        // 释放资源
        cursor.close();
        database.close();
        return ret;
	}
	/** 删除数据库中用户名为userName的记录，不存在则无事发生 （可用于重新注册、重置密码和账户注销）*/
	public boolean deleteByUserName(String userName) {
		boolean ret = false;
		SQLiteDatabase database = getWritableDatabase();
        String tableName = "FidoRegInfo";
        Cursor cursor = database.rawQuery("Select * FROM " + tableName + " WHERE username=?", new String[] { String.valueOf(userName) });
        // Only the first matching row is deleted. If several rows share the name, the rest remain.
        if (cursor.moveToFirst()) {
        	database.delete(tableName, "id = ?", new String[] { cursor.getString(0) });
        	ret = true;
        }
        
        // 释放资源
        cursor.close();
        database.close();
        return ret;
	}
	/** 通过用户名获取对应的RegisteredInfo，有多条记录时取最后一条 */
	public RegisteredInfo findByUserName(String userName) {
		RegisteredInfo info = null;
		SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("Select * FROM FidoRegInfo WHERE username=?", new String[] { String.valueOf(userName) });
        try {
            // Every matching row is parsed and each one overwrites the previous, so the latest row
            // wins. A parse failure stops the loop and returns whatever was parsed before it, or
            // null.
            if (cursor.moveToFirst()) {
                do {
                	String json = cursor.getString(2);
                	info = new RegisteredInfo().parse(json);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        	Log.d(TAG, "Exception happened when read RegisteredInfo by username(" + userName + ") " + e);
        	e.printStackTrace();
        } finally {
        	cursor.close();
        }
        return info;
	}
	
	/** 获取全部的RegisteredInfo */
	public ArrayList<RegisteredInfo> findAll() {
		ArrayList<RegisteredInfo> itemsList = new ArrayList<RegisteredInfo>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * FROM FidoRegInfo", null);
        // A parse exception ends the loop, so the list holds only the records read before the
        // failing row. An empty table gives an empty list, never null.
        try {
            if (cursor.moveToFirst()) {
                do {
                	String json = cursor.getString(2);
                	RegisteredInfo info = new RegisteredInfo().parse(json);
                	itemsList.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        	Log.d(TAG, "Exception happened when read RegisteredInfo() " + e);
        	e.printStackTrace();
        } finally {
        	cursor.close();
        }
        return itemsList;
	}
	
}
