/*
 * Maps ArtistItem to the artists table and back, with column names matching the table SqliteStore
 * creates.
 */
package mp3.download.music.musicker.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import mp3.download.music.musicker.model.ArtistItem;

public class ArtistStore extends SqliteStore<ArtistItem> {

    public ArtistStore(Context context) {
        super(context, ARTIST_TABLE);
    }

    @Override
    ContentValues toValues(ArtistItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.name);
        values.put("trackCount", item.trackCount);
        return values;
    }

    @Override
    ArtistItem fromCursor(Cursor cursor) {
        ArtistItem item = new ArtistItem();
        item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        // Each row is read by column name, so the reader does not depend on the order of the
        // table's columns.
        item.trackCount = cursor.getInt(cursor.getColumnIndexOrThrow("trackCount"));
        return item;
    }
}
