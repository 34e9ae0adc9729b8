/*
 * Keeps scan history in one SQLite table, history, with the item text, a type code, a barType code
 * and the scan date for each row. Writing methods close the database after they finish. The two
 * list and lookup methods return the newest rows first, ordered by _id.
 */
package com.ralrotro.qrcode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final String TAG = getClass().getSimpleName();

    private final static String name = "scan_history.db";
    private final static String TABLE_NAME = "history";
    private final static int version = 1;

    public DatabaseHelper(Context context) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // scantime defaults to CURRENT_DATE, so it keeps the day and not the time. Because _id is
        // autoincrement, a higher _id means a later insert, and the queries below sort on this.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id integer primary key autoincrement, item TEXT, type integer, barType integer ,scantime date default CURRENT_DATE)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public long insert(String item, int type, int barType) {
        ContentValues cv = new ContentValues();
        cv.put("item", item);
        cv.put("type", type);
        cv.put("barType", barType);

        // The return value is the new row id, or -1 if the insert fails.
        long row = getWritableDatabase().insert(TABLE_NAME, null, cv);

        getWritableDatabase().close();
        return row;
    }

    public void delete(long id) {
        getWritableDatabase().delete(TABLE_NAME, "_id=" + id, null);
        getWritableDatabase().close();
        Log.d(TAG, id + " deleted");
    }

    public void clean() {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        getWritableDatabase().execSQL(sql);
        // Drops and rebuilds the table, so every history row is removed.
        onCreate(getWritableDatabase());
        getWritableDatabase().close();
    }

    public Cursor selectAll(int count) {
        String sql = "select * from " + TABLE_NAME;
        Cursor cursor;
        // Counts the rows first so a limit is only added when needed. With count 50 and 80 rows,
        // you get the 50 newest. The caller must close the cursor that is returned.
        Cursor counter = getReadableDatabase().rawQuery(sql,null);
        int rowCount = counter.getCount();
        counter.close();
        if (rowCount > count){
             cursor = getReadableDatabase().rawQuery(sql + " order by _id desc limit " + count,null);
        } else {
            cursor = getReadableDatabase().rawQuery(sql + " order by _id desc",null);
        }
        return cursor;
    }

    public int getBarType(int id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("select barType from history where _id = " + id,null)) {
            // Returns -1 when no row has this id.
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex("barType"));
            }
            return -1;
        }
    }

    public int getRowId(String item) {
        // Matches the exact item text. If the same text was saved more than once, the newest row's
        // _id is returned.
        try (Cursor cursor = getReadableDatabase().rawQuery("select _id from history where item = ?" + " order by _id desc",new String[]{String.valueOf(item)})) {
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
            return -1;
        }
    }
}
