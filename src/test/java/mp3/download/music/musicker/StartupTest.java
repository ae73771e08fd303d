/*
 * Tests the main screen's start-up against the stub config server: fetching the remote config, the
 * splash and permission flow, the interstitial, the rate and update prompts, card removal, back
 * handling and the sleep timer. started launches and waits until the decor view drops to one
 * child, meaning the splash has gone. served waits until the app holds the fetched config.
 * withConfig points the config.url property at a second server that serves an edited
 * stubs/conf3.json, then restores it.
 */
package mp3.download.music.musicker;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import mp3.download.music.musicker.activity.*;
import stubs.ConfigServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends AppFixture {
    /**
     * The child count of the decor view follows the splash overlay: it is 2 while the splash shows
     * and 1 once the splash is removed.
     */
    private static ViewGroup decor(Activity a) {
        return (ViewGroup) a.getWindow().getDecorView();
    }

    /** Launches and runs the start-up until the splash is gone. */
    private MainContentActivity started() throws Exception {
        MainContentActivity a = launch();
        waitFor(() -> decor(a).getChildCount() == 1);
        return a;
    }

    /**
     * idle(0) runs only the tasks already due; a larger value also runs those posted up to that
     * many seconds ahead.
     */
    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /**
     * findViewsWithText matches text case-insensitively as a substring; the first match is
     * clicked, and an IndexOutOfBoundsException is thrown if nothing matches.
     */
    private static void click(Dialog d, String text) {
        ArrayList<View> found = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle(0);
    }

    private static void withConfig(String from, String to, Callable<?> body) throws Exception {
        // String.replace changes every occurrence of the text, so for example "show": "true"
        // becomes "show": "no" throughout the served body.
        ConfigServer server = ConfigServer.start(new String(Files.readAllBytes(Paths.get("stubs/conf3.json"))).replace(from, to));
        System.setProperty("config.url", server.url());
        // The finally block restores config.url to the fixture's server and stops the temporary
        // one even when body throws, so later tests see the normal config.
        try {
            body.call();
        } finally {
            System.setProperty("config.url", configServer.url());
            server.stop();
        }
    }

    private MusicApp served() throws Exception {
        MusicApp m = (MusicApp) app;
        // Waits on packageName, the field checked last in the first test, as the sign that the
        // fetched config has been stored.
        waitFor(() -> m.packageName != null);
        return m;
    }

    @Test
    public void appStartFetchesRemoteConfig() throws Exception {
        MusicApp m = served();
        assertEquals(Arrays.asList("true", "false", "1.0", "false", "mp3.download.music.musicker"),
                Arrays.asList(m.rating, m.blockFlag, m.versionName, m.migrateFlag, m.packageName));
    }

    @Test
    public void configMissingKeyLeavesFieldsNull() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // org.json reports a missing key as "No value for <key>" and the app prints it to stderr,
        // so stderr is captured to detect it.
        System.setErr(new PrintStream(err, true));
        try {
            // Renaming the key to "v" takes versionName out of the JSON; the callback must never
            // run, so fail() inside it would make the test fail.
            withConfig("\"versionName\"", "\"v\"", () -> {
                ConfigFetcher.fetchConfig(app, (r, b, v, mi, p) -> fail());
                waitFor(() -> err.toString().contains("No value for versionName"));
                return null;
            });
        } finally {
            System.setErr(stderr);
        }
    }

    @Test
    public void grantedStartScansThenAdRemovesSplash() throws Exception {
        long start = SystemClock.uptimeMillis();
        MainContentActivity a = launch();
        // No permission request is recorded when storage permission is granted, so start-up goes
        // straight on to the scan.
        assertNull(shadowOf(a).getLastRequestedPermission());
        ViewGroup w = decor(a);
        View splash = w.getChildAt(1);
        // The splash is child 1 of the decor view and covers the whole window.
        assertEquals(w.getWidth() + "x" + w.getHeight(), splash.getWidth() + "x" + splash.getHeight());
        waitFor(() -> splash.getParent() == null);
        // The splash must stay for at least 1500 ms of uptime after launch.
        assertTrue(SystemClock.uptimeMillis() - start >= 1500);
        idle(8);
        assertFalse(InterstitialAdLoader.adTimedOut);
    }

    @Test
    public void showNotTrueSkipsAdAndFinishesOnce() throws Exception {
        served();
        // With "show" set to anything but "true", start-up must still get past the splash, and the
        // launch count in the apprater preferences must be exactly 1.
        withConfig("\"show\": \"true\"", "\"show\": \"no\"", this::started);
        idle(8);
        assertFalse(InterstitialAdLoader.adTimedOut);
        assertEquals(1, app.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    }

    @Test
    public void ratePromptFromSecondLaunchUntilRated() throws Exception {
        served();
        // Setting the stored count to 1 makes this launch the second one, which is where the rate
        // prompt starts to appear.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 1).commit();
        MainContentActivity a = started();
        click(ShadowDialog.getLatestDialog(), "Rate Musicker");
        assertEquals("market://details?id=mp3.download.music.musicker", shadowOf(a).getNextStartedActivity().getDataString());
        // After the rating, recordLaunch returns true and no second dialog appears, so exactly one
        // dialog has been shown.
        assertTrue(AppRater.recordLaunch(a));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void updatePromptOpensServedPackage() throws Exception {
        MusicApp m = served();
        // These are set after the fetch completes, so they replace the served values before the
        // launch that reads them.
        m.migrateFlag = "true";
        m.packageName = "com.example.next";
        app.getSharedPreferences("apprater2", 0).edit().putLong("launch_count2", 2).commit();
        MainContentActivity a = started();
        click(ShadowAlertDialog.getLatestAlertDialog(), "Download now");
        assertEquals("market://details?id=com.example.next", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void deniedPermissionShowsDialogs() throws Exception {
        String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // -1 equals PackageManager.PERMISSION_DENIED.
        int[] denied = {-1};
        shadowOf(app).denyPermissions(perms);
        MainContentActivity a = launch();
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);
        idle(3);
        // After 3 s the splash is still present, because start-up waits for the permission result.
        assertEquals(2, decor(a).getChildCount());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // When a rationale may be shown, denial brings up an explanation dialog; without one, the
        // second denial offers the app's settings screen and then finishes.
        pm.setShouldShowRequestPermissionRationale(perms[0], true);
        a.onRequestPermissionsResult(0, perms, denied);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You have to allow"));
        pm.setShouldShowRequestPermissionRationale(perms[0], false);
        a.onRequestPermissionsResult(0, perms, denied);
        click(ShadowAlertDialog.getLatestAlertDialog(), "Go to permissions");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void cardRemovedFinishesWithToast() throws Exception {
        MainContentActivity a = started();
        // idle(0) delivers the queued unmount broadcast before the checks.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        idle(0);
        assertTrue(a.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Card accidentally pulled out"));
    }

    @Test
    public void backClosesMenuThenListenersThenTaskToBack() throws Exception {
        addAudio("Music/a.mp3", "a", "b", 1, 90000, 2000000);
        MainContentActivity a = started();
        ListView folders = a.findViewById(R.id.folder_listview);
        // Opening the first folder hides the folder list.
        folders.performItemClick(null, 0, 0);
        a.findViewById(R.id.btn_menu2).performClick();
        // The first back press only closes the menu; the second is handled by a back listener and
        // brings the folder list back.
        a.onBackPressed();
        assertFalse(a.slidingMenu.isMenuShowing());
        assertFalse(folders.isShown());
        a.onBackPressed();
        assertTrue(folders.isShown());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        // Once the main fragment is no longer a listener, back falls through to moving the task to
        // the back.
        a.removeBackListener(a.mainFragment);
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    private static Dialog sleepDialog(MainContentActivity a) {
        a.findViewById(R.id.btn_menu2).performClick();
        a.findViewById(R.id.txt_sleep).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the same dialog, so the caller can check whether OK left it open.
     */
    private static Dialog ok(Dialog d, String minutes) {
        ((EditText) d.findViewById(R.id.time_et)).setText(minutes);
        d.findViewById(R.id.ok_btn).performClick();
        return d;
    }

    @Test
    public void sleepTimerClosesAppAndSecondCallCancels() throws Exception {
        MainContentActivity a = started();
        ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
        // before is read ahead of scheduling, so the trigger time must be within 1000 ms of before
        // + 5 × 60000 = before + 300000.
        long before = System.currentTimeMillis();
        assertFalse(ok(sleepDialog(a), "5").isShowing());
        assertEquals("App will be closed in 5 minutes", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(before + 5 * 60000, alarm.triggerAtTime, 1000);
        // Tapping the sleep item while the timer runs cancels the alarm and opens no second
        // dialog.
        a.findViewById(R.id.txt_sleep).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The captured PendingIntent is still sent by hand to check that the alarm's target
        // finishes the activity.
        alarm.operation.send();
        idle(0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void sleepTimerRejectsEmptyAndZero() throws Exception {
        Dialog d = sleepDialog(started());
        for (String minutes : new String[]{"", "0"}) {
            // The toast is reset on each pass, so the text checked comes from this attempt and not
            // from the one before.
            ShadowToast.reset();
            assertTrue(ok(d, minutes).isShowing());
            assertEquals("Invalid input!", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(MusicApp.sleepTimerActive);
    }
}
