/*
 * Drives the media service through its AIDL interface, through MediaServiceClient with and without
 * a binding, and through the main activity's player bar and the play-queue activity. svc puts
 * three songs of a chosen length into the store and the queue and keeps the service's binder in s,
 * so most tests call the service directly. idle moves the main looper's clock so song completion
 * fires, and the helpers read texts, pictures and row colours from the views. Play modes 0 to 3
 * are checked for wrapping, stopping at the ends, shuffle and repeat-one, then the bar's buttons,
 * its timed updates and the queue screen's highlighting.
 */
package mp3.download.music.musicker;

import android.app.*;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import mp3.download.music.musicker.activity.*;
import mp3.download.music.musicker.aidl.IMediaService;
import mp3.download.music.musicker.model.Song;
import mp3.download.music.musicker.service.MediaServiceClient;
import mp3.download.music.musicker.store.FavouriteStore;
import static mp3.download.music.musicker.utils.MediaQueryHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppFixture {
    List<Song> songs = new ArrayList<>();
    ActivityController<MainContentActivity> main;
    /**
     * The service's binder seen as IMediaService, set by svc.
     */
    IMediaService s;

    @After
    public void stopTicks() {
        // main stays null in tests that never call open, so nothing is paused there.
        if (main != null) main.pause(); // destroying it would exit the JVM
    }

    // S1..S3, ids 1..3, in the store and the queue
    void svc(int ms) throws Exception {
        // ms becomes each song's duration; every song is 9 bytes, by artist A, in album 1.
        for (int i = 1; i <= 3; i++) {
            Song x = new Song();
            x.id = i;
            x.title = "S" + i;
            x.artist = "A";
            x.path = addAudio("Music/" + x.title + ".mp3", x.title, x.artist, 1, ms, 9);
            songs.add(x);
        }
        // Binder returned by onBind, used without going through bindService.
        s = (IMediaService) service.onBind(null);
        s.setPlaylist(songs);
    }

    MainContentActivity open() {
        return (main = Robolectric.buildActivity(MainContentActivity.class).setup()).get();
    }

    void idle(long ms) {
        // Moves the main looper's clock by ms, enough for a song of that length to complete.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    View v(int id) {
        return main.get().findViewById(id);
    }

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    boolean shows(View v, int drawable) {
        // Compares pixels with the decoded resource, so the check holds even when a different
        // Bitmap object is shown.
        return ((BitmapDrawable) v.getBackground()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(app.getResources(), drawable));
    }

    PlayQueueActivity queue() {
        return Robolectric.buildActivity(PlayQueueActivity.class).setup().get();
    }

    int color(Activity q, int row) {
        ListView l = q.findViewById(R.id.listview_play_queue);
        // Builds the row's view from the adapter and reads its text colour.
        return ((TextView) l.getAdapter().getView(row, null, l)).getCurrentTextColor();
    }

    @Test
    public void servicePlaysRecordsAndStops() throws Exception {
        svc(3000);
        ShadowMediaPlayer[] p = {null};
        // Every new player overwrites p[0], so it ends up holding the last one created.
        ShadowMediaPlayer.setCreateListener((m, sh) -> p[0] = sh);
        s.play(0);
        s.play(1);
        // Recent songs come newest first: after playing ids 1 then 2, id 2 leads.
        assertEquals(2, getRecentSongs(app).get(0).id);
        assertEquals(1, getRecentSongs(app).get(1).id);
        s.stop();
        // Stopping releases the last player and makes the service stop itself.
        assertEquals(ShadowMediaPlayer.State.END, p[0].getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void repeatAllWraps() throws Exception {
        svc(3000);
        // The default mode wraps: next from S3 goes to id 1, previous goes back to 3, and when S3
        // completes playback moves to 1.
        s.play(2);
        assertTrue(s.next());
        assertEquals(1, s.getCurrentSongId());
        assertTrue(s.previous());
        assertEquals(3, s.getCurrentSongId());
        idle(3000);
        assertEquals(1, s.getCurrentSongId());
    }

    @Test
    public void inOrderStopsAtEnds() throws Exception {
        svc(3000);
        // Mode 1 refuses previous at the first song and next at the last; completion moves S1 to
        // S2 and ends playback after S3.
        s.setPlayMode(1);
        s.play(0);
        assertFalse(s.previous());
        idle(3000);
        assertEquals(2, s.getCurrentSongId());
        s.play(2);
        assertFalse(s.next());
        idle(3000);
        assertFalse(s.isPlaying());
    }

    @Test
    public void shufflePlaysAQueueSong() throws Exception {
        svc(3000);
        // Mode 2 reports shuffle, and next picks an id that is in the queue.
        s.setPlayMode(2);
        assertTrue(s.isShuffle());
        assertTrue(s.next());
        assertNotEquals(-1, indexOfSongId(songs, s.getCurrentSongId()));
        assertTrue(s.previous());
    }

    @Test
    public void repeatOneReplaysOnCompletion() throws Exception {
        svc(3000);
        // Mode 3 replays S2 when it completes and keeps playing.
        s.setPlayMode(3);
        s.play(1);
        idle(3000);
        assertEquals(2, s.getCurrentSongId());
        assertTrue(s.isPlaying());
    }

    // The bar tests reach the other wrappers.
    @Test
    public void boundClientReachesService() throws Exception {
        svc(3000);
        MediaServiceClient c = new MediaServiceClient(app);
        // The listener runs on connect, so the shuffle mode is set before the test's calls.
        c.setListener(x -> c.setPlayMode(2));
        c.bind();
        // Runs the connection callback queued on the main looper.
        idle(0);
        assertTrue(c.isShuffle());
        assertTrue(c.previous());
        c.seekTo(1000);
        idle(0);
        assertEquals(1000, s.getCurrentPosition());
        assertEquals(s.getAudioSessionId(), c.getAudioSessionId());
        assertTrue(c.isSongCached(3));
        // Saving the songs as favourites makes isFavorite true for id 2.
        new FavouriteStore(app).save(songs);
        assertTrue(c.isFavorite(2));
        c.stop();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unboundClientFallsBack() {
        // Without a binding every call falls back: booleans false, numbers 0, getDuration -1 and a
        // null song.
        MediaServiceClient c = new MediaServiceClient(app);
        c.pause();
        c.resume();
        c.seekTo(1);
        c.setPlayMode(2);
        c.setPlaylist(songs);
        c.showNotification(null, "T", "A");
        assertArrayEquals(new boolean[6], new boolean[]{c.isPlaying(), c.isShuffle(), c.next(),
                c.previous(), c.isSongCached(1), c.isFavorite(1)});
        assertArrayEquals(new int[]{0, 0, 0, 0, -1}, new int[]{c.getCurrentPosition(), c.getPlayMode(),
                c.getSongCount(), c.getAudioSessionId(), c.getDuration()});
        assertNull(c.getCurrentSong());
    }

    @Test
    public void playerBarButtons() throws Exception {
        svc(3000);
        s.setPlaylist(songs = new ArrayList<>()); // on connect MainFragment fills the empty queue
        MainContentActivity a = open();
        waitFor(() -> s.getSongCount() == 3);
        // Reads the queue back as the activity filled it, since its order is not the order of svc.
        s.getPlaylist(songs);
        s.play(0);
        v(R.id.btn_playNext2).performClick();
        assertEquals(songs.get(1).id, s.getCurrentSongId());
        v(R.id.btn_pause2).performClick();
        assertFalse(s.isPlaying());
        v(R.id.btn_play2).performClick();
        assertTrue(s.isPlaying());
        // The menu button opens the activity's sliding menu; the queue button starts
        // PlayQueueActivity.
        v(R.id.btn_menu2).performClick();
        assertTrue(a.slidingMenu.isMenuShowing());
        v(R.id.btn_queue2).performClick();
        assertEquals(PlayQueueActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerBarTick() throws Exception {
        // 185000 ms shows as 03:05; seeking to 92500 shows 01:32, since the half second is
        // dropped.
        svc(185000);
        s.play(1);
        s.pause();
        s.seekTo(92500);
        MainContentActivity a = open();
        waitFor(() -> "S2".equals(text(a, R.id.musicname_tv2)));
        assertEquals("A", text(a, R.id.artist_tv2));
        assertEquals("03:05", text(a, R.id.duration_tv2));
        assertEquals("01:32", text(a, R.id.position_tv2));
        assertEquals(49, ((ProgressBar) v(R.id.playback_seekbar2)).getProgress());
        // No album art is set, so the header shows the default album background.
        assertTrue(shows(v(R.id.headicon_iv), R.drawable.img_album_background));
        assertEquals("S2", shadowOf(service.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals(View.GONE, v(R.id.btn_pause2).getVisibility());
        // Resuming swaps the buttons, and the position text goes on to 01:33 as time passes.
        s.resume();
        waitFor(() -> v(R.id.btn_pause2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v(R.id.btn_play2).getVisibility());
        waitFor(() -> "01:33".equals(text(a, R.id.position_tv2)));
    }

    @Test
    public void playQueue() throws Exception {
        svc(3000);
        s.setPlayMode(3);
        PlayQueueActivity q = queue();
        // Rows are numbered from 1 with the title, and the header counts the queue.
        assertEquals("Play Queue(3)", text(q, R.id.title_tv));
        ListView l = q.findViewById(R.id.listview_play_queue);
        assertEquals("1.S1", l.getAdapter().getItem(0));
        assertEquals("3.S3", l.getAdapter().getItem(2));
        View mode = q.findViewById(R.id.playmode_iv);
        assertTrue(shows(mode, R.drawable.icon_single_repeat));
        // From mode 3 a click goes to mode 0 and shows the list-repeat icon.
        q.findViewById(R.id.playmode_layout).performClick();
        assertEquals(0, s.getPlayMode());
        assertTrue(shows(mode, R.drawable.icon_list_reapeat));
        // Tapping row 2 plays id 3 and closes the screen.
        l.performItemClick(null, 2, 2);
        assertEquals(3, s.getCurrentSongId());
        assertTrue(q.isFinishing());
    }

    @Test
    public void playQueueHighlightsPlayingRow() throws Exception {
        svc(3000);
        s.play(1);
        PlayQueueActivity q = queue();
        // The row of the playing song is orange, the others black.
        int orange = app.getColor(R.color.holo_orange_dark), black = app.getColor(R.color.black);
        assertArrayEquals(new int[]{black, orange, black}, new int[]{color(q, 0), color(q, 1), color(q, 2)});
        // With only S3 queued while S2 plays, currentIndex is -1 and no row is highlighted.
        s.setPlaylist(songs.subList(2, 3)); // the playing song's id is not in the queue
        q = queue();
        assertEquals(-1, q.currentIndex);
        assertEquals(black, color(q, 0));
    }
}
