/*
 * Shows the media service's playlist as a numbered list in a small window pinned to the bottom
 * right. The user can pick a song or cycle the play mode. onCreate finds the views and binds the
 * service. On connect, the activity reads the mode, playlist and current song id, derives the
 * playing index and fills the list. Tapping a row plays that index and closes the window, and
 * onStop unbinds.
 */
package mp3.download.music.musicker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mp3.download.music.musicker.R;
import mp3.download.music.musicker.aidl.IMediaService;
import mp3.download.music.musicker.model.Song;
import mp3.download.music.musicker.utils.MediaQueryHelper;

public class PlayQueueActivity extends Activity implements AdapterView.OnItemClickListener, PlayQueueListener{
	
	private ListView queueList;
	private TextView titleView;
	/**
	 * bound is set on connect and cleared on disconnect, while unbound marks that onStop has
	 * unbound. onStop unbinds only while bound is set and unbound is not.
	 */
	boolean bound;
	boolean unbound;
	private ImageView playModeView;
	private LinearLayout playModeLayout;

	
	/**
	 * Indexed by play mode, so the service's getPlayMode must return 0 to 3. togglePlayMode cycles
	 * through the same range.
	 */
	private int[] playModeIcons = new int[]{R.drawable.icon_list_reapeat, R.drawable.icon_sequence, 
			R.drawable.icon_shuffle, R.drawable.icon_single_repeat};
	private int playMode;
	/**
	 * Advances cyclically, so 2 becomes 3 and 3 wraps to 0. Only the local value and the icon
	 * change here; the click handler then sends the mode to the service.
	 */
	private void togglePlayMode () {
		playMode++;
		if (playMode > 3){
			playMode = 0;
		}
		playModeView.setBackgroundResource(playModeIcons[playMode]);
	}
	
	private List<Song> queue = new ArrayList<Song>();
	private int playingSongId;
	public int currentIndex;

	private ServiceConnection serviceConnection;

	private IMediaService mediaService;

	private void bindMediaService() {
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound = true;
				
				mediaService = IMediaService.Stub.asInterface(binder);
				if (mediaService != null) {
					try {
						playMode = mediaService.getPlayMode();
						playModeView.setBackgroundResource(playModeIcons[playMode]);
						
						// The service writes the playlist into the list passed in, so the local
						// queue must already exist.
						mediaService.getPlaylist(queue);
						playingSongId = mediaService.getCurrentSongId();
						
						// This index drives both the highlighted row and the scroll position.
						currentIndex = MediaQueryHelper.indexOfSongId(queue, playingSongId);
											
						updateQueueView();
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				unbound = false;
				bound = false;
			}
		};
	    Intent intent = new Intent("mp3.download.music.musicker.service.MediaService");
	    intent.setPackage(getPackageName());
	    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	private void updateQueueView(){
		if (queue.size() == 0){
			titleView.setText("Play Queue(0)");
		}else{
			titleView.setText("Play Queue("+queue.size()+")");
		}
		List<String> rowItems = new ArrayList<String>();
		int i =0;
		// Rows are numbered from 1, so the third song reads "3.Title", while list positions and
		// play indexes start at 0.
		for (Song song : queue) {
			i++;
			rowItems.add(i+"."+song.title);
		}
		
		PlayQueueAdapter adapter = new PlayQueueAdapter(PlayQueueActivity.this, 
				android.R.layout.simple_list_item_1, rowItems);
		queueList.setAdapter(adapter);
		queueList.setSelection(currentIndex);
	}


	// Highlights the row of the song currently playing.
	private class PlayQueueAdapter extends ArrayAdapter<String>{
		public PlayQueueAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter builds the row from simple_list_item_1. The colour is set in both
			// branches because recycled rows keep whatever colour they had before.
			TextView v = (TextView)super.getView(position, convertView, parent);
			
			if (position == currentIndex){
				v.setTextColor(getResources().getColor(R.color.holo_orange_dark));
			}else{
				v.setTextColor(getResources().getColor(R.color.black));
			}
			return v;
		}
	}

	private void initViews(){
		queueList =(ListView)findViewById(R.id.listview_play_queue);
		titleView = (TextView)findViewById(R.id.title_tv);
		queueList.setOnItemClickListener(this);
		playModeView = (ImageView)findViewById(R.id.playmode_iv);
		playModeLayout = (LinearLayout)findViewById(R.id.playmode_layout);
		playModeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					togglePlayMode ();
					mediaService.setPlayMode(playMode);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}
	@SuppressLint("RtlHardcoded")
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();

	    // With BOTTOM and RIGHT gravity, x and y are offsets from the right and bottom edges. The
	    // window's layout params are read from the decor view, which is attached to its window
	    // when this callback runs.
	    View decorView = getWindow().getDecorView();
	    WindowManager.LayoutParams params = (WindowManager.LayoutParams)
	            decorView.getLayoutParams();
	    params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	    params.x = getResources().getDimensionPixelSize(R.dimen.playqueue_dialog_marginright);
	    params.y = getResources().getDimensionPixelSize(R.dimen.playqueue_dialog_marginbottom);
	    params.width = getResources().getDimensionPixelSize(R.dimen.playqueue_dialog_width);
	    params.height = getResources().getDimensionPixelSize(R.dimen.playqueue_dialog_height);
	    getWindowManager().updateViewLayout(decorView, params);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playqueue);
		initViews();
		bindMediaService();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
		try {
			// The list position matches the service's playlist index, because the rows were built
			// from that playlist in order.
			mediaService.play(idx);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Closes the window right after the play request, even when the remote call failed.
		finish();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (bound && !unbound){
			unbindService(serviceConnection);
			unbound = true;
		}
		queue = null;
	}
}
