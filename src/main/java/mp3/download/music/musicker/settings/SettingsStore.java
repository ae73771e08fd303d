/*
 * Reads and writes app settings in one private SharedPreferences file: a background image path,
 * plus flags for size and duration filters and for shake to change song.
 */
package mp3.download.music.musicker.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import mp3.download.music.musicker.activity.PlayQueueListener;

@SuppressLint({"WorldWriteableFiles", "CommitPrefEdits"})
public class SettingsStore implements PlayQueueListener {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public SettingsStore(Context context) {
        preferences = context.getSharedPreferences("mp3.download.music.musicker_preference",
                Context.MODE_PRIVATE);
        // One editor is created up front and reused by every setter; commit writes synchronously,
        // so setBackgroundPath blocks until the value is saved.
        editor = preferences.edit();
    }

    public void setBackgroundPath(String path) {
        editor.putString("bg_path", path);
        editor.commit();
    }

    public boolean isSizeFilterEnabled() {
        // Each getter returns false, or null for the path, when its key was never stored.
        return preferences.getBoolean("filter_size", false);
    }

    public boolean isDurationFilterEnabled() {
        return preferences.getBoolean("filter_time", false);
    }

    public String getBackgroundPath() {
        return preferences.getString("bg_path", null);
    }

    public boolean isShakeChangeSong() {
        return preferences.getBoolean("shake_change_song", false);
    }

}
