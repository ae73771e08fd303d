/*
 * Reads songs, albums, artists and music folders from the Android MediaStore, turns cursor rows
 * into model objects, and loads scaled album art. The album, artist and folder getters each create
 * their static store on first use. When that store reports cached, its list is returned; otherwise
 * they query the content resolver, convert the rows with the matching read method and save the
 * result to the store. The refresh methods clear a store before calling the same getter. Size and
 * duration settings become SQL conditions for songs, albums and folders, and decoded art is kept
 * per album id in a shared map guarded by its own lock.
 */
package mp3.download.music.musicker.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mp3.download.music.musicker.activity.PlayQueueListener;
import mp3.download.music.musicker.model.AlbumItem;
import mp3.download.music.musicker.model.ArtistItem;
import mp3.download.music.musicker.model.FolderItem;
import mp3.download.music.musicker.model.Song;
import mp3.download.music.musicker.settings.SettingsStore;
import mp3.download.music.musicker.store.AlbumStore;
import mp3.download.music.musicker.store.ArtistStore;
import mp3.download.music.musicker.store.FavouriteStore;
import mp3.download.music.musicker.store.FolderStore;
import mp3.download.music.musicker.store.PlayHistoryStore;

public class MediaQueryHelper implements PlayQueueListener {
    /**
     * Each store is built from the context of whichever caller first needs it and then kept in
     * these static fields; trackCache backs every song lookup in querySongs.
     */
    private static AlbumStore albumCache;
    private static ArtistStore artistCache;
    private static PlayHistoryStore historyCache;
    private static FavouriteStore trackCache;
    private static FolderStore folderCache;

    /**
     * Projection for song queries; readSongs finds each column by name, so the order here does not
     * matter.
     */
    public static String[] trackColumns = {
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ARTIST_ID,
            MediaStore.Audio.AudioColumns.DURATION
    };

    private static String[] albumColumns = {
            MediaStore.Audio.AlbumColumns.ALBUM,
            MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS,
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.AlbumColumns.ALBUM_ART
    };

    private static String[] artistColumns = {
            MediaStore.Audio.ArtistColumns.ARTIST,
            MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS
    };

    private static String[] folderColumns = {
            MediaStore.Files.FileColumns.DATA
    };

    /**
     * Shared by every loadAlbumArt call, which changes inJustDecodeBounds and inSampleSize on each
     * call; loadAlbumArt is synchronized so calls cannot interleave on these fields.
     */
    private static final BitmapFactory.Options sampleOptions
            = new BitmapFactory.Options();

    private static final BitmapFactory.Options decodeOptions
            = new BitmapFactory.Options();

    /**
     * Reads and writes lock on the map itself rather than the class, so they do not wait behind a
     * running loadAlbumArt.
     */
    private static final HashMap<Long, Bitmap> bitmapCache = new HashMap<>();
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    static {
        // RGB_565 stores two bytes per pixel with no alpha, half of ARGB_8888, which keeps cached
        // art smaller.
        Bitmap.Config config = Bitmap.Config.RGB_565;
        sampleOptions.inPreferredConfig = config;
        sampleOptions.inDither = false;

        decodeOptions.inPreferredConfig = config;
        decodeOptions.inDither = false;
    }

    /**
     * Returns the position of the first song whose id equals id, or -1 when id is -1, songs is
     * null or no song matches.
     */
    public static int indexOfSongId(List<Song> songs, int id) {
        if (id == -1) {
            return -1;
        }

        if (songs != null) {
            for (int i = 0; i < songs.size(); i++) {
                if (id == songs.get(i).id) {
                    return i;
                }
            }

            return -1;
        }

        return -1;
    }


    /**
     * Decodes only the bounds first, picks a power-of-two sample size, decodes at that size, then
     * scales to exactly w by h, where the width used is one less than the value passed in. Returns
     * null when the provider has no art file for the album.
     */
    public static synchronized Bitmap loadAlbumArt(Context context, long albumId, int w, int h) {
        w = w - 1;

        ContentResolver res = context.getContentResolver();
        Uri albumArtUri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        if (albumArtUri != null) {
            ParcelFileDescriptor pfd = null;
            Bitmap binaryImage = null;
            try {
                pfd = res.openFileDescriptor(albumArtUri, "r");

                sampleOptions.inJustDecodeBounds = true;
                // Decode image size only
                BitmapFactory.decodeFileDescriptor(
                        pfd.getFileDescriptor(), null, sampleOptions);
                // Starting from half the source size, the sample doubles while both halves stay
                // above the target. Example: a 1000x1000 image requested at 300x300 (w becomes
                // 299) starts at 500x500, which exceeds both, so sample becomes 2 and the size
                // 250x250. 250 is not above 299, so the loop stops and decoding uses inSampleSize
                // 2.
                int scalew = sampleOptions.outWidth >> 1;
                int scaleh = sampleOptions.outHeight >> 1;
                int sample = 1;
                while (scalew > w && scaleh > h) {
                    scalew >>= 1;
                    scaleh >>= 1;
                    sample <<= 1;
                }
                sampleOptions.inSampleSize = sample;
                // Must be reset before the real decode, because with bounds-only decoding
                // decodeFileDescriptor returns no bitmap.
                sampleOptions.inJustDecodeBounds = false;
                binaryImage = BitmapFactory.decodeFileDescriptor(
                        pfd.getFileDescriptor(), null, sampleOptions);
                // Re-adjust the image to what we requested since we're
                // just trying to bound it
                if (binaryImage != null
                        && (sampleOptions.outWidth != w
                        || sampleOptions.outHeight != h)) {
                    // outWidth now holds the decoded size, 500 in the example above, so the bitmap
                    // is scaled with filtering to 299x300.
                    Bitmap tmp = Bitmap.createScaledBitmap(binaryImage, w, h, true);
                    // createScaledBitmap can return the same object when the sizes already match,
                    // and recycling that would free the bitmap being returned.
                    if (tmp != binaryImage) {
                        binaryImage.recycle();
                    }
                    binaryImage = tmp;
                }
            } catch (FileNotFoundException e) {
                // No art file for this album yields null, and getAlbumArt then falls back to its
                // default bitmap.
                return null;
            } finally {
                try {
                    // Runs on every path, including the early null return, so the descriptor is
                    // released each time.
                    if (pfd != null) pfd.close();
                } catch (IOException e) {
                    // Ignore here.
                }
            }

            return binaryImage;
        }

        return null;
    }

    /**
     * defaultBitmap supplies both the target size and the fallback image, so it is dereferenced
     * whenever the album is not yet in the map.
     */
    public static Bitmap getAlbumArt(Context context, long albumId, Bitmap defaultBitmap) {
        Bitmap bitmap;
        synchronized (bitmapCache) {
            bitmap = bitmapCache.get(albumId);
        }

        if (context == null) {
            return null;
        }

        if (bitmap == null) {
            // Loading happens outside the map lock, so art already cached for other albums stays
            // readable meanwhile; loadAlbumArt itself runs loads one at a time.
            bitmap = loadAlbumArt(context, albumId, defaultBitmap.getWidth(), defaultBitmap.getHeight());
            if (bitmap != null) {
                synchronized (bitmapCache) {
                    // Another thread may have cached this album while this one was loading;
                    // keeping the earlier entry means every caller shares one bitmap per album.
                    Bitmap old = bitmapCache.get(albumId);
                    if (old == null) {
                        bitmapCache.put(albumId, bitmap);
                    } else {
                        bitmap = old;
                    }
                }
            } else {
                // The fallback is not stored in the map, so later calls try to load the art again.
                bitmap = defaultBitmap;
            }
        }
        return bitmap;
    }


    /**
     * Formats milliseconds as minutes and seconds, each padded to two digits: 125000 gives 2
     * minutes and 5 seconds, printed as "02:05". Minutes do not roll over into hours, so 6000000
     * prints as "100:00".
     */
    public static String formatDuration(long duration) {
        StringBuffer buffer = new StringBuffer();
        long temp = duration / 60000;
        buffer.append(temp < 10 ? "0" + temp : temp).append(":");
        temp = duration % 60000 / 1000;
        buffer.append(temp < 10 ? "0" + temp : temp);
        return buffer.toString();
    }

    public static List<AlbumItem> getAlbums(Context context) {
        if (albumCache == null) {
            albumCache = new AlbumStore(context);
        }
        SettingsStore settings = new SettingsStore(context);
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        StringBuilder select = new StringBuilder();
        // Keeps only albums that have at least one track passing the enabled filters: the subquery
        // collects distinct album ids from audio_meta under the same size and duration conditions
        // used for songs. The 1=1 lets each optional condition begin with " and ".
        select.append(MediaStore.Audio.Albums._ID)
                .append(" in (select distinct ")
                .append(MediaStore.Audio.AudioColumns.ALBUM_ID)
                .append(" from audio_meta where (1=1 ");
        // Size is in bytes and duration in milliseconds, so these conditions drop files of 1 MiB
        // or less and tracks of one minute or less.
        if (settings.isSizeFilterEnabled()) {
            select.append(" and ")
                    .append(MediaStore.Audio.AudioColumns.SIZE)
                    .append(" > 1048576");
        }
        if (settings.isDurationFilterEnabled()) {
            select.append(" and ")
                    .append(MediaStore.Audio.AudioColumns.DURATION)
                    .append(" > 60000");
        }
        select.append("))");

        // A cached store is returned as is, without querying the media store.
        if (albumCache.isCached()) {
            return albumCache.getAll();
        }

        // Rows come back ordered by ALBUM_KEY, MediaStore's sort key for album names.
        Cursor cursor = cr.query(uri, albumColumns, select.toString(), null,
                MediaStore.Audio.AlbumColumns.ALBUM_KEY);

        List<AlbumItem> albums = readAlbums(cursor);
        albumCache.save(albums);
        return albums;
    }

    public static List<Song> getSongs(Context context, int type) {
        // No filter and no key are passed, so only the settings conditions apply.
        return querySongs(context, null, null, type);
    }

    /**
     * type picks the source. 100 returns the store's list; 3 returns it when cached or else reads
     * and saves all songs. 1, 2 and 4 ask the store to look key up under that type, 200 always
     * reads and saves, and any other value gives null.
     */
    public static List<Song> querySongs(Context context, String filter, String key, int type) {
        if (trackCache == null) {
            trackCache = new FavouriteStore(context);
        }
        SettingsStore settings = new SettingsStore(context);
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();

        StringBuffer select = new StringBuffer();
        select.append(" 1=1 ");
        if (settings.isSizeFilterEnabled()) {
            select.append(" and ")
                    .append(MediaStore.Audio.AudioColumns.SIZE)
                    .append(" > 1048576");
        }
        if (settings.isDurationFilterEnabled()) {
            select.append(" and ")
                    .append(MediaStore.Audio.AudioColumns.DURATION)
                    .append(" > 60000");
        }
        // filter is appended directly after the previous condition, so it must start with its own
        // connector such as " and ".
        if (!TextUtils.isEmpty(filter)) {
            select.append(filter);
        }

        switch (type) {
            case 100:
                // Returned without the isCached check that case 3 makes.
                return trackCache.getAll();

            case 3:
                if (trackCache.isCached()) {
                    return trackCache.getAll();
                } else {
                    // Sorted by ARTIST_KEY, so songs by the same artist come back next to each
                    // other.
                    ArrayList<Song> songs = readSongs(cr.query(uri, trackColumns, select.toString(), null,
                            MediaStore.Audio.Media.ARTIST_KEY));
                    trackCache.save(songs);
                    return songs;
                }

            // 1, 2 and 4 look up cached songs by key; when nothing is cached they fall through to null
            case 1:
                if (trackCache.isCached()) {
                    return trackCache.query(key, 1);
                }

            case 2:
                if (trackCache.isCached()) {
                    return trackCache.query(key, 2);
                }

            case 4:
                if (trackCache.isCached()) {
                    return trackCache.query(key, 4);
                }
                return null;

            case 200: {
                // always re-reads the media store, ignoring the cache
                ArrayList<Song> songs = readSongs(cr.query(uri, trackColumns, select.toString(), null,
                        MediaStore.Audio.Media.ARTIST_KEY));
                trackCache.save(songs);
                return songs;
            }

            default:
                return null;
        }
    }

    /**
     * Consumes every remaining row and closes the cursor, so the cursor cannot be used after this
     * call; columns are looked up by name and must be in the projection.
     */
    public static List<AlbumItem> readAlbums(Cursor cursor) {
        List<AlbumItem> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            AlbumItem item = new AlbumItem();
            item.name = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
            item.id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.Audio.Albums._ID));
            item.songCount = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS));
            item.artPath = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));

            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * Drops every memoised bitmap from the map without recycling it, so the next getAlbumArt for
     * each album decodes again.
     */
    public static void clearBitmapCache() {
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
    }

    public static List<ArtistItem> getArtists(Context context) {
        if (artistCache == null) {
            artistCache = new ArtistStore(context);
        }
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();

        if (artistCache.isCached()) {
            return artistCache.getAll();
        }

        // No size or duration settings are applied to artists; rows come back ordered by track
        // count, highest first.
        Cursor cursor = cr.query(uri, artistColumns, null, null,
                MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS + " desc");
        List<ArtistItem> artists = readArtists(cursor);
        artistCache.save(artists);
        return artists;
    }

    /**
     * Same pattern as readAlbums: reads every row, then closes the cursor.
     */
    public static List<ArtistItem> readArtists(Cursor cursor) {
        List<ArtistItem> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            ArtistItem item = new ArtistItem();
            item.name = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.ArtistColumns.ARTIST));
            item.trackCount = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS));

            list.add(item);
        }
        cursor.close();
        return list;
    }

    public static List<Song> getRecentSongs(Context context) {
        if (historyCache == null) {
            historyCache = new PlayHistoryStore(context);
        }
        // Returns the history store's list directly; the media store is not queried.
        return historyCache.getAll();
    }

    public static List<FolderItem> readFolders(Cursor cursor) {
        List<FolderItem> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            FolderItem item = new FolderItem();

            String path = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Files.FileColumns.DATA));
            // DATA is a file path: for /sdcard/Music/a.mp3 the folder path becomes /sdcard/Music
            // and the name becomes Music.
            item.path = path.substring(0, path.lastIndexOf(File.separator));
            item.name = item.path.substring(item.path
                    .lastIndexOf(File.separator) + 1);

            list.add(item);
        }
        cursor.close();
        return list;
    }

    public static ArrayList<Song> readSongs(Cursor cursor) {
        if (cursor == null) {
            // A null cursor, which ContentResolver.query can return, gives null rather than an
            // empty list.
            return null;
        }

        ArrayList<Song> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            // A row whose reading throws, for example because its DATA value is null, is left out,
            // and the loop goes on to the next row.
            try {
                Song item = new Song();
                item.id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                item.albumId = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                item.duration = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                item.title = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                item.artist = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String path = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                item.path = path;
                // The folder is the path up to the last separator, the same value readFolders
                // derives for the file.
                item.folder = path.substring(0, path.lastIndexOf(File.separator));
                item.titlePinyin = PinyinUtils.toPinyin(item.title);
                item.artistPinyin = PinyinUtils.toPinyin(item.artist);
                list.add(item);
            } catch (Exception e) {

            }
        }
        cursor.close();
        return list;
    }

    public static List<FolderItem> getFolders(Context context) {
        if (folderCache == null) {
            folderCache = new FolderStore(context);
        }
        SettingsStore settings = new SettingsStore(context);
        // Files is queried with MEDIA_TYPE limited to audio, because its parent column is what the
        // grouping below relies on.
        Uri uri = MediaStore.Files.getContentUri("external");
        ContentResolver cr = context.getContentResolver();

        StringBuilder select = new StringBuilder();
        // Audio files only, further limited to .mp3 and .wma suffixes; SQLite LIKE ignores ASCII
        // case, so ".MP3" matches too.
        select.append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                .append(" = ").append(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
                .append(" and (")
                .append(MediaStore.Files.FileColumns.DATA)
                .append(" like'%.mp3'")
                .append(" or ")
                .append(MediaStore.Files.FileColumns.DATA)
                .append(" like'%.wma')");
        if (settings.isSizeFilterEnabled()) {
            select.append(" and ")
                    .append(MediaStore.Audio.AudioColumns.SIZE)
                    .append(" > 1048576");
        }
        if (settings.isDurationFilterEnabled()) {
            select.append(" and ")
                    .append(MediaStore.Audio.AudioColumns.DURATION)
                    .append(" > 60000");
        }
        // closes the provider's own parenthesis around the selection to append a GROUP BY
        select.append(") group by ( parent");

        if (folderCache.isCached()) {
            return folderCache.getAll();
        }

        // Grouped by parent, the query returns one row per directory, carrying the DATA of one of
        // its files; readFolders turns that path into the folder entry.
        Cursor cursor = cr.query(uri, folderColumns, select.toString(), null, null);

        List<FolderItem> folders = readFolders(cursor);
        folderCache.save(folders);
        return folders;
    }

    /**
     * Clears the song store, then reads the songs of the given type again (3 = all songs).
     */
    public static List<Song> refreshType(Context context, int type) {
        if (trackCache == null) {
            trackCache = new FavouriteStore(context);
        }
        // Clearing comes before getSongs so that, for type 3, the isCached check in querySongs
        // sees the cleared store.
        trackCache.clear();
        return getSongs(context, type);
    }

    /**
     * Re-reads all songs from the media store and saves them.
     */
    public static List<Song> refreshSongs(Context context) {
        return getSongs(context, 200);
    }

    public static List<AlbumItem> refreshAlbums(Context context) {
        if (albumCache == null) {
            albumCache = new AlbumStore(context);
        }
        // Cleared first because getAlbums returns the stored list whenever the store reports
        // cached.
        albumCache.clear();
        return getAlbums(context);
    }

    public static List<FolderItem> refreshFolders(Context context) {
        if (folderCache == null) {
            folderCache = new FolderStore(context);
        }
        // Cleared first for the same reason: getFolders returns the stored list while the store
        // reports cached.
        folderCache.clear();
        return getFolders(context);
    }
}
