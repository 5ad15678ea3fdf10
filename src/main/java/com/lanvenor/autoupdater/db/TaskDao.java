/*
 * Maps DownloadInfo to rows of the downloadinfo table: the package name goes to the userID column,
 * and both sizes are written as decimal strings and parsed back into longs. Every public method
 * ends up in a synchronized method that closes the helper when done, so each call opens the
 * database afresh. Reads come back sorted by the id column.
 */
package com.lanvenor.autoupdater.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvenor.autoupdater.db.model.DownloadInfo;

import java.util.ArrayList;

/**
 * Download tasks kept in DownloadDbHelper's downloadinfo table
 */
public class TaskDao {

    private final DownloadDbHelper helper;

    public TaskDao(Context context) {
        helper = new DownloadDbHelper(context);
    }

    public ArrayList<DownloadInfo> getAllTasks() {
        return query(null, null);
    }

    public ArrayList<DownloadInfo> getTasksByPackage(String packageName) {
        return query("userID = ?", new String[]{packageName});
    }

    // Inserts the task, or updates the row of its task id
    public synchronized void saveTask(DownloadInfo info) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userID", info.getPackageName());
        values.put("taskID", info.getTaskId());
        values.put("url", info.getDownloadUrl());
        values.put("filePath", info.getApkPath());
        values.put("fileName", info.getFileName());
        values.put("fileSize", String.valueOf(info.getTotalSize()));
        values.put("downLoadSize", String.valueOf(info.getDownloadedSize()));
        // update returns the number of rows changed, and zero means no row has this task id yet.
        // The lookup ignores the package, so saving a known task id under another package rewrites
        // that row instead of adding one.
        if (db.update("downloadinfo", values, "taskID = ?", new String[]{info.getTaskId()}) == 0) {
            db.insert("downloadinfo", null, values);
        }
        helper.close();
    }

    public synchronized void deleteTask(String packageName, String taskId) {
        // Both columns must match; the same task id stored under a different package is left in
        // place.
        helper.getWritableDatabase().delete("downloadinfo", "userID = ? AND taskID = ?", new String[]{packageName, taskId});
        helper.close();
    }

    private synchronized ArrayList<DownloadInfo> query(String selection, String[] args) {
        ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
        // A null selection with null args selects every row, which is how getAllTasks lists them
        // all.
        Cursor cursor = helper.getReadableDatabase().query("downloadinfo", null, selection, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                DownloadInfo info = new DownloadInfo();
                info.setPackageName(cursor.getString(cursor.getColumnIndex("userID")));
                info.setTaskId(cursor.getString(cursor.getColumnIndex("taskID")));
                info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                info.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                info.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                // saveTask writes String.valueOf(long), so its rows parse; a stored value that
                // isn't a decimal long makes parseLong throw NumberFormatException out of this
                // method.
                info.setTotalSize(Long.parseLong(cursor.getString(cursor.getColumnIndex("fileSize"))));
                info.setDownloadedSize(Long.parseLong(cursor.getString(cursor.getColumnIndex("downLoadSize"))));
                list.add(info);
            }
        } finally {
            // Runs even when parsing throws, so the cursor and the helper are closed on both
            // paths.
            cursor.close();
            helper.close();
        }
        return list;
    }
}
