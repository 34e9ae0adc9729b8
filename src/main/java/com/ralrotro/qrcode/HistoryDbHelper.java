/*
 * Stores scan history in a single SQLite table and answers the queries the history screens need:
 * recent rows, the barType of a row and the newest row id for a given text. Write methods open the
 * writable database, run their statement and then close it. The table schema lives in onCreate,
 * which clearHistory also calls to rebuild the table after dropping it.
 */
package com.ralrotro.qrcode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class HistoryDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "scan_history.db";
    private static final int DATABASE_VERSION = 1;
    private final String tag = HistoryDbHelper.class.getSimpleName();
    public static final String HISTORY_TABLE = "history";
    public static final String ID_COLUMN = "_id";
    public static final String ITEM_COLUMN = "item";
    public static final String TYPE_COLUMN = "type";
    public static final String SCANTIME_COLUMN = "scantime";

    public HistoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * Returns the new row id, or -1 if SQLite refused the insert; scantime is filled by the column
     * default with the current date.
     */
    public long insertHistory(String item, int type, int barType) {
        ContentValues values = new ContentValues();
        values.put(ITEM_COLUMN, item);
        values.put(TYPE_COLUMN, type);
        values.put("barType", barType);
        long id = getWritableDatabase().insert(HISTORY_TABLE, null, values);
        getWritableDatabase().close();
        return id;
    }


    /**
     * Newest rows first by _id. A first query counts all rows: with count 20 and 25 rows the
     * limited query returns the 20 highest ids, with 5 rows the unlimited one returns all 5. The
     * caller must close the returned cursor.
     */
    public Cursor queryRecent(int count) {
        Cursor cursor = getReadableDatabase().rawQuery("select * from " + HISTORY_TABLE, null);
        Cursor c;
        if (cursor.getCount() > count) {
            c = getReadableDatabase().rawQuery("select * from " + HISTORY_TABLE + " order by " + ID_COLUMN + " desc limit " + count, null);
        } else {
            c = getReadableDatabase().rawQuery("select * from " + HISTORY_TABLE + " order by " + ID_COLUMN + " desc", null);
        }
        cursor.close();
        return c;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql;
        // _id is autoincrement, so ids only grow and ordering by _id descending lists rows in
        // reverse insertion order.
        sql = "CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE + " (" + ID_COLUMN + " integer primary key autoincrement, " +
                ITEM_COLUMN + " TEXT, " +
                TYPE_COLUMN + " integer, " +
                "barType integer ," +
                SCANTIME_COLUMN + " date default CURRENT_DATE" + ")";

        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public void deleteById(long id) {
        String deleteClause = ID_COLUMN + "=" + id;
        getWritableDatabase().delete(HISTORY_TABLE, deleteClause, null);
        getWritableDatabase().close();
        Log.d(tag, id + " deleted");
    }

    public void clearHistory() {
        String dropSql = "DROP TABLE IF EXISTS " + HISTORY_TABLE;
        getWritableDatabase().execSQL(dropSql);

        // Rebuilds the empty table right away so later inserts and queries find it.
        onCreate(getWritableDatabase());
        getWritableDatabase().close();
    }

    /**
     * Returns the stored barType for the row with this id, or -1 when there is no such row.
     */
    public int getBarTypeById(int id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("select barType from " + HISTORY_TABLE + " where " + ID_COLUMN + " = " + id, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex("barType"));
            } else {
                return -1;
            }
        }
    }

    /**
     * Finds the newest row whose item equals the given text, bound as a query argument, and
     * returns its _id, or -1 if none matches.
     */
    public int getIdByItem(String item) {
        try (Cursor cursor = getReadableDatabase().rawQuery("select " + ID_COLUMN + " from " + HISTORY_TABLE + " where " + ITEM_COLUMN + " = ? order by " + ID_COLUMN + " desc", new String[]{String.valueOf(item)})) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
            } else {
                return -1;
            }
        }
    }
}
