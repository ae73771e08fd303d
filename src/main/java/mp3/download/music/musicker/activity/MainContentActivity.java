/*
 * Hosts the main screen: a MainFragment, a sliding side menu holding PlayerMenuFragment, and the
 * sleep timer. onCreate registers the storage-state and sleep-timer receivers, builds the UI, then
 * asks for storage permission. Once permission is granted, a background thread scans media if
 * FavouriteStore reports no cache. That thread then posts a delayed message to uiHandler, which
 * loads an interstitial. Back presses close the menu first, then go to the registered
 * BackPressListeners. The sleep timer is an AlarmManager broadcast that closeReceiver turns into
 * finish().
 */
package mp3.download.music.musicker.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mp3.download.music.musicker.MusicApp;
import mp3.download.music.musicker.R;
import mp3.download.music.musicker.store.FavouriteStore;
import mp3.download.music.musicker.fragment.MainFragment;
import mp3.download.music.musicker.fragment.PlayerMenuFragment;
import mp3.download.music.musicker.utils.AdCallback;
import mp3.download.music.musicker.utils.MediaQueryHelper;
import mp3.download.music.musicker.utils.Papa;
import mp3.download.music.musicker.view.SideMenu;

/**
 * Silences the lint warning for the anonymous Handler created in onCreate.
 */
@SuppressLint("HandlerLeak")
public class MainContentActivity extends FragmentActivity implements PlayQueueListener {

    // backListener is invoked when physical back key is pressed
    public static interface BackPressListener {
        /**
         * Called for every registered listener when Back is pressed while the side menu is closed.
         */
        public void handleBack();
    }

    public MainFragment mainFragment;
    /**
     * Display width in pixels, read in onCreate and used to size the sleep-timer dialog.
     */
    int screenWidth;

    /**
     * Shows the splash in onCreate and is later passed to InterstitialAdLoader from uiHandler.
     */
    AdCallback backgroundLoader;

    /**
     * Assigned in onCreate before requestStoragePermission, because the scan thread reads
     * isCached() from it.
     */
    private FavouriteStore storageChecker;
    public SideMenu slidingMenu;
    /**
     * Created on the main thread, so the scan thread's message is handled on the UI thread.
     */
    private Handler uiHandler;

    /**
     * Keeps listeners in the order they were added; addBackListener keeps out duplicates.
     */
    private List<BackPressListener> backListeners = new ArrayList<BackPressListener>();

    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only these four actions close the activity; MEDIA_MOUNTED is registered too but does
            // nothing here.
            if ((action.equals(Intent.ACTION_MEDIA_REMOVED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    || action.equals(Intent.ACTION_MEDIA_SHARED))) {

                MainContentActivity.this.finish();
                Toast.makeText(
                        MainContentActivity.this,
                        "Card accidentally pulled out, local data can not be initialized",
                        Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Uses equals() through contains(), so adding the same listener twice leaves a single entry.
     */
    public void addBackListener(BackPressListener listener) {
        if (backListeners.contains(listener)) {
            return;
        }
        backListeners.add(listener);
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public void removeBackListener(BackPressListener listener) {
        backListeners.remove(listener);
    }

    private void registerMediaReceivers() {
        new Papa(getPapa());

        final IntentFilter filter = new IntentFilter();
        // Priority 1000 is the highest value an application filter is meant to use.
        filter.setPriority(1000);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Storage broadcasts carry a file: data URI, and a filter with no data scheme would not
        // match them.
        filter.addDataScheme("file");

        // register for sdcard mount/unmount events
        this.registerReceiver(mediaReceiver, filter);
    }

    // closes the activity when the sleep timer fires
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Implemented in the native library loaded by the static block below.
     */
    public native String getPapa();

    static {
        // Runs once when the class loads, before any instance can call getPapa.
        System.loadLibrary("sasa");
    }

    /**
     * Before Android M, storage permission is granted at install, so the scan starts directly.
     * From M on, both request branches use request code 0, and the outcome is handled in
     * onRequestPermissionsResult.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                runStartupChecks();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            }
        } else {
            runStartupChecks();
        }

    }

    /**
     * Scans songs and folders on a worker thread only when FavouriteStore reports no cache. Either
     * way, it then schedules the interstitial load.
     */
    private void runStartupChecks() {
        Thread checking = new Thread(new Runnable() {
            @Override
            public void run() {

                if (!storageChecker.isCached()) {
                    MediaQueryHelper.getSongs(MainContentActivity.this, 3);
                    MediaQueryHelper.getFolders(MainContentActivity.this);
                }

                // The message carries no data; its arrival alone makes uiHandler load the
                // interstitial, 1500 ms after the scan or cache check.
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(), 1500);
            }
        });
        checking.start();
    }

    /**
     * Shown when permission is denied and no rationale is offered. It opens this app's details
     * page in system settings and finishes at once, so nothing in this activity receives request
     * code 101.
     */
    private void showPermissionSettingsDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainContentActivity.this, R.style.Theme_AppCompat_DayNight_Dialog);

        alertDialog.setTitle("Permission storage");

        alertDialog.setMessage("You denied permission storage, you need to grant permission in your settings");

        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("Go to permissions", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                Uri uri = Uri.fromParts("package", getPackageName(), null);

                intent.setData(uri);
                startActivityForResult(intent, 101);

                finish();

            }
        });

        alertDialog.show();

    }

    /**
     * The dialog cannot be dismissed by touching outside, and OK only closes it, so no scan runs
     * in this session.
     */
    private void showPermissionRequiredDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainContentActivity.this, R.style.Theme_AppCompat_DayNight_Dialog);

        alertDialog.setTitle("Permission storage");

        alertDialog.setMessage("You have to allow permissions, please restart and hit allow");

        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


            }
        });

        alertDialog.show();

    }

    /**
     * Ignores requestCode and grantResults and re-reads the current state. If a rationale is due,
     * the user denied without choosing never-ask-again. If there is no rationale and permission is
     * still missing, the request is blocked and Settings is the only route. Otherwise permission
     * is granted and the scan starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRequiredDialog();
        } else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showPermissionSettingsDialog();
            } else {
                runStartupChecks();
            }
        }
    }

    /**
     * Acts as a toggle: with a timer running, it only cancels that timer and returns without
     * showing the dialog.
     */
    public void showSleepTimerDialog() {
        if (MusicApp.sleepTimerActive) {
            cancelSleepTimer();
            Toast.makeText(getApplicationContext(), "your previous timer has been cancelled, click again to set new one", Toast.LENGTH_SHORT).show();
            return;
        }

        final View itemView = View.inflate(this, R.layout.sleep_time, null);

        final Dialog dialog = new Dialog(this, R.style.lrc_dialog);
        dialog.setContentView(itemView);
        dialog.setCanceledOnTouchOutside(false);
        final Window window = dialog.getWindow();
        final WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // The dialog takes 70% of the screen width; for example, 1080 px gives (int) 756.0 = 756
        // px.
        attributes.width = (int) (screenWidth * 0.7);
        window.setAttributes(attributes);
        dialog.show();


        final Button cancelButton = (Button) itemView.findViewById(R.id.cancle_btn);
        final Button okButton = (Button) itemView.findViewById(R.id.ok_btn);
        final EditText timeField = (EditText) itemView.findViewById(R.id.time_et);

        View.OnClickListener dialogClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel falls through to dismiss(); OK dismisses only after valid input.
                switch (view.getId()) {
                    case R.id.cancle_btn:
                        break;
                    case R.id.ok_btn:
                        String timeToSleep = timeField.getText().toString();
                        // Rejects empty input and "0"; returning here skips dismiss() so the user
                        // can retry.
                        if (TextUtils.isEmpty(timeToSleep) || Integer.parseInt(timeToSleep) == 0) {
                            Toast.makeText(getApplicationContext(), "Invalid input!", Toast.LENGTH_SHORT).show();
                            // keep the dialog open for another try
                            return;
                        } else {
                            startSleepTimer(timeToSleep);
                        }
                        break;
                }
                dialog.dismiss();
            }
        };

        cancelButton.setOnClickListener(dialogClick);
        okButton.setOnClickListener(dialogClick);
    }

    /**
     * Schedules the "alarm_clock_broadcast" intent that closeReceiver, registered in onCreate,
     * turns into finish().
     */
    private void startSleepTimer(String timeInMinutes) {

        int minutesToSleep = Integer.parseInt(timeInMinutes);

        Intent i = new Intent("alarm_clock_broadcast");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, 0);

        // The int minutes are multiplied by 60 before the long multiply; for example, 15 gives 15
        // * 60 * 1000 = 900000 ms.
        long timeInMillis = minutesToSleep * 60 * 1000L;
        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so the broadcast may be delivered
        // after the device next wakes.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + timeInMillis, pendingIntent);

        MusicApp.sleepTimerActive = true;
        Toast.makeText(getApplicationContext(), "App will be closed in " + timeInMinutes + " minutes", Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds an intent with the same action and request code 0, so getBroadcast returns a
     * PendingIntent that AlarmManager.cancel matches to the one set in startSleepTimer.
     */
    private void cancelSleepTimer() {

        Intent i = new Intent("alarm_clock_broadcast");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, 0);

        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        MusicApp.sleepTimerActive = false;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Stored for the sleep dialog's width.
        screenWidth = dm.widthPixels;

        // register sdcard state receivers
        registerMediaReceivers();

        // Listens for the sleep-timer broadcast; unregistered in onDestroy.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("alarm_clock_broadcast");
        registerReceiver(closeReceiver, filter);

        setContentView(R.layout.frame_main);

        // Created before the Handler below, which passes it to the interstitial loader.
        backgroundLoader = new AdCallback(this);
        backgroundLoader.showSplash(R.drawable.image_splash_background, 1);

        // add the core fragment
        mainFragment = new MainFragment();
        FragmentTransaction trx = this.getSupportFragmentManager().beginTransaction();
        trx.add(R.id.frame_main, mainFragment);
        trx.commit();

        // setup the sliding menu
        this.slidingMenu = new SideMenu(this);
        this.slidingMenu.setTouchModeAbove(0);
        this.slidingMenu.setMode(1);
        this.slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        this.slidingMenu.setShadowDrawable(R.drawable.music_shadow);
        this.slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        this.slidingMenu.setFadeDegree(0.35f);
        this.slidingMenu.attachToActivity(MainContentActivity.this, 1);
        this.slidingMenu.setMenu(R.layout.frame_menu);
        // add the sliding menu
        trx = this.getSupportFragmentManager().beginTransaction();
        trx.add(R.id.frame_menu, new PlayerMenuFragment());
        trx.commit();

        this.storageChecker = new FavouriteStore(this);

        // Handles only the message from the scan thread; every message triggers an interstitial
        // load.
        uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                InterstitialAdLoader.loadInterstitial(getApplicationContext(), backgroundLoader);
            }
        };

        // After uiHandler is assigned, as the scan thread that this may start sends to it.
        requestStoragePermission();

    }


    /**
     * With the menu open, Back only shows the content. With the menu closed and no listeners, the
     * task moves to the background. Otherwise every listener's handleBack runs in the order added.
     */
    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing()) {
            this.slidingMenu.showContent();
        }
        else {
            if (backListeners.size() == 0) {
                this.moveTaskToBack(true);
            }
            for (BackPressListener listener : backListeners) {
                listener.handleBack();
            }
        }
    }

    /**
     * Unregisters both receivers registered in onCreate, stops and clears the shared player
     * service, and cancels any pending sleep alarm, which also resets sleepTimerActive. It then
     * ends the whole process with System.exit(0).
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister media state change listeners (e.g sdcard mount, unmount)
        this.unregisterReceiver(this.mediaReceiver);
        this.unregisterReceiver(closeReceiver);
        // request playerService to end
        MusicApp.playerService.stop();
        // clear playerService
        MusicApp.playerService = null;
        // Releases the cached bitmaps held by MediaQueryHelper.
        MediaQueryHelper.clearBitmapCache();

        cancelSleepTimer();
        System.exit(0);
    }

}
