/*
 * Tests the main screen's sliding side menu and the three screens it opens (scan, setting and
 * background) under Robolectric, checking what is shown, which activity is started and which
 * result code comes back. The helpers share the field main: launchMain fills it, openMenu sets the
 * player service's play mode before pressing the menu button, and started, touch and assertMode
 * then read from it. Every helper that acts ends with idle, so work posted to the main looper has
 * run before the next assertion. MusicApp.playerService is static, so a play mode set in one step
 * is what the menu and the result handling read later.
 */
package mp3.download.music.musicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;

import mp3.download.music.musicker.activity.*;
import mp3.download.music.musicker.store.FolderStore;
import mp3.download.music.musicker.utils.MediaQueryHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SideMenuTest extends AppFixture {
    /**
     * Null until launchMain runs, so openMenu or launchMain must come first in any test that uses
     * started, touch or assertMode.
     */
    MainContentActivity main;

    /**
     * Advances the paused main looper's clock by one second and runs every task due in that
     * window, including delayed posts, so menu slides and dialogs settle before assertions.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void launchMain() {
        main = launch();
        idle();
    }

    /**
     * The play mode is set before the click so that the menu reads it when it opens; the first
     * test sets 2 and expects the label "Shuffle".
     */
    void openMenu(int playMode) {
        launchMain();
        MusicApp.playerService.setPlayMode(playMode);
        click(main, R.id.btn_menu2);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    <T extends Activity> T start(Class<T> c) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before the test touches them.
        T a = Robolectric.buildActivity(c, new Intent(app, c)).setup().get();
        idle();
        return a;
    }

    /**
     * Takes the next recorded start from the shadow's queue, so each call consumes one intent and
     * calls must follow the clicks in order; if nothing was started this throws a
     * NullPointerException.
     */
    String started() {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Each call sends one event at y = 100 with down time and event time 0, so a DOWN, MOVE, UP
     * series across calls forms one gesture for the sliding menu.
     */
    void touch(int action, float x) {
        main.slidingMenu.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
        idle();
    }

    /**
     * Passes only when three things agree: the menu label, the label's left drawable and the mode
     * stored in the player service.
     */
    void assertMode(int mode, String name, int icon) {
        TextView t = main.findViewById(R.id.txt_play_mode);
        assertEquals(name, t.getText());
        assertEquals(icon, shadowOf(t.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(mode, MusicApp.playerService.getPlayMode());
    }

    /**
     * Requires the pager to start on item 1; a fake drag of +200 px moves the content right,
     * toward item 0.
     */
    static void swipeToPage0(ViewPager p) {
        assertEquals(1, p.getCurrentItem());
        p.beginFakeDrag();
        p.fakeDragBy(200);
        p.endFakeDrag();
        idle();
    }

    @Test
    public void menuButtonOpensMenuBehindContentShowingServicePlayMode() {
        openMenu(2);
        assertTrue(main.slidingMenu.isMenuShowing());
        // The sliding menu is a direct child of the content frame, with the menu frame as child 0
        // so that the content at child 1 is drawn over it.
        assertSame(main.findViewById(android.R.id.content), main.slidingMenu.getParent());
        View menu = main.findViewById(R.id.frame_menu);
        assertSame(menu, main.slidingMenu.getChildAt(0));
        assertTrue(menu.isShown());
        // With a 320 px wide menu, the content is shifted by 60 - 320 = -260 px, which leaves a 60
        // px strip of content visible at the left edge.
        assertEquals(60 - 320, main.slidingMenu.getChildAt(1).getTranslationX(), 0);
        assertMode(2, "Shuffle", R.drawable.icon_shuffle);
    }

    @Test
    public void backAndTapOnUncoveredContentCloseMenu() {
        openMenu(0);
        main.onBackPressed();
        idle();
        assertFalse(main.slidingMenu.isMenuShowing());
        assertFalse(main.findViewById(R.id.frame_menu).isShown());
        click(main, R.id.btn_menu2);
        // x = 30 lies inside the 60 px content strip left uncovered by the open menu (x from 0 to
        // 60), so a tap there must close the menu.
        touch(MotionEvent.ACTION_DOWN, 30);
        touch(MotionEvent.ACTION_UP, 30);
        assertFalse(main.slidingMenu.isMenuShowing());
    }

    @Test
    public void swipeFromRightEdgeOpensMenu() {
        launchMain();
        assertEquals(320, main.slidingMenu.getWidth());
        // A drag that starts mid-screen (x 160 of 320) and moves 60 px left must not open the
        // menu.
        touch(MotionEvent.ACTION_DOWN, 160);
        touch(MotionEvent.ACTION_MOVE, 100);
        touch(MotionEvent.ACTION_UP, 100);
        assertFalse(main.slidingMenu.isMenuShowing());
        // A drag that starts 10 px from the right edge opens the menu after moving only 20 px,
        // before any UP event arrives.
        touch(MotionEvent.ACTION_DOWN, 310);
        touch(MotionEvent.ACTION_MOVE, 290);
        assertTrue(main.slidingMenu.isMenuShowing());
    }

    @Test
    public void playModeItemCyclesModesWrappingToRepeatAll() {
        openMenu(0);
        // Each click moves the mode on by one, 0 → 1 → 2 → 3, and the fourth click wraps back to
        // 0.
        assertMode(0, "Repeat All", R.drawable.icon_list_reapeat);
        click(main, R.id.txt_play_mode);
        assertMode(1, "In order", R.drawable.icon_sequence);
        click(main, R.id.txt_play_mode);
        assertMode(2, "Shuffle", R.drawable.icon_shuffle);
        click(main, R.id.txt_play_mode);
        assertMode(3, "Repeat One", R.drawable.icon_single_repeat);
        click(main, R.id.txt_play_mode);
        assertMode(0, "Repeat All", R.drawable.icon_list_reapeat);
    }

    @Test
    public void menuItemsStartScreensAndScanResultRefreshesPlayModeIcon() {
        openMenu(0);
        click(main, R.id.txt_background);
        assertEquals(MenuBackgroundActivity.class.getName(), started());
        click(main, R.id.txt_setting);
        assertEquals(MenuSettingActivity.class.getName(), started());
        click(main, R.id.txt_media_count);
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MenuScanActivity.class.getName(), r.intent.getComponent().getClassName());
        // Only the low 16 bits of the recorded request code are compared, so any bits set above
        // them do not affect the check.
        assertEquals(1, r.requestCode & 0xffff);
        // The mode is changed after the scan screen starts but before its result arrives, so the
        // icon can only show single repeat if handling result code 1 reads the service again.
        MusicApp.playerService.setPlayMode(3);
        shadowOf(main).receiveResult(r.intent, 1, null);
        ImageView icon = main.findViewById(R.id.playmode_iv);
        assertEquals(R.drawable.icon_single_repeat, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sleepItemOpensDialogAndExitItemFinishes() {
        openMenu(0);
        click(main, R.id.txt_sleep);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.time_et));
        // performClick is called on the view itself rather than through a touch, so the exit item
        // still fires while the sleep dialog is showing.
        click(main, R.id.txt_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void scanFindsSongsAddedPastFilledCacheAndClosesWithResult() throws Exception {
        String a = addAudio("Music/a.mp3", "A", "X", 1, 90000, 2000000);
        // The songs, folders and albums are each queried once before b exists, so the counts of 2
        // that follow show the scan's additions are picked up after those earlier reads.
        assertEquals(1, MediaQueryHelper.getSongs(app, 3).size());
        assertEquals(1, MediaQueryHelper.getFolders(app).size());
        assertEquals(1, MediaQueryHelper.getAlbums(app).size());
        String b = addAudio("New/b.mp3", "B", "X", 2, 90000, 2000000);
        MenuScanActivity s = start(MenuScanActivity.class);
        s.findViewById(R.id.scanBtn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Polls until the scan screen finishes by itself, which it does after dismissing the
        // progress dialog and setting result 1.
        waitFor(s::isFinishing);
        assertFalse(d.isShowing());
        assertEquals(1, shadowOf(s).getResultCode());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(java.util.Arrays.asList(a, b)));
        // a and b lie in different directories, Music and New, so the folder count goes from 1 to
        // 2 along with the song count.
        assertEquals(2, MediaQueryHelper.getSongs(app, 3).size());
        assertEquals(2, MediaQueryHelper.getFolders(app).size());
        assertEquals(2, MediaQueryHelper.getAlbums(app).size());
    }

    @Test
    public void scanOutlivesItsScreenBeingRecreated() throws Exception {
        addAudio("Music/a.mp3", "A", "X", 1, 90000, 2000000);
        ActivityController<MenuScanActivity> c = Robolectric.buildActivity(MenuScanActivity.class, new Intent(app, MenuScanActivity.class)).setup();
        idle();
        c.get().findViewById(R.id.scanBtn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Polls for up to 500 × 20 ms = 10 s until FolderStore holds a row, so the scan is known
        // to be under way, then waits 100 ms more before recreating the screen in mid-scan.
        for (int i = 0; i < 500 && new FolderStore(app).getAll().isEmpty(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        // recreate destroys the activity and builds a new one; the old progress dialog must be
        // gone and the new instance must not finish.
        c.recreate();
        idle();
        assertFalse(d.isShowing());
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void scanBackButtonClosesWithResultWithoutScanning() {
        MenuScanActivity s = start(MenuScanActivity.class);
        click(s, R.id.backBtn);
        assertTrue(s.isFinishing());
        // The back button still returns result 1, and the scanner's saved paths stay empty because
        // no scan ran.
        assertEquals(1, shadowOf(s).getResultCode());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void settingSwipeToPageZeroClosesWithoutResult() {
        MenuSettingActivity s = start(MenuSettingActivity.class);
        swipeToPage0(s.viewPager);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
    }

    @Test
    public void equalizerPageSetsBandLevels() {
        MenuBackgroundActivity b = start(MenuBackgroundActivity.class);
        // The background screen opens on the middle page, item 1.
        assertEquals(1, b.pager.getCurrentItem());
        ViewGroup page = (ViewGroup) b.pager.getChildAt(0);
        assertEquals(5, page.getChildCount());
        ((SeekBar) page.getChildAt(2)).setProgress(2000);
        // Moving the seek bar at child index 2 to 2000 must set band 2 to level 500.
        assertEquals(500, Eq.last.getBandLevel((short) 2));
    }

    @Test
    public void backFromMiddlePageClosesEqualizerAndSettingsWithoutResult() {
        MenuBackgroundActivity b = start(MenuBackgroundActivity.class);
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        // The setting screen must close with RESULT_CANCELED as well when back is pressed on its
        // middle page.
        MenuSettingActivity s = start(MenuSettingActivity.class);
        s.onBackPressed();
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        b = start(MenuBackgroundActivity.class);
        // Swiping to page 0 closes the background screen too, just as it closes the setting
        // screen.
        swipeToPage0(b.pager);
        assertTrue(b.isFinishing());
    }
}
