/*
 * Maps AlbumItem to the albums table and back. The column names must match the table that
 * SqliteStore creates.
 */
package mp3.download.music.musicker.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import mp3.download.music.musicker.model.AlbumItem;

public class AlbumStore extends SqliteStore<AlbumItem> {

    public AlbumStore(Context context) {
        super(context, ALBUM_TABLE);
    }

    @Override
    ContentValues toValues(AlbumItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.name);
        // This id is the album's own id, stored apart from the autoincrement _id row key.
        values.put("id", item.id);
        values.put("songCount", item.songCount);
        values.put("artPath", item.artPath);
        return values;
    }

    @Override
    AlbumItem fromCursor(Cursor cursor) {
        AlbumItem item = new AlbumItem();
        // getColumnIndexOrThrow throws if a column is missing, so a schema mismatch fails at read
        // time instead of giving defaults.
        item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        item.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        item.songCount = cursor.getInt(cursor.getColumnIndexOrThrow("songCount"));
        item.artPath = cursor.getString(cursor.getColumnIndexOrThrow("artPath"));
        return item;
    }
}
