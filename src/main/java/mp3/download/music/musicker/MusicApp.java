/*
 * Sets up process-wide state when the app starts. onCreate starts the config fetch, creates the
 * shared MediaServiceClient, and resolves the storage directory. The five config fields stay null
 * until the fetch succeeds, and they remain null if it fails. The static playerService and
 * sleepTimerActive are shared with MainContentActivity, which stops and clears the service and
 * resets the timer flag in its onDestroy.
 */
package mp3.download.music.musicker;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import mp3.download.music.musicker.service.MediaServiceClient;

public class MusicApp extends Application {
    /**
     * Holds a relative suffix until initStoragePath prefixes it, so calling initStoragePath twice
     * would prefix it twice.
     */
    static String storageDir = "/superm";
    public static boolean sleepTimerActive;
    public static MediaServiceClient playerService;

    public String migrateFlag;
    public String packageName;
    public String blockFlag;
    public String rating;
    public String versionName;

    private void initStoragePath() {
        String path;
        // When external storage is not mounted, the prefix is empty and storageDir stays
        // "/superm".
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            path = Environment.getExternalStorageDirectory().getPath();
        } else {
            path = "";
        }

        storageDir = path + storageDir;
    }

    /**
     * Returns true only when FLAG_DEBUGGABLE is set in this app's ApplicationInfo flags.
     */
    public static boolean isDebuggable(Context context) {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The callback runs later on Volley's delivery thread, after onCreate has returned, so the
        // fields below fill in asynchronously.
        ConfigFetcher.fetchConfig(this, new ConfigListener() {
            @Override
            public void onConfigLoaded(String rating, String block, String versionName, String migrate, String packageName) {

                MusicApp.this.rating = rating;
                MusicApp.this.blockFlag = block;
                MusicApp.this.versionName = versionName;
                MusicApp.this.migrateFlag = migrate;
                MusicApp.this.packageName = packageName;
            }
        });

        // Created here, before any activity runs, so activities can rely on playerService being
        // non-null until MainContentActivity.onDestroy clears it.
        playerService = new MediaServiceClient(this);
        initStoragePath();
    }

    public interface ConfigListener {
        void onConfigLoaded(String rating, String block, String versionName, String migrate, String packageName);
    }
}
