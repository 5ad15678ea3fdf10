/*
 * Creates the history table in the database named brawser, version 1; onUpgrade does nothing, so a
 * higher version leaves existing tables as they are.
 */
package com.daldevan.tenyuan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDbHelper extends SQLiteOpenHelper {

    public HistoryDbHelper(Context context) {
        super(context, "brawser", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite ignores varchar lengths, so longer titles, URLs and blobs are stored whole.
        String sql = "create table history (" +
                "_id integer primary key autoincrement ," +
                "title varchar(10)," +
                "img varchar(30)," +
                "url varchar(20))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
