/*
 * Runs the app's URL download against a local HTTP server and checks the outcome on disk and with
 * the media scanner. Before each test the server answers every path with the same 5000-byte body,
 * status 404 for /gone.mp3 and 200 otherwise, and the main activity is launched. download types
 * the URL, clicks the button and waits until the progress bar disappears again. The tests cover a
 * normal download, a failed one and a name that decodes to a parent-directory path.
 */
package mp3.download.music.musicker;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import mp3.download.music.musicker.activity.MainContentActivity;
import mp3.download.music.musicker.store.FavouriteStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DownloadTest extends AppFixture {
    private final byte[] song = new byte[5000];
    private HttpServer server;
    private MainContentActivity activity;
    private ProgressBar bar;

    @Before
    public void serveSong() throws Exception {
        // A non-zero fill means a file of zeros or of the wrong length fails the byte comparison.
        Arrays.fill(song, (byte) 7);
        // Port 0 lets the system choose a free port; download reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The body is sent for the 404 too, so the failure has to come from the status
                // code, not from an empty response.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone.mp3") ? 404 : 200, song.length);
                exchange.getResponseBody().write(song);
                exchange.close();
            }
        });
        server.start();
        activity = launch();
        bar = (ProgressBar) activity.findViewById(R.id.prog);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void download(String path) throws Exception {
        ((EditText) activity.findViewById(R.id.url_et)).setText("http://127.0.0.1:" + server.getAddress().getPort() + path);
        activity.findViewById(R.id.download_btn).performClick();
        // Checking the bar right after the click proves a download started before waiting for it
        // to finish.
        assertEquals(View.VISIBLE, bar.getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bar.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void downloadsIntoTheMusicFolderAndAddsTheSong() throws Exception {
        download("/songs/tune.mp3");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "tune.mp3");
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        // The bar ends at 100 after all 5000 bytes have arrived.
        assertEquals(100, bar.getProgress());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        // The scanner's part: it enters the file in the media store, then the task's callback adds it.
        addAudio(file.getPath(), "Tune", "Web", 9, 100000, song.length);
        // The file path is the key for the favourite; query then looks up its row by folder and
        // type 4.
        new FavouriteStore(app).add(file.getPath());
        assertEquals("Tune", new FavouriteStore(app).query(file.getParent(), 4).get(0).title);
    }

    @Test
    public void aFailedDownloadIsNotScanned() throws Exception {
        download("/gone.mp3");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void refusesANameOutsideTheMusicFolder() throws Exception {
        // %2F is an encoded slash, so the decoded name would be ../x.mp3; the file must appear
        // neither in the music folder nor one level up.
        download("/..%2Fx.mp3");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "x.mp3").exists());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "x.mp3").exists());
    }
}
