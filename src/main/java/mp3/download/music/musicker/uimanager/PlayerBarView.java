package mp3.download.music.musicker.uimanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mp3.download.music.musicker.MusicApp;
import mp3.download.music.musicker.R;
import mp3.download.music.musicker.activity.MainContentActivity;
import mp3.download.music.musicker.activity.PlayQueueActivity;
import mp3.download.music.musicker.model.Song;
import mp3.download.music.musicker.service.MediaServiceClient;
import mp3.download.music.musicker.utils.MediaQueryHelper;
import mp3.download.music.musicker.view.AlwaysMarqueeTextView;

/**
 * Binds the player bar inside rootView to the shared playback service.
 */
public class PlayerBarView implements View.OnClickListener {

    private MediaServiceClient playbackService;
    /**
     * Artist's name
     */
    private AlwaysMarqueeTextView artistView;
    /**
     * Song's name
     */
    private AlwaysMarqueeTextView titleView;
    /**
     * Song's total duration
     */
    private TextView durationView;
    /**
     * Song's current position
     */
    private TextView positionView;
    /**
     * Play Button
     */
    private ImageButton playButton;

    private ImageButton pauseButton;
    /**
     * Next track button
     */
    private ImageButton nextButton;
    /**
     * Menu button
     */
    private ImageButton menuButton;
    /**
     * Play queue button
     */
    private ImageButton queueButton;
    /**
     * Progress bar
     */
    private ProgressBar seekBar;
    /**
     * Root view of the player bar
     */
    private View rootView;
    private Bitmap albumBitmap;
    private ImageView albumIcon;
    private Activity activity;
    public Handler handler;

    public PlayerBarView(Activity activity, View rootView) {
        this.rootView = rootView;
        this.activity = activity;
        // Read once here, so a later change to MusicApp.playerService is not seen by this bar.
        playbackService = MusicApp.playerService;

        initViews();
        // Any message triggers a refresh from the service; the message content is ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateProgress(playbackService.getCurrentPosition(), playbackService.getDuration());
            }
        };
    }

    private View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Get for the view elements in the xml via their id and make the
     * view listen on clicks of the buttons
     */
    private void initViews() {
        titleView = (AlwaysMarqueeTextView) findView(R.id.musicname_tv2);
        artistView = (AlwaysMarqueeTextView) findView(R.id.artist_tv2);
        positionView = (TextView) findView(R.id.position_tv2);
        durationView = (TextView) findView(R.id.duration_tv2);
        playButton = (ImageButton) findView(R.id.btn_play2);
        pauseButton = (ImageButton) findView(R.id.btn_pause2);
        nextButton = (ImageButton) findView(R.id.btn_playNext2);
        menuButton = (ImageButton) findView(R.id.btn_menu2);
        queueButton = (ImageButton) findView(R.id.btn_queue2);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        queueButton.setOnClickListener(this);
        seekBar = (ProgressBar) findView(R.id.playback_seekbar2);
        // Decoded once and passed to getAlbumArt as the fallback image for every song.
        albumBitmap = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.img_album_background);
        albumIcon = (ImageView) findView(R.id.headicon_iv);

    }

    /**
     * Update the position text and the progress bar status (as the song is playing)
     *
     * @param position
     * @param duration
     */
    public void updateProgress(int position, int duration) {
        // Inputs are in milliseconds: a position of 83500 shows "01:23", and against a 166000
        // duration the bar gets 50.
        int seconds = position / 1000;
        int totalDuration = duration / 1000;
        int currentMinutes = seconds / 60;
        int currentSeconds = seconds % 60;

        // Display the current position
        String time = String.format("%02d:%02d", currentMinutes, currentSeconds);
        positionView.setText(time);

        int progPerc = 0;

        // Update the progress bar
        if (totalDuration != 0) {
            progPerc = (int) (((float) seconds / totalDuration) * 100);
        }

        seekBar.setProgress(progPerc);

    }

    /**
     * Show the song's duration, title, artist and album art, then update the progress
     *
     * @param position
     * @param duration
     * @param song
     */
    public void updateSongInfo(int position, int duration, Song song) {

        // A duration of 245000 ms shows "04:05". song must not be null.
        int seconds = duration / 1000;
        int minutes = seconds / 60;
        int currentSeconds = seconds % 60;

        // Displaying the music duration
        String time = String.format("%02d:%02d", minutes, currentSeconds);
        durationView.setText(time);

        titleView.setText(song.title);
        artistView.setText(song.artist);
        Bitmap art = MediaQueryHelper.getAlbumArt(activity,
                song.albumId, albumBitmap);
        albumIcon.setBackgroundDrawable(new BitmapDrawable(activity
                .getResources(), art));
        // Called last so the position text and the bar match the newly shown song.
        updateProgress(position, duration);
    }

    /**
     * Shows the pause button when true, the play button otherwise
     */
    public void setPlaying(boolean isPlaying) {
        if (isPlaying) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the id of the clicked button. The menu case requires the activity to be a
        // MainContentActivity.
        switch (v.getId()) {
            case R.id.btn_menu2:
                ((MainContentActivity) activity).slidingMenu.showMenu(true);
                break;
            case R.id.btn_pause2:
                playbackService.pause();
                break;
            case R.id.btn_play2:
                playbackService.resume();
                break;
            case R.id.btn_playNext2:
                playbackService.next();
                break;
            case R.id.btn_queue2:
                activity.startActivity(new Intent(activity, PlayQueueActivity.class));
                break;
            default:
                break;
        }
    }

}
