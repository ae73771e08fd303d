/*
 * Plays the host's part for the app under Robolectric, so that subclasses can run the app against
 * fixed data. A one-time class setup starts a config server from a JSON file and publishes its URL
 * as a system property. Before each test the static caches and flags of the app are reset, a stub
 * media-store provider is installed, the storage permission is granted, and binding to the media
 * service returns the binder of a directly created instance kept in service. addAudio writes a
 * file and the matching store row and player info; launch and waitFor drive the activity and the
 * main looper.
 */
package mp3.download.music.musicker;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;

import mp3.download.music.musicker.activity.InterstitialAdLoader;
import mp3.download.music.musicker.activity.MainContentActivity;
import mp3.download.music.musicker.service.MediaService;
import mp3.download.music.musicker.utils.MediaQueryHelper;
import stubs.ConfigServer;
import stubs.MediaStoreProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric: config server, media store, audio files,
 * the service binding, the storage permission and the device's equalizer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppFixture.Eq.class)
public abstract class AppFixture {
    /**
     * Stand-in for the device's equalizer: 5 bands of -1500..1500 mB (Robolectric's has no band
     * levels). {@code last} is the equalizer it last answered.
     */
    @Implements(Equalizer.class)
    public static class Eq extends ShadowEqualizer {
        /**
         * Static, so tests can reach the equalizer object the app built without a reference to it.
         */
        static Equalizer last;
        @RealObject Equalizer real;

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer p) {
            last = real;
            // When the base shadow has no value, a request with an 8-byte parameter buffer gets 2
            // zero bytes and every other request gets two native-order shorts, -1500 then 1500;
            // flip makes the buffer readable from its start.
            return Optional.of(super.getDefaultParameter(p).orElse(p.limit() == 8 ? ByteBuffer.allocate(2)
                    : (ByteBuffer) ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) -1500).putShort((short) 1500).flip()));
        }
    }

    protected static ConfigServer configServer;
    protected Application app;
    protected MediaService service;

    @BeforeClass
    public static void startConfigServer() throws Exception {
        // The static field keeps one server for the whole JVM, so further test classes reuse it
        // instead of starting another.
        if (configServer == null) {
            configServer = ConfigServer.start(new String(Files.readAllBytes(Paths.get("stubs/conf3.json")), "UTF-8"));
            System.setProperty("config.url", configServer.url());
        }
    }

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears MediaQueryHelper's private static caches by reflection so lists cached by one
        // test are not served to the next.
        for (String name : new String[]{"albumCache", "artistCache", "historyCache", "trackCache", "folderCache"}) {
            Field field = MediaQueryHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        MediaQueryHelper.clearBitmapCache();
        // Static flags outlive a test, so they are put back to their start values here.
        MusicApp.sleepTimerActive = false;
        InterstitialAdLoader.adTimedOut = false;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any bindService for this explicit intent is answered with the binder of the instance in
        // service, so tests and the app share one service.
        Intent intent = new Intent("mp3.download.music.musicker.service.MediaService").setPackage(app.getPackageName());
        service = Robolectric.buildService(MediaService.class).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MediaService.class), binder);
    }

    /** Writes an audio file (a path under external storage, or absolute) and enters it in the media store, as the device's scanner would. */
    protected String addAudio(String path, String title, String artist, int albumId, int duration, long size) throws Exception {
        // A leading slash marks an absolute path; anything else is relative to external storage.
        File file = path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The 64 zero bytes only make the file exist; the size the app sees comes from the _size
        // column.
        out.write(new byte[64]);
        out.close();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", title);
        values.put("artist", artist);
        // Derived from the name so every song by the same artist gets the same id.
        values.put("artist_id", artist.hashCode());
        values.put("album", "Album " + albumId);
        values.put("album_id", albumId);
        values.put("duration", duration);
        values.put("_size", size);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Registers the duration with ShadowMediaPlayer so a player given this path can prepare
        // and reports that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return file.getPath();
    }

    protected MainContentActivity launch() {
        // setup takes the activity through create, start, post-create, resume and making it
        // visible.
        return Robolectric.buildActivity(MainContentActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds; each round lets 20 ms of looper time pass and sleeps 20 ms of
        // real time for worker threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
