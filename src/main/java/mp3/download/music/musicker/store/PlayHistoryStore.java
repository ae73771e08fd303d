/*
 * Keeps a play log in the history table using the shared Song columns. Repeated plays of one song
 * each add their own row.
 */
package mp3.download.music.musicker.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import mp3.download.music.musicker.model.Song;

/**
 * Every played song, one row per play.
 */
public class PlayHistoryStore extends SqliteStore<Song> {

    public PlayHistoryStore(Context context) {
        super(context, HISTORY_TABLE);
    }

    /**
     * Newest play first.
     */
    public List<Song> getAll() {
        // This overrides the base getAll, which returns oldest first, by sorting on _id
        // descending.
        return select(null, null, "_id desc");
    }

    public void add(Song song) {
        // The song is appended without replace, so earlier history stays.
        insert(Collections.singletonList(song), false);
    }

    @Override
    ContentValues toValues(Song song) {
        return FavouriteStore.songValues(song);
    }

    @Override
    Song fromCursor(Cursor cursor) {
        return FavouriteStore.readSong(cursor);
    }
}
