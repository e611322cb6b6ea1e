/*
 * Stores saved games in their own SQLite database, in one table with an autoincrement id and TEXT
 * columns for a game identifier, name, date, FEN position and side. As in the record helper, every
 * data method works through the static instance from getInstance, so that instance must be created
 * first. Rows are written from SaveGameItem objects and rebuilt into them. Reads by number use the
 * autoincrement id, while update and delete match the separate identifier column filled from
 * getGameId.
 */
package com.jalvinix.chesscollection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class MyDatabaseSaveGameHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "Save_Game_Manager.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "Save_Game_Table";

    private static final String COLUMN_GAME_ID = "Game_Id";
    private static final String COLUMN_GAME_IDENTIFY ="Game_Identify";
    private static final String COLUMN_GAME_NAME ="Game_Name";
    private static final String COLUMN_GAME_DATE = "Game_Date";
    private static final String COLUMN_GAME_FEN = "Game_Fen";
    private static final String COLUMN_GAME_SIDE = "Game_Side";

    /**
     * Created lazily by getInstance; the data methods use this field, not the object they are
     * called on.
     */
    private static MyDatabaseSaveGameHelper instance = null;

    private static final String TAG = "SQLite";

    public MyDatabaseSaveGameHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static MyDatabaseSaveGameHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MyDatabaseSaveGameHelper(context.getApplicationContext());
        }
        return instance;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The readers use the column positions set here: 0 id, 1 identifier, 2 name, 3 date, 4
        // FEN, 5 side.
        String CREATE_TABLE_RECORD_COMMAND = "CREATE TABLE " + TABLE_NAME
                + "("
                + COLUMN_GAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_GAME_IDENTIFY + " TEXT,"
                + COLUMN_GAME_NAME + " TEXT,"
                + COLUMN_GAME_DATE + " TEXT,"
                + COLUMN_GAME_FEN + " TEXT,"
                + COLUMN_GAME_SIDE + " TEXT" + ")";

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
     * Inserts one row and reports success; result becomes false only when an exception reaches the
     * catch block, for example when the database cannot be opened.
     */
    public boolean addSaveGame(SaveGameItem mSaveItem) {
        boolean result = true;

        try {
            SQLiteDatabase db = instance.getWritableDatabase();
            Log.d("LAN DEBUG SQL", "addSaveGame db = " + db.toString());
            ContentValues values = new ContentValues();
            values.put(COLUMN_GAME_IDENTIFY, mSaveItem.getGameId());
            values.put(COLUMN_GAME_NAME, mSaveItem.getGameName());
            values.put(COLUMN_GAME_DATE, mSaveItem.getGameDate());
            values.put(COLUMN_GAME_FEN, mSaveItem.getGameFen());
            values.put(COLUMN_GAME_SIDE, mSaveItem.getGameSide());
            db.insert(TABLE_NAME, null, values);
            db.close(); // Closing info connection
        } catch (Exception ex) {
            result &= false;
        }
        return result;
    }


    /**
     * Looks up the row by its autoincrement id, not by the identifier column, and builds the item
     * from columns 2 to 5, so neither the id nor the identifier is passed to SaveGameItem. The id
     * must exist, because an empty cursor makes getString throw.
     */
    public SaveGameItem getSaveGame(int id) {
        Log.d("LAN DEBUG SQL", "get save game id = " + id);
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_GAME_ID,
                COLUMN_GAME_IDENTIFY, COLUMN_GAME_NAME,
                COLUMN_GAME_DATE, COLUMN_GAME_FEN,
                 COLUMN_GAME_SIDE}, COLUMN_GAME_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();


        SaveGameItem mSaveItem = new SaveGameItem( cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5));
        cursor.close();

        return mSaveItem;
    }

    /**
     * Returns every saved game in table order, built the same way as in getSaveGame, or an empty
     * list when the table is empty.
     */
    public ArrayList<SaveGameItem> getAllSaveItem() {
        ArrayList<SaveGameItem> itemList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = instance.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        //looping through all record
        if (cursor.moveToFirst()) {
            do {
                SaveGameItem mSaveItem = new SaveGameItem( cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4), cursor.getString(5));

                itemList.add(mSaveItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Log.d("LAN DEBUG SQL", "getAllSaveGame itemList count = " + itemList.size());
        return itemList;
    }

    /**
     * Counts rows by loading all of them and reading the cursor's size.
     */
    public int getSaveItemCount() {
        String countQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();
        Log.d("LAN DEBUG SQL", "getRecordsCount count = " + count);
        return count;
    }

    /**
     * Matches on the identifier column, so every row sharing that identifier is overwritten;
     * returns the number of rows changed, 0 when none match.
     */
    public int updateSaveItem(SaveGameItem mSaveItem) {
        SQLiteDatabase db = instance.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_GAME_IDENTIFY, mSaveItem.getGameId());
        values.put(COLUMN_GAME_NAME, mSaveItem.getGameName());
        values.put(COLUMN_GAME_DATE, mSaveItem.getGameDate());
        values.put(COLUMN_GAME_FEN, mSaveItem.getGameFen());
        values.put(COLUMN_GAME_SIDE, mSaveItem.getGameSide());
        // updating row
        return db.update(TABLE_NAME, values, COLUMN_GAME_IDENTIFY + " = ?",
                new String[]{String.valueOf(mSaveItem.getGameId())});
    }

    /**
     * Deletes every row whose identifier column equals the item's getGameId value.
     */
    public void deleteSaveItem(SaveGameItem mSaveItem) {
        SQLiteDatabase db = instance.getWritableDatabase();

        db.delete(TABLE_NAME, COLUMN_GAME_IDENTIFY + " = ?",
                new String[]{String.valueOf(mSaveItem.getGameId())});

        db.close();
    }

    public void deleteAllSaveItem() {
        Log.d("LAN DEBUG SQL", "deleteAllRecord");
        SQLiteDatabase db = instance.getWritableDatabase();
        // A null where clause deletes all saved games but keeps the table.
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

}
