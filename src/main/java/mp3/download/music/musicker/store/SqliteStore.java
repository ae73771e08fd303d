/*
 * Holds the shared SQLite code behind the stores. Each subclass passes its table name and supplies
 * toValues and fromCursor, and select and insert use these to turn rows into items and back. All
 * tables are created together in the first open of the database, and each store opens its own
 * helper on the application context.
 */
package mp3.download.music.musicker.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared SQLite code of the stores: every store keeps its rows in one table of "musicker.db",
 * whose autoincrement _id gives the insertion order.
 */
abstract class SqliteStore<T> {
    /**
     * These names are concatenated straight into SQL, so they must stay plain identifiers.
     */
    static final String SONG_TABLE = "songs";
    static final String HISTORY_TABLE = "history";
    static final String ALBUM_TABLE = "albums";
    static final String ARTIST_TABLE = "artists";
    static final String FOLDER_TABLE = "folders";

    /**
     * The songs and history tables share this schema, which is why one Song mapping serves both.
     */
    private static final String SONG_COLUMNS = " (_id integer primary key autoincrement,"
            + " id integer, albumId integer, duration integer, title text, artist text,"
            + " path text, folder text, titlePinyin text, artistPinyin text)";

    private final DatabaseHelper helper;
    private final String table;

    SqliteStore(Context context, String table) {
        // The application context keeps a store from holding on to an activity.
        this.helper = new DatabaseHelper(context.getApplicationContext());
        this.table = table;
    }

    abstract ContentValues toValues(T item);

    abstract T fromCursor(Cursor cursor);

    SQLiteDatabase getDatabase() {
        // The first call opens the database and creates the file if needed. That is when
        // DatabaseHelper.onCreate runs.
        return helper.getWritableDatabase();
    }

    public boolean isCached() {
        // True as soon as the table has any row.
        return DatabaseUtils.queryNumEntries(getDatabase(), table) > 0;
    }

    public List<T> getAll() {
        // The default order is oldest first, because _id autoincrements.
        return select(null, null, "_id");
    }

    /** Replaces all rows; a null list changes nothing. */
    public void save(List<T> items) {
        insert(items, true);
    }

    List<T> select(String selection, String[] selectionArgs, String orderBy) {
        List<T> list = new ArrayList<>();
        // Null selection and args return every row. The cursor is closed in finally even if
        // fromCursor throws.
        Cursor cursor = getDatabase().query(table, null, selection, selectionArgs,
                null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Inserts the items in one transaction, first deleting all rows when replace is set. A null
     * list changes nothing.
     */
    void insert(List<T> items, boolean replace) {
        if (items == null) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        // The transaction makes the delete and all inserts take effect together or not at all.
        db.beginTransaction();
        try {
            if (replace) {
                // Deleting inside the transaction means a failed insert rolls back and the old
                // rows remain.
                db.delete(table, null, null);
            }
            for (T item : items) {
                db.insert(table, null, toValues(item));
            }
            // Without this mark, endTransaction rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clear() {
        // This runs outside any transaction and empties the table at once.
        getDatabase().delete(table, null, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 fixes the schema. A higher version triggers onUpgrade.
            super(context, "musicker.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate runs only when the database file is new, so all five tables are created in
            // one pass.
            db.execSQL("create table " + SONG_TABLE + SONG_COLUMNS);
            db.execSQL("create table " + HISTORY_TABLE + SONG_COLUMNS);
            db.execSQL("create table " + ALBUM_TABLE + " (_id integer primary key autoincrement,"
                    + " name text, id integer, songCount integer, artPath text)");
            db.execSQL("create table " + ARTIST_TABLE + " (_id integer primary key autoincrement,"
                    + " name text, trackCount integer)");
            db.execSQL("create table " + FOLDER_TABLE + " (_id integer primary key autoincrement,"
                    + " name text, path text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops every table and rebuilds it, so all stored rows are lost.
            db.execSQL("drop table if exists " + SONG_TABLE);
            db.execSQL("drop table if exists " + HISTORY_TABLE);
            db.execSQL("drop table if exists " + ALBUM_TABLE);
            db.execSQL("drop table if exists " + ARTIST_TABLE);
            db.execSQL("drop table if exists " + FOLDER_TABLE);
            onCreate(db);
        }
    }
}
