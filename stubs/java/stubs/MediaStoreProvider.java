// Stand-in for Android's MediaStore content provider (authority "media"), which Robolectric does not provide.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO_MEDIA = 1;
    private static final int AUDIO_ALBUMS = 2;
    private static final int AUDIO_ARTISTS = 3;
    private static final int FILES = 4;
    private static final int ALBUM_ART = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO_MEDIA);
        MATCHER.addURI("media", "external/audio/albums", AUDIO_ALBUMS);
        MATCHER.addURI("media", "external/audio/artists", AUDIO_ARTISTS);
        MATCHER.addURI("media", "external/file", FILES);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteOpenHelper helper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "media_stub.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " parent TEXT, media_type INTEGER DEFAULT 0, _size INTEGER, duration INTEGER,"
                    + " title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER,"
                    + " album_art TEXT)");
            db.execSQL("CREATE VIEW audio_meta AS SELECT * FROM files WHERE media_type = 2");
            db.execSQL("CREATE VIEW audio AS SELECT *, lower(artist) AS artist_key,"
                    + " lower(album) AS album_key FROM audio_meta");
            db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album,"
                    + " lower(album) AS album_key, count(*) AS numsongs,"
                    + " max(album_art) AS album_art FROM audio_meta GROUP BY album_id");
            db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist,"
                    + " lower(artist) AS artist_key, count(*) AS number_of_tracks"
                    + " FROM audio_meta GROUP BY artist_id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    private static String tableFor(Uri uri) {
        switch (MATCHER.match(uri)) {
            case AUDIO_MEDIA:
                return "audio";
            case AUDIO_ALBUMS:
                return "albums";
            case AUDIO_ARTISTS:
                return "artists";
            case FILES:
                return "files";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
                + " FROM " + tableFor(uri)
                + (TextUtils.isEmpty(selection) ? "" : " WHERE (" + selection + ")")
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        return helper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != AUDIO_MEDIA && match != FILES) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        String data = row.getAsString("_data");
        if (!row.containsKey("parent") && data != null && data.lastIndexOf('/') >= 0) {
            row.put("parent", data.substring(0, data.lastIndexOf('/')));
        }
        if (match == AUDIO_MEDIA && !row.containsKey("media_type")) {
            row.put("media_type", 2);
        }
        long rowId = helper.getWritableDatabase().insert("files", null, row);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUM_ART) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path = null;
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT album_art FROM albums WHERE _id = ?",
                new String[] {uri.getLastPathSegment()});
        try {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        } finally {
            c.close();
        }
        if (path == null || !new File(path).exists()) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, whereas Android's media provider reports a MIME type for the
        // audio and file URIs it serves.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes from the files table whatever the URI names, whereas the platform provider
        // limits a delete to the collection or row the URI points at.
        return helper.getWritableDatabase().delete("files", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates the files table for any URI, which differs from the platform provider in the
        // same way as delete.
        return helper.getWritableDatabase().update("files", values, selection, selectionArgs);
    }
}
