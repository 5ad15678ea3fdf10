/*
 * Creates and opens a SQLite database named "filedownloader" at schema version 1, whose one table,
 * downloadinfo, holds a row per download with user and task ids, source url, file path and name,
 * and total and downloaded sizes, all stored as text.
 */
package com.lanvenor.autoupdater.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {
	
	private static SQLiteDatabase.CursorFactory factory = null;
	public DownloadDbHelper(Context context) {
		super(context, "filedownloader", factory, 1);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// IF NOT EXISTS keeps this statement from failing when the table is already there.
		db.execSQL("CREATE TABLE IF NOT EXISTS downloadinfo (" +
				"id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " +
				"userID VARCHAR, " +
				"taskID VARCHAR, " +
				"url VARCHAR, " +
				"filePath VARCHAR, " +
				"fileName VARCHAR, " +
				"fileSize VARCHAR, " +
				"downLoadSize VARCHAR )");
		

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		
		super.onOpen(db);
	}
	
}
