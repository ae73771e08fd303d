/*
 * Checks how MediaQueryHelper reads songs, albums, artists, folders and album art from the stub
 * media store, and the folder page built on it. Each test fills the store through addAudio and,
 * where needed, the app's preferences or a PNG in the files directory, then calls the helper or
 * launches the activity. The assertions show which results change after more rows are added and
 * which are kept from the first read. The final test drives the folder list, the song list it
 * opens, playback of a tapped song and both ways back.
 */
package mp3.download.music.musicker;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import mp3.download.music.musicker.activity.MainContentActivity;
import mp3.download.music.musicker.model.ArtistItem;
import mp3.download.music.musicker.model.FolderItem;
import mp3.download.music.musicker.model.Song;
import mp3.download.music.musicker.settings.SettingsStore;
import mp3.download.music.musicker.store.FavouriteStore;
import mp3.download.music.musicker.utils.MediaQueryHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryTest extends AppFixture {

    /**
     * Maps songs to their titles, keeping order, so lists can be compared to expected titles.
     */
    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<String>();
        for (Song song : songs) {
            titles.add(song.title);
        }
        return titles;
    }

    /**
     * commit writes synchronously, so the next query already sees the new filter settings.
     */
    private void filters(boolean size, boolean duration) {
        app.getSharedPreferences("mp3.download.music.musicker_preference", 0).edit()
                .putBoolean("filter_size", size).putBoolean("filter_time", duration).commit();
    }

    /**
     * An 80x80 PNG in the files directory, used as album art and as the folder page background.
     */
    private String writePng(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    @Test
    public void songTypesReadTheCacheOrTheMediaStore() throws Exception {
        String moon = addAudio("Music/moon.mp3", "月亮 Moon", "Singer", 1, 120000, 2000000);
        // 1, 2 and 4 fall through to null while nothing is cached; unknown types give null.
        assertNull(MediaQueryHelper.querySongs(app, null, "Singer", 1));
        assertNull(MediaQueryHelper.getSongs(app, 99));
        // Type 3 returns the song with its title converted by PinyinUtils (the Chinese characters
        // become "yueliang", the Latin part stays) and the folder taken from its file's parent.
        Song song = MediaQueryHelper.getSongs(app, 3).get(0);
        assertEquals("yueliang Moon", song.titlePinyin);
        assertEquals(new File(moon).getParent(), song.folder);

        addAudio("Talk/news.mp3", "News", "Radio", 2, 90000, 2000000);
        // After a second song in another folder is added, types 3 and 100 still list one title
        // while 200 lists both; types 1, 2 and 4 now answer by artist name, album id as text and
        // folder path.
        assertEquals(Arrays.asList("月亮 Moon"), titles(MediaQueryHelper.getSongs(app, 3)));
        assertEquals(Arrays.asList("月亮 Moon"), titles(MediaQueryHelper.getSongs(app, 100)));
        assertEquals(2, MediaQueryHelper.getSongs(app, 200).size());
        assertEquals(Arrays.asList("News"), titles(MediaQueryHelper.querySongs(app, null, "Radio", 1)));
        assertEquals(Arrays.asList("News"), titles(MediaQueryHelper.querySongs(app, null, "2", 2)));
        assertEquals(Arrays.asList("月亮 Moon"), titles(MediaQueryHelper.querySongs(app, null, song.folder, 4)));
    }

    @Test
    public void sizeAndDurationFiltersApplyToSongsAndAlbums() throws Exception {
        addAudio("Music/small.mp3", "Small", "A", 1, 200000, 500000);
        addAudio("Music/short.mp3", "Short", "A", 2, 30000, 2000000);
        addAudio("Music/full.mp3", "Full", "A", 3, 200000, 2000000);
        filters(true, false);
        assertEquals(new HashSet<String>(Arrays.asList("Short", "Full")),
                new HashSet<String>(titles(MediaQueryHelper.getSongs(app, 200))));
        filters(false, true);
        assertEquals(new HashSet<String>(Arrays.asList("Small", "Full")),
                new HashSet<String>(titles(MediaQueryHelper.getSongs(app, 200))));
        filters(true, true);
        // With both filters on, albums 1 and 2 hold only filtered songs, so album 3 is the only
        // one left.
        assertEquals(3, MediaQueryHelper.getAlbums(app).get(0).id);
        assertEquals(1, MediaQueryHelper.getAlbums(app).size());
    }

    @Test
    public void artistsAndFoldersAreReadOnceFromTheMediaStore() throws Exception {
        // Two songs by Band, one by Solo and one in Voice; Band comes first with 2 tracks.
        String one = addAudio("Music/one.mp3", "One", "Solo", 1, 100000, 2000000);
        addAudio("Music/Live/two.wma", "Two", "Band", 2, 100000, 2000000);
        addAudio("Music/Live/three.mp3", "Three", "Band", 2, 100000, 2000000);
        addAudio("Voice/memo.ogg", "Memo", "Me", 3, 100000, 2000000);
        List<ArtistItem> artists = MediaQueryHelper.getArtists(app);
        assertEquals("Band", artists.get(0).name);
        assertEquals(2, artists.get(0).trackCount);

        List<FolderItem> folders = MediaQueryHelper.getFolders(app);
        assertEquals(2, folders.size());
        HashSet<String> names = new HashSet<String>();
        for (FolderItem folder : folders) {
            names.add(folder.name);
            assertTrue(folder.path.endsWith("/" + folder.name));
        }
        // Music and Live are listed, Voice adds no entry, and each path ends with its folder's
        // name.
        assertEquals(new HashSet<String>(Arrays.asList("Music", "Live")), names);
        addAudio("Other/four.mp3", "Four", "Solo", 1, 100000, 2000000);
        // The song added later in Other does not change the folder count read before.
        assertEquals(2, MediaQueryHelper.getFolders(app).size());
        // 3725000 ms is 3725 s, that is 62 minutes and 5 seconds; minutes are not folded into
        // hours.
        assertEquals("62:05", MediaQueryHelper.formatDuration(3725000));
    }

    @Test
    public void albumArtIsLoadedOnceOrTheDefaultIsGiven() throws Exception {
        addAudio("Music/one.mp3", "One", "Solo", 5, 100000, 2000000);
        ContentValues art = new ContentValues();
        art.put("album_art", writePng("art.png"));
        // Stores the art path on every row of album 5 through the stub provider.
        app.getContentResolver().update(MediaStore.Files.getContentUri("external"), art, "album_id=?", new String[]{"5"});
        Bitmap fallback = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // An album with no art gives back the fallback object itself.
        assertSame(fallback, MediaQueryHelper.getAlbumArt(app, 9, fallback));
        Bitmap loaded = MediaQueryHelper.getAlbumArt(app, 5, fallback);
        assertNotSame(fallback, loaded);
        // The loaded art is 40 pixels tall like the fallback, although the PNG is 80.
        assertEquals(40, loaded.getHeight());
        // A second request returns the same bitmap object, so the art is loaded only once.
        assertSame(loaded, MediaQueryHelper.getAlbumArt(app, 5, fallback));
    }

    @Test
    public void folderPageShowsAFolderAndPlaysTheTappedSong() throws Exception {
        addAudio("Music/a.mp3", "First", "A", 1, 100000, 2000000);
        addAudio("Music/b.mp3", "Second", "A", 1, 100000, 2000000);
        addAudio("Talk/c.mp3", "Talk", "B", 2, 100000, 2000000);
        new SettingsStore(app).setBackgroundPath(writePng("background.png"));
        final MainContentActivity activity = launch();
        // Waits until the favourite store has its cache and the service has a queue, which the
        // activity fills in the background.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new FavouriteStore(app).isCached() && MusicApp.playerService.getSongCount() > 0;
            }
        });
        assertTrue(activity.findViewById(R.id.main_folder_layout).getBackground() instanceof BitmapDrawable);
        ListView folders = (ListView) activity.findViewById(R.id.folder_listview);
        int music = -1;
        // The row order is not fixed, so the Music row is found by name.
        for (int i = 0; i < folders.getCount(); i++) {
            if (((FolderItem) folders.getItemAtPosition(i)).name.equals("Music")) {
                music = i;
            }
        }
        TextView path = (TextView) folders.getAdapter().getView(music, null, folders).findViewById(R.id.folder_path_tv);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music").getPath(), path.getText().toString());

        shadowOf(folders).performItemClick(music);
        ViewGroup page = (ViewGroup) activity.findViewById(R.id.main_folder_layout);
        // The song list for the tapped folder is added as the last child of the page while the
        // folder list is hidden.
        ListView songs = (ListView) page.getChildAt(page.getChildCount() - 1);
        assertEquals(View.GONE, folders.getVisibility());
        assertEquals(Arrays.asList("First", "Second"), Arrays.asList(songs.getItemAtPosition(0), songs.getItemAtPosition(1)));
        // Tapping the second row plays Second with a queue of just that folder's two songs.
        shadowOf(songs).performItemClick(1);
        assertEquals("Second", MusicApp.playerService.getCurrentSong().title);
        assertEquals(2, MusicApp.playerService.getSongCount());

        activity.onBackPressed();
        assertEquals(View.VISIBLE, folders.getVisibility());
        // Going back shows the folders again and detaches the song list; the back button does the
        // same.
        assertEquals(null, songs.getParent());
        shadowOf(folders).performItemClick(music);
        activity.findViewById(R.id.backBtn).performClick();
        assertEquals(View.VISIBLE, folders.getVisibility());
    }
}
