/*
 * Reads and writes the history table through the helper, keeping a readable and a writable handle
 * opened at construction. Rows are added with insert, listed with queryAll, and checked or removed
 * by exact url, where an empty or null url is ignored. close must be the last call, since it
 * closes both handles.
 */
package com.daldevan.tenyuan.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.daldevan.tenyuan.bean.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public class HistoryDao {
    private HistoryDbHelper dbHelper;
    private Context context;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    public HistoryDao(Context context) {
        this.context = context;
        dbHelper = new HistoryDbHelper(context);
        readDb = dbHelper.getReadableDatabase();
        writeDb = dbHelper.getWritableDatabase();
    }

    public void insert(HistoryItem historyItem) {
        if (historyItem != null) {
            // Values are bound as parameters, so quotes in titles or URLs need no escaping, and
            // the img byte array is stored as a blob.
            String sql = "insert into history (title,img,url) values (?,?,?)";
            writeDb.execSQL(sql, new Object[]{historyItem.title, historyItem.img, historyItem.url});
        }
    }

    public List<HistoryItem> queryAll() {
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        String sql = "select * from history";
        Cursor cursor = readDb.rawQuery(sql, null);
        // The query has no ORDER BY, so rows come back in no guaranteed order; an empty table
        // yields an empty list.
        while (cursor.moveToNext()) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            byte[] img = cursor.getBlob(cursor.getColumnIndex("img"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            items.add(new HistoryItem(title, img, url));
        }
        cursor.close();
        return items;
    }

    public boolean containsUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            String sql = "select * from history where url = ?";
            Cursor cursor = readDb.rawQuery(sql, new String[]{url});
            // Returns true if at least one row matches; duplicates are possible because insert
            // does not check for them.
            boolean found = cursor.moveToNext();
            cursor.close();
            return found;
        }
        return false;
    }

    public void deleteByUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            String sql = "delete from history where url=?";
            writeDb.execSQL(sql, new Object[]{url});
        }
    }

    public void close() {
        context = null;
        readDb.close();
        writeDb.close();
    }
}
