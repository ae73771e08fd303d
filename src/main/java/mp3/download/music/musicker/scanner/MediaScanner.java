package mp3.download.music.musicker.scanner;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hands every .mp3 and .wma file on external storage to the system media scanner.
 */
public class MediaScanner {
    public MediaScanner(Context context) {
    }

    /**
     * Returns once the paths are handed to the scanner; the scan itself continues in the
     * background.
     */
    public void scan(Context context) {
        List<String> paths = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), paths);
        if (!paths.isEmpty()) {
            MediaScannerConnection.scanFile(context,
                    paths.toArray(new String[paths.size()]), null, null);
        }
    }

    private void collect(File dir, List<String> paths) {
        // listFiles gives null for unreadable directories.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, paths);
            } else {
                String name = file.getName().toLowerCase(Locale.US);
                if (name.endsWith(".mp3") || name.endsWith(".wma")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
    }
}
