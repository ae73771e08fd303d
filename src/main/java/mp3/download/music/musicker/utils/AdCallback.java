/*
 * Covers the activity's window with a full-screen image that swallows touches, and on the first
 * onFinished call posts one main-looper task for the time fixed by showSplash. That task removes
 * the image and then shows at most one launch prompt, chosen from two flags on the application.
 */
package mp3.download.music.musicker.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mp3.download.music.musicker.MusicApp;
import mp3.download.music.musicker.activity.AppRater;
import mp3.download.music.musicker.activity.UpdateDialogHelper;

/**
 * Covers the window with a splash until onFinished, then runs the launch prompts once.
 */
public class AdCallback {
    private Activity activity;
    private View splash;
    private long hideAt;
    private boolean finished;

    public AdCallback(Activity activity) {
        this.activity = activity;
    }

    public void showSplash(int drawableId, int seconds) {
        splash = new ImageView(activity);
        splash.setBackgroundResource(drawableId);
        // Swallows touches so nothing under the splash can be used.
        splash.setClickable(true);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(splash,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Uses the uptime clock that Handler.postAtTime expects: 3 seconds shown at uptime 10000
        // ms gives 13000, and a time already past runs the task at once.
        hideAt = SystemClock.uptimeMillis() + seconds * 1000L;
    }

    public void onFinished() {
        // Later calls return here, so the removal and the prompt happen at most once per instance.
        if (finished) {
            return;
        }
        finished = true;
        // If showSplash never ran, hideAt is 0 and splash is null, so the task only runs the
        // prompt logic, straight away.
        new Handler(activity.getMainLooper()).postAtTime(new Runnable() {
            @Override
            public void run() {
                if (splash != null) {
                    ((ViewGroup) splash.getParent()).removeView(splash);
                }
                MusicApp app = (MusicApp) activity.getApplication();
                // The migration flag is checked before the rating flag; comparing against the
                // literal "true" makes a null flag count as off.
                if ("true".equals(app.migrateFlag)) {
                    UpdateDialogHelper.recordLaunchAndPrompt(activity, app.packageName);
                } else if ("true".equals(app.rating)) {
                    AppRater.recordLaunch(activity);
                }
            }
        }, hideAt);
    }
}
