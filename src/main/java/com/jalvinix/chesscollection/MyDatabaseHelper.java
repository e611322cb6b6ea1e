/*
 * Keeps favorite chess game records in one SQLite table: an autoincrement id followed by thirteen
 * TEXT fields, from the PGN text to the comment. The record methods open the database through the
 * static instance that getInstance creates, not through the object they are called on, so
 * getInstance must run first. Readers turn cursor rows into Records by column position, so
 * onCreate, the getRecord projection and the reader indexes must change together. Existence checks
 * and deletion match rows by PGN, while updates and single reads match the numeric id.
 */
package com.jalvinix.chesscollection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file; raising it
     * runs onUpgrade, which drops the table and every saved favorite with it.
     */
    private static final String DATABASE_NAME = "Record_Favorite_Manager.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "Record_Favorite_Table";

    private static final String COLUMN_RECORD_ID = "Record_Id";
    private static final String COLUMN_RECORD_PGN ="Record_Pgn";
    private static final String COLUMN_RECORD_EVENT_DATE = "Record_event_date";
    private static final String COLUMN_RECORD_EVENT_NAME = "Record_event_name";
    private static final String COLUMN_RECORD_MATCH_DATE = "Record_match_date";
    private static final String COLUMN_RECORD_WHITE_NAME = "Record_white_name";
    private static final String COLUMN_RECORD_WHITE_ELO = "Record_white_elo";
    private static final String COLUMN_RECORD_BLACK_NAME = "Record_black_name";
    private static final String COLUMN_RECORD_BLACK_ELO = "Record_black_elo";
    private static final String COLUMN_RECORD_MATCH_RESULT = "Record_match_result";
    private static final String COLUMN_RECORD_MATCH_ROUND = "Record_match_round";
    private static final String COLUMN_RECORD_MATCH_ECO = "Record_match_eco";
    private static final String COLUMN_RECORD_MATCH_MOVES = "Record_match_moves";
    private static final String COLUMN_RECORD_MATCH_COMMENT = "Record_match_comment";

    /**
     * Created lazily by getInstance; the data methods read this field directly, so they throw a
     * NullPointerException if getInstance has never been called.
     */
    private static MyDatabaseHelper instance = null;

    private static final String TAG = "SQLite";

    public MyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static MyDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context keeps this long-lived static helper from holding on to an
            // Activity.
            instance = new MyDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the positions that SELECT * returns: 0 id, 1 PGN, 2 event date,
        // 3 event name, 4 match date, 5 to 8 white and black name and Elo, 9 result, 10 round, 11
        // ECO, 12 moves, 13 comment.
        String CREATE_TABLE_RECORD_COMMAND = "CREATE TABLE " + TABLE_NAME
                + "("
                + COLUMN_RECORD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_RECORD_PGN + " TEXT,"
                + COLUMN_RECORD_EVENT_DATE + " TEXT,"
                + COLUMN_RECORD_EVENT_NAME + " TEXT,"
                + COLUMN_RECORD_MATCH_DATE + " TEXT,"
                + COLUMN_RECORD_WHITE_NAME + " TEXT,"
                + COLUMN_RECORD_WHITE_ELO + " TEXT,"
                + COLUMN_RECORD_BLACK_NAME + " TEXT,"
                + COLUMN_RECORD_BLACK_ELO + " TEXT,"
                + COLUMN_RECORD_MATCH_RESULT + " TEXT,"
                + COLUMN_RECORD_MATCH_ROUND + " TEXT,"
                + COLUMN_RECORD_MATCH_ECO + " TEXT,"
                + COLUMN_RECORD_MATCH_MOVES + " TEXT,"
                + COLUMN_RECORD_MATCH_COMMENT + " TEXT" + ")";

        db.execSQL(CREATE_TABLE_RECORD_COMMAND);
    }

    // Upgrading
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if exists
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // Create tables again
        onCreate(db);
    }

    /**
     * Inserts a new row from every Record field except the id, which SQLite assigns; nothing here
     * looks for an existing row, so the same PGN is stored twice unless the caller checks with
     * checkRecordExisted first.
     */
    public void addRecord(Record mRecord) {
        SQLiteDatabase db = instance.getWritableDatabase();
        Log.d("LAN DEBUG SQL", "addRecord db = " + db.toString());
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECORD_PGN, mRecord.getMatchPgn());
        values.put(COLUMN_RECORD_EVENT_DATE, mRecord.getEventDate());
        values.put(COLUMN_RECORD_EVENT_NAME, mRecord.getEventName());
        values.put(COLUMN_RECORD_MATCH_DATE, mRecord.getMatchDate());
        values.put(COLUMN_RECORD_WHITE_NAME, mRecord.getWhitePlayerName());
        values.put(COLUMN_RECORD_WHITE_ELO, mRecord.getWhitePlayerElo());
        values.put(COLUMN_RECORD_BLACK_NAME, mRecord.getBlackPlayerName());
        values.put(COLUMN_RECORD_BLACK_ELO, mRecord.getBlackPlayerElo());
        values.put(COLUMN_RECORD_MATCH_RESULT, mRecord.getMatchResult());
        values.put(COLUMN_RECORD_MATCH_ROUND, mRecord.getMatchRound());
        values.put(COLUMN_RECORD_MATCH_ECO, mRecord.getMatchEco());
        values.put(COLUMN_RECORD_MATCH_MOVES, mRecord.getMoveCount());
        values.put(COLUMN_RECORD_MATCH_COMMENT, mRecord.getCommentId());
        db.insert(TABLE_NAME, null, values);
        // Closing ends the connection that the helper shares; the next call reopens it through
        // getWritableDatabase.
        db.close(); // Closing info connection
    }
    /**
     * Scans every row in table order and returns true at the first row whose PGN equals the given
     * record's PGN, or false when the table is empty or nothing matches; equals is called on the
     * given PGN, so that PGN must not be null.
     */
    public boolean checkRecordExisted(Record mRecord)
    {
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = instance.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        //looping through all record
        if (cursor.moveToFirst()) {
            do {
                // Record's constructor takes the fields in a different order from the columns, for
                // example the event name (column 3) before the event date (column 2) and the round
                // (10) before the result (9).
                Record cloneRecord = new Record(cursor.getString(0), cursor.getString(3),
                        cursor.getString(2), cursor.getString(4),
                        cursor.getString(10), cursor.getString(9),
                        cursor.getString(5), cursor.getString(6),
                        cursor.getString(7), cursor.getString(8),
                        cursor.getString(12), cursor.getString(11),
                        cursor.getString(1), cursor.getString(13));


                if (mRecord.getMatchPgn().equals(cloneRecord.getMatchPgn()))
                {
                    cursor.close();
                    return true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return false;
    }

    /**
     * Reads the single row with this id; the projection lists the columns in table order, so the
     * same indexes as the SELECT * readers apply. The id must exist, because with no matching row
     * the cursor stays before the first row and getString throws.
     */
    public Record getRecord(int id) {
        Log.d("LAN DEBUG SQL", "getRecord id = " + id);
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_RECORD_ID,
                COLUMN_RECORD_PGN, COLUMN_RECORD_EVENT_DATE,
                COLUMN_RECORD_EVENT_NAME, COLUMN_RECORD_MATCH_DATE,
                COLUMN_RECORD_WHITE_NAME, COLUMN_RECORD_WHITE_ELO,
                COLUMN_RECORD_BLACK_NAME, COLUMN_RECORD_BLACK_ELO, COLUMN_RECORD_MATCH_RESULT, COLUMN_RECORD_MATCH_ROUND, COLUMN_RECORD_MATCH_ECO,COLUMN_RECORD_MATCH_MOVES, COLUMN_RECORD_MATCH_COMMENT}, COLUMN_RECORD_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();


        Record mRecord = new Record(cursor.getString(0), cursor.getString(3),
                cursor.getString(2), cursor.getString(4), cursor.getString(10), cursor.getString(9),
                cursor.getString(5), cursor.getString(6), cursor.getString(7),
                cursor.getString(8), cursor.getString(12), cursor.getString(11), cursor.getString(1), cursor.getString(13));
        cursor.close();

        return mRecord;
    }

    /**
     * Returns every stored row as a Record in table order, or an empty list when the table is
     * empty.
     */
    public ArrayList<Record> getAllRecord() {
        ArrayList<Record> recordList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = instance.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        //looping through all record
        if (cursor.moveToFirst()) {
            do {
                Record mRecord = new Record(cursor.getString(0), cursor.getString(3),
                        cursor.getString(2), cursor.getString(4),
                        cursor.getString(10), cursor.getString(9),
                        cursor.getString(5), cursor.getString(6),
                        cursor.getString(7), cursor.getString(8),
                        cursor.getString(12), cursor.getString(11),
                        cursor.getString(1), cursor.getString(13));

                recordList.add(mRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Log.d("LAN DEBUG SQL", "getAllRecord recordList count = " + recordList.size());
        return recordList;
    }

    /**
     * Fetches every column of every row only to read the cursor's row count, so the cost grows
     * with the table.
     */
    public int getRecordsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();
        Log.d("LAN DEBUG SQL", "getRecordsCount count = " + count);
        return count;
    }

    /**
     * Writes all fields except the id onto the row whose id equals mRecord.getId() and returns the
     * number of rows changed, which is 0 when no row has that id.
     */
    public int updateRecord(Record mRecord) {
        SQLiteDatabase db = instance.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_RECORD_PGN, mRecord.getMatchPgn());
        values.put(COLUMN_RECORD_EVENT_DATE, mRecord.getEventDate());
        values.put(COLUMN_RECORD_EVENT_NAME, mRecord.getEventName());
        values.put(COLUMN_RECORD_MATCH_DATE, mRecord.getMatchDate());
        values.put(COLUMN_RECORD_WHITE_NAME, mRecord.getWhitePlayerName());
        values.put(COLUMN_RECORD_WHITE_ELO, mRecord.getWhitePlayerElo());
        values.put(COLUMN_RECORD_BLACK_NAME, mRecord.getBlackPlayerName());
        values.put(COLUMN_RECORD_BLACK_ELO, mRecord.getBlackPlayerElo());
        values.put(COLUMN_RECORD_MATCH_RESULT, mRecord.getMatchResult());
        values.put(COLUMN_RECORD_MATCH_ROUND, mRecord.getMatchRound());
        values.put(COLUMN_RECORD_MATCH_ECO, mRecord.getMatchEco());
        values.put(COLUMN_RECORD_MATCH_MOVES, mRecord.getMoveCount());
        values.put(COLUMN_RECORD_MATCH_COMMENT, mRecord.getCommentId());
        // updating row
        return db.update(TABLE_NAME, values, COLUMN_RECORD_ID + " = ?",
                new String[]{String.valueOf(mRecord.getId())});
    }

    /**
     * Removes every row whose PGN equals this record's PGN, so duplicate copies of one game are
     * deleted together.
     */
    public void deleteRecord(Record mRecord) {
        SQLiteDatabase db = instance.getWritableDatabase();

        db.delete(TABLE_NAME, COLUMN_RECORD_PGN + " = ?",
                new String[]{String.valueOf(mRecord.getMatchPgn())});

        db.close();
    }

    public void deleteAllRecord() {
        Log.d("LAN DEBUG SQL", "deleteAllRecord");
        SQLiteDatabase db = instance.getWritableDatabase();
        // A null where clause makes delete remove all rows, while the table and SQLite's
        // autoincrement counter remain.
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

}
