/*
 * Stores JS messages in one SQLite table keyed by store_key, with a composite index on key and
 * timestamp. saveDatasToDB inserts a batch inside one transaction. getDatasFromDB pages backwards
 * from a timestamp, and deleteData removes old rows for every group of an account by key prefix.
 * The no-argument constructor opens the database through the application's self() context.
 */
package com.tencent.grobot.nb.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.nb.model.NBStoreModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * JS消息的存储。每行带一个 key（"[accountId]_[group]"）、时间戳和内容。
 */
public class NBDataTabel extends SQLiteOpenHelper {
    public static final String DB_NAME = "grobot_nb_store.db";
    public static final String TABLE = "nb_store";
    public static final int DB_VERSION = 1;

    public NBDataTabel() {
        this(GRobotApplication.self());
    }

    public NBDataTabel(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " store_key TEXT NOT NULL, timestamp INTEGER NOT NULL, value TEXT)");
        // The index covers the store_key equality, timestamp range and timestamp ordering that
        // getDatasFromDB queries by.
        db.execSQL("CREATE INDEX " + TABLE + "_key_time ON " + TABLE + " (store_key, timestamp)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveDatasToDB(String key, List<NBStoreModel> models) {
        SQLiteDatabase db = getWritableDatabase();
        // The transaction makes the batch all-or-nothing: if anything throws, endTransaction runs
        // without setTransactionSuccessful and every row of the batch is rolled back. An empty
        // list commits nothing.
        db.beginTransaction();
        try {
            for (NBStoreModel model : models) {
                ContentValues values = new ContentValues();
                values.put("store_key", key);
                values.put("timestamp", model.timestamp);
                values.put("value", model.value);
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * key 下早于 start 的最新 size 条，按时间从早到晚；没有时为空列表
     */
    public List<NBStoreModel> getDatasFromDB(String key, long start, int size) {
        List<NBStoreModel> models = new ArrayList<>();
        // Example: rows at 100, 200, 300 and 400 with start 350 and size 2 match 300 and then 200.
        // A size of 0 gives an empty list, and a negative size makes SQLite apply no limit.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT timestamp, value FROM " + TABLE
                        + " WHERE store_key = ? AND timestamp < ? ORDER BY timestamp DESC LIMIT ?",
                new String[]{key, String.valueOf(start), String.valueOf(size)})) {
            while (cursor.moveToNext()) {
                NBStoreModel model = new NBStoreModel();
                model.timestamp = cursor.getLong(0);
                model.value = cursor.getString(1);
                models.add(model);
            }
        }
        // The query returns the newest rows first so that LIMIT keeps the newest ones; reversing
        // restores chronological order, so the example yields [200, 300].
        Collections.reverse(models);
        return models;
    }

    /**
     * 删除该账号所有分组中早于 start 的消息；按 key 的前缀 "[accountId]_" 精确比较，不用 LIKE
     */
    public void deleteData(String accountId, long start) {
        // Example: accountId "a" gives prefix "a_" of length 2, so the key "a_chat" matches and
        // "ab_chat" does not. Because substr compares literally, characters such as _ or % in the
        // id do not act as wildcards.
        String prefix = accountId + "_";
        getWritableDatabase().execSQL("DELETE FROM " + TABLE
                        + " WHERE substr(store_key, 1, ?) = ? AND timestamp < ?",
                new Object[]{prefix.length(), prefix, start});
    }
}
