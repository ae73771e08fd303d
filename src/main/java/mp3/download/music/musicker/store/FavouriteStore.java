/*
 * Stores Song rows in the songs table through SqliteStore. It adds lookups by artist, album id or
 * folder, and imports tracks from the system media store by file path. songValues and readSong are
 * the shared Song column mapping, which PlayHistoryStore uses too.
 */
package mp3.download.music.musicker.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import mp3.download.music.musicker.model.Song;
import mp3.download.music.musicker.utils.MediaQueryHelper;

/**
 * The song store: one row per Song, in insertion order.
 */
public class FavouriteStore extends SqliteStore<Song> {
    /**
     * The context is kept for the content resolver used by add.
     */
    private Context context;

    public FavouriteStore(Context context) {
        super(context, SONG_TABLE);
        this.context = context;
    }

    /**
     * Type 1 matches the artist, 2 the album id and 4 the folder path; other types give an empty
     * list, and so does a null key, which SQL "=" never matches.
     */
    public List<Song> query(String key, int type) {
        if (key == null) {
            return new ArrayList<>();
        }
        String column;
        switch (type) {
            case 1:
                column = "artist";
                break;
            case 2:
                column = "albumId";
                break;
            case 4:
                column = "folder";
                break;
            default:
                return new ArrayList<>();
        }
        // Rows come back in insertion order. For albumId, SQLite applies the column's integer
        // affinity to the bound text, so "12" matches 12.
        return select(column + "=?", new String[]{key}, "_id");
    }

    /**
     * Adds the media store's songs for the file at path, keeping the existing rows.
     */
    public void add(String path) {
        // The media store is queried for rows whose file path equals path exactly, using the
        // columns in MediaQueryHelper.trackColumns.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaQueryHelper.trackColumns,
                MediaStore.Audio.AudioColumns.DATA + "=?", new String[]{path}, null);
        // replace is false, so adding the same path twice stores two rows. A null list from
        // readSongs inserts nothing.
        insert(MediaQueryHelper.readSongs(cursor), false);
    }

    @Override
    ContentValues toValues(Song song) {
        return songValues(song);
    }

    @Override
    Song fromCursor(Cursor cursor) {
        return readSong(cursor);
    }

    /**
     * These keys must match the column names in SqliteStore's song schema, which the songs and
     * history tables share.
     */
    static ContentValues songValues(Song song) {
        ContentValues values = new ContentValues();
        values.put("id", song.id);
        values.put("albumId", song.albumId);
        values.put("duration", song.duration);
        values.put("title", song.title);
        values.put("artist", song.artist);
        values.put("path", song.path);
        values.put("folder", song.folder);
        values.put("titlePinyin", song.titlePinyin);
        values.put("artistPinyin", song.artistPinyin);
        return values;
    }

    /**
     * The reader is the inverse of songValues. A column missing from the cursor throws here.
     */
    static Song readSong(Cursor cursor) {
        Song song = new Song();
        song.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        song.albumId = cursor.getInt(cursor.getColumnIndexOrThrow("albumId"));
        song.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
        song.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        song.artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
        song.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        song.folder = cursor.getString(cursor.getColumnIndexOrThrow("folder"));
        song.titlePinyin = cursor.getString(cursor.getColumnIndexOrThrow("titlePinyin"));
        song.artistPinyin = cursor.getString(cursor.getColumnIndexOrThrow("artistPinyin"));
        return song;
    }
}
