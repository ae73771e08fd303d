/*
 * Hosts the main page, which has a folder browser that can swap in a folder's song list, a URL
 * download field and the player bar. On creation it registers for back presses and service
 * connection, then binds the player service. While resumed, a periodic notifier drives the bar's
 * handler and a song handler that refreshes the play state and, when the song changes, the bar
 * info and the notification. Back first closes an open song list and only then sends the task to
 * the background.
 */
package mp3.download.music.musicker.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import mp3.download.music.musicker.MusicApp;
import mp3.download.music.musicker.R;
import mp3.download.music.musicker.activity.MainContentActivity;
import mp3.download.music.musicker.aidl.IMediaService;
import mp3.download.music.musicker.listener.ServiceListener;
import mp3.download.music.musicker.model.FolderItem;
import mp3.download.music.musicker.model.Song;
import mp3.download.music.musicker.uimanager.FolderBrowserPage;
import mp3.download.music.musicker.uimanager.MusicDownloadTask;
import mp3.download.music.musicker.uimanager.NavigationController;
import mp3.download.music.musicker.uimanager.PlayerBarView;
import mp3.download.music.musicker.utils.MediaQueryHelper;
import mp3.download.music.musicker.utils.PeriodicNotifier;

/**
 * The main page: the page area (folders, then a folder's songs), the download field and the
 * player bar, ticked once a second while shown.
 */
public class MainFragment extends Fragment implements NavigationController, ServiceListener,
        MainContentActivity.BackPressListener, View.OnClickListener {
    /**
     * These icons are indexed directly by the service's play mode, so their order must follow the
     * mode numbers 0 to 3.
     */
    private int[] playModeIcons = new int[]{R.drawable.icon_list_reapeat, R.drawable.icon_sequence,
            R.drawable.icon_shuffle, R.drawable.icon_single_repeat};

    private MainContentActivity activity;
    private View folderPage;
    private View songsPage;
    private PlayerBarView playerBar;
    private PeriodicNotifier notifier;
    private ImageView playModeView;
    private EditText urlField;
    private Bitmap defaultArt;
    /**
     * This holds the id of the song already shown. The -1 start lets the first real song through,
     * and a match stops the bar and notification from being rebuilt on every tick.
     */
    private int shownSongId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_page, container, false);
        activity = (MainContentActivity) getActivity();
        // The folder page is the fixed root of the page area, and song lists are later added
        // inside it rather than beside it.
        folderPage = new FolderBrowserPage(activity, this).createView();
        ((FrameLayout) view.findViewById(R.id.page_area)).addView(folderPage);
        playModeView = (ImageView) view.findViewById(R.id.playmode_iv);
        urlField = (EditText) view.findViewById(R.id.url_et);
        view.findViewById(R.id.download_btn).setOnClickListener(this);
        defaultArt = BitmapFactory.decodeResource(getResources(), R.drawable.img_album_background);

        playerBar = new PlayerBarView(activity, view);
        Handler songHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                updateSongView();
            }
        };
        // Ticks reach the player bar's handler and songHandler only between start in onResume and
        // stop in onPause.
        notifier = new PeriodicNotifier(playerBar.handler, songHandler);

        activity.addBackListener(this);
        // The listener is set before bind, so onServiceConnected cannot be missed.
        MusicApp.playerService.setListener(this);
        MusicApp.playerService.bind();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePlayModeView();
        notifier.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        notifier.stop();
    }

    public void updatePlayModeView() {
        playModeView.setImageResource(playModeIcons[MusicApp.playerService.getPlayMode()]);
    }

    // A new song shows its info on the bar and in the notification.
    private void updateSongView() {
        // The play state is refreshed on every tick, even when the song has not changed.
        playerBar.setPlaying(MusicApp.playerService.isPlaying());
        Song song = MusicApp.playerService.getCurrentSong();
        if (song == null || song.id == shownSongId) {
            return;
        }
        shownSongId = song.id;
        // Position and duration are sent only when the song changes, with the values at that tick.
        playerBar.updateSongInfo(MusicApp.playerService.getCurrentPosition(),
                MusicApp.playerService.getDuration(), song);
        MusicApp.playerService.showNotification(
                MediaQueryHelper.getAlbumArt(activity, song.albumId, defaultArt), song.title, song.artist);
    }

    @Override
    public void onServiceConnected(IMediaService service) {
        // The default playlist is loaded only into an empty queue, so a queue that already exists
        // survives a reconnect.
        if (MusicApp.playerService.getSongCount() == 0) {
            MusicApp.playerService.setPlaylist(MediaQueryHelper.getSongs(activity, 3));
        }
        updatePlayModeView();
    }

    @Override
    public Bitmap getBackgroundBitmap(String path) {
        // decodeFile gives null for a null path or a file that is not an image.
        return BitmapFactory.decodeFile(path);
    }

    @Override
    public void showPage(int id, Object obj) {
        // Only page id 6 opens a folder's songs, and any other id does nothing. In that case obj
        // must be a FolderItem.
        if (id != 6) {
            return;
        }
        List<Song> found = MediaQueryHelper.querySongs(activity, null, ((FolderItem) obj).path, 4);
        // A null result becomes an empty list, which shows an empty page instead of failing.
        final List<Song> songs = found != null ? found : new ArrayList<Song>();
        List<String> titles = new ArrayList<String>();
        for (Song song : songs) {
            titles.add(song.title);
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The queue is replaced with this folder's songs before playing. Titles were built
                // in the same order, so the tapped position indexes the same song.
                MusicApp.playerService.setPlaylist(songs);
                try {
                    MusicApp.playerService.mediaService.play(position);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // Shown under the folder page's back button, in place of the folder list.
        goBack();
        // goBack runs first so that only one song list is ever attached to the folder page.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.backBtn);
        // The folder list is hidden rather than removed, so goBack can bring it back without
        // rebuilding it.
        folderPage.findViewById(R.id.folder_listview).setVisibility(View.GONE);
        ((ViewGroup) folderPage).addView(list, params);
        songsPage = list;
    }

    @Override
    public void goBack() {
        // With no song list open this does nothing.
        if (songsPage != null) {
            ((ViewGroup) folderPage).removeView(songsPage);
            songsPage = null;
            folderPage.findViewById(R.id.folder_listview).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleBack() {
        if (songsPage != null) {
            goBack();
        } else {
            // Moving the task back keeps the activity and its bound service alive instead of
            // finishing it.
            activity.moveTaskToBack(true);
        }
    }

    @Override
    public void onClick(View v) {
        String url = urlField.getText().toString();
        // The URL's last path segment becomes the second task argument. A URL with no path gives
        // null there.
        new MusicDownloadTask(activity).execute(url, Uri.parse(url).getLastPathSegment());
    }
}
