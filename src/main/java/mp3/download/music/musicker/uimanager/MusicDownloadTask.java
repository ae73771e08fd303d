/*
 * Downloads one file from a URL into the public Music directory on a background thread, showing
 * percent progress in the hosting activity's ProgressBar. execute takes the URL and then the file
 * name. onPreExecute finds and shows the bar, doInBackground streams the bytes and publishes
 * progress, and onPostExecute hides the bar. When a name came back, onPostExecute also has the
 * media scanner index the file, and the scan callback adds its path to FavouriteStore.
 */
package mp3.download.music.musicker.uimanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import mp3.download.music.musicker.R;
import mp3.download.music.musicker.store.FavouriteStore;

@SuppressLint("NewApi")
public class MusicDownloadTask extends AsyncTask<String, Integer, String> {
    ProgressBar progressBar;
    Context context;
    String fileName;

    public MusicDownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        try {
            // Fewer than two arguments or a malformed URL throws here and ends in the catch below,
            // which returns null.
            URL url = new URL(sUrl[0]);
            fileName = sUrl[1];

            URLConnection conexion = url.openConnection();
            conexion.connect();

            // Length from the first connection, or -1 when the server sends none. The bytes
            // themselves come through a separate stream opened from the URL.
            int tamanoArchivo = conexion.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            File rootFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if (!rootFile.exists()) {
                rootFile.mkdirs();
            }

            File downloadedFile = new File(rootFile, fileName);
            // Rejects a name that resolves outside the Music folder, such as one containing "..",
            // before any file is created.
            if (!isInsideFolder(rootFile, downloadedFile)) {
                input.close();
                return null;
            }
            OutputStream output = new FileOutputStream(downloadedFile);

            byte data[] = new byte[1024];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (tamanoArchivo > 0) {
                    // total is a long, so total * 100 cannot overflow. For a 512000-byte file,
                    // 256000 bytes read gives 50.
                    publishProgress((int) (total * 100 / tamanoArchivo));
                }
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            // Only a finished download gives a result; onPostExecute scans nothing without one.
            return fileName;

        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolve ".." and links. With base /x/Music, the name a.mp3
     * gives /x/Music/a.mp3 and passes, while ../a.mp3 gives /x/a.mp3 and fails. Appending the
     * separator keeps a sibling such as /x/Music2 from matching and makes the base itself fail.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread after doInBackground returns, including when it returned early or
        // failed (result null).
        progressBar.setVisibility(View.GONE);
        if (result == null) {
            return;
        }

        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        File rootFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        MediaScannerConnection.scanFile(context,
                new String[]{rootFile.toString() + "/" + fileName}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                        FavouriteStore fs = new FavouriteStore(context);

                        fs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + "/" + fileName);

                    }
                });
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        progressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Toast.makeText(context, "Start Downloading...", Toast.LENGTH_SHORT).show();

        // Progress bar of the hosting activity that shows the download progress
        progressBar = (ProgressBar) ((Activity) context).findViewById(R.id.prog);
        // The cast needs context to be an Activity whose layout contains R.id.prog, or this
        // throws. Setting the bar up here, before doInBackground runs, readies it for
        // onProgressUpdate and onPostExecute.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }
}
