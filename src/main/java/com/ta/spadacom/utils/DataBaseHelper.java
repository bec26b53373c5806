package com.ta.spadacom.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's local database. The name and version that DbOperation passes are not usable by
 * SQLiteOpenHelper, so the helper always uses its own.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "spadacom.db";
	private static final int DB_VERSION = 1;

	public DataBaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, DB_NAME, factory, DB_VERSION);
	}

	/** Makes sure the database exists with its schema. */
	public void createDataBase() {
		getWritableDatabase().close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE users_account (user_id INTEGER, email TEXT, password TEXT, fullname TEXT, phone TEXT, unix_id_phone TEXT, status TEXT)");
		db.execSQL("CREATE TABLE chatting (chat_id INTEGER, user_id INTEGER, to_user_id INTEGER, chat TEXT, date_chat TEXT, is_read INTEGER, sender INTEGER, image TEXT)");
		db.execSQL("CREATE TABLE contacts (user_id INTEGER, fullname TEXT, status TEXT, unix_id_phone TEXT, type INTEGER)");
		db.execSQL("CREATE TABLE users_friend (users_friend_id INTEGER, user_id INTEGER, friend_id INTEGER, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
