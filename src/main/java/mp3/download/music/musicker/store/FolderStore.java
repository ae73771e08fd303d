/*
 * Maps FolderItem to the folders table and back, using the same column names as the table
 * SqliteStore creates.
 */
package mp3.download.music.musicker.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import mp3.download.music.musicker.model.FolderItem;

public class FolderStore extends SqliteStore<FolderItem> {

    public FolderStore(Context context) {
        super(context, FOLDER_TABLE);
    }

    @Override
    ContentValues toValues(FolderItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.name);
        values.put("path", item.path);
        return values;
    }

    @Override
    FolderItem fromCursor(Cursor cursor) {
        FolderItem item = new FolderItem();
        item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        // path is stored as given, and it is the key MainFragment later passes on to the song
        // query.
        item.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        return item;
    }
}
