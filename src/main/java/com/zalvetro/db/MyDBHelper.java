/*
 * Creates the schema from ItemDAO's four CREATE statements when the database file is first made.
 * It hands out one writable SQLiteDatabase kept in a static field.
 */
package com.zalvetro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the item table and its three side tables in one database shared by every ItemDAO.
 */
public class MyDBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "mydata.db";
	public static final int VERSION = 1;

	private static SQLiteDatabase database;

	public MyDBHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	public static synchronized SQLiteDatabase getDatabase(Context context) {
		// The database is opened again if it was closed. The application context keeps the static
		// field from holding an activity.
		if (database == null || !database.isOpen()) {
			database = new MyDBHelper(context.getApplicationContext()).getWritableDatabase();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ItemDAO.CREATE_TABLE);
		db.execSQL(ItemDAO.CREATE_IGNORE_TABLE);
		db.execSQL(ItemDAO.CREATE_AUTOSAVE_TABLE);
		db.execSQL(ItemDAO.CREATE_TRASHCAN_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
