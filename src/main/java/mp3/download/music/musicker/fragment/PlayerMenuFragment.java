/*
 * Builds the side-menu panel, whose six text entries all go through one click handler that opens
 * the scan, background or settings screen, shows the sleep timer dialog, finishes the activity, or
 * moves to the next play mode. The play mode is kept as an index from 0 to 3 into two matching
 * arrays of labels and icons. Each click on the mode entry writes the index to the playback
 * service. The index is read back from the service whenever the menu opens. The service is taken
 * in onCreateView and the host activity in onActivityCreated, and clicks depend on both.
 */
package mp3.download.music.musicker.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mp3.download.music.musicker.MusicApp;
import mp3.download.music.musicker.R;
import mp3.download.music.musicker.activity.MainContentActivity;
import mp3.download.music.musicker.activity.MenuBackgroundActivity;
import mp3.download.music.musicker.activity.MenuScanActivity;
import mp3.download.music.musicker.activity.MenuSettingActivity;
import mp3.download.music.musicker.activity.PlayQueueListener;
import mp3.download.music.musicker.service.MediaServiceClient;
import mp3.download.music.musicker.view.SideMenu;

public class PlayerMenuFragment extends Fragment implements View.OnClickListener,
    PlayQueueListener, SideMenu.SleepListener {
	/**
	 * Labels indexed by playModeIndex; their order must match playModeIcons and the numbers passed
	 * to setPlayMode and returned by getPlayMode.
	 */
	private static final String[] playModeNames = new String[] {
			"Repeat All", "In order", "Shuffle", "Repeat One" };

	/**
	 * Starts at 0 until onOpened reads the real mode from the service.
	 */
	private int playModeIndex;
	private int[] playModeIcons = new int[] {
			R.drawable.icon_list_reapeat, R.drawable.icon_sequence,
			R.drawable.icon_shuffle, R.drawable.icon_single_repeat };

	private TextView mediaCountText;
	private TextView playModeText;
	private TextView backgroundText;
	private TextView sleepText;
	private TextView exitText;
	private TextView settingText;

	private MediaServiceClient playbackService;

	private MainContentActivity activity;

	/**
	 * Each entry reports clicks to onClick, which tells them apart by view id.
	 */
	private void bindViews(View view) {
		mediaCountText = (TextView) view.findViewById(R.id.txt_media_count);
		playModeText = (TextView) view.findViewById(R.id.txt_play_mode);
		backgroundText = (TextView) view.findViewById(R.id.txt_background);
		sleepText = (TextView) view.findViewById(R.id.txt_sleep);
		exitText = (TextView) view.findViewById(R.id.txt_exit);
		settingText = (TextView) view.findViewById(R.id.txt_setting);

		mediaCountText.setOnClickListener(this);
		playModeText.setOnClickListener(this);
		backgroundText.setOnClickListener(this);
		sleepText.setOnClickListener(this);
		exitText.setOnClickListener(this);
		settingText.setOnClickListener(this);
	}

	// Cycles through the four play modes and applies the new one.
	private void nextPlayMode() {
		playModeIndex += 1;
		// Wraps around, for example from 3 (Repeat One) to 4, which resets to 0 (Repeat All).
		if (playModeIndex > 3)
			playModeIndex = 0;

		// The service is set before the view is updated, so the label shows the mode just applied.
		playbackService.setPlayMode(playModeIndex);
		updatePlayModeView();
	}

	private void updatePlayModeView() {
		playModeText.setText(playModeNames[playModeIndex]);
		Drawable icon = getResources().getDrawable(
				playModeIcons[playModeIndex]);
		// setCompoundDrawables draws only a drawable that has bounds, so they are set here to its
		// minimum size.
		icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
		playModeText.setCompoundDrawables(icon, null, null, null);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frame_menu1,
				container, false);
		bindViews(view);
		// Shared app-wide object; nextPlayMode and onOpened call it without a null check.
		playbackService = MusicApp.playerService;

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode,
				data);

		// Code 1 is the scan screen started from the media count entry; when it returns, the main
		// fragment's play mode view is refreshed through the activity.
		if (requestCode == 1)
			((MainContentActivity) getActivity())
					.mainFragment.updatePlayModeView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (MainContentActivity) getActivity();
		// Makes the sliding menu call onOpened on this fragment; the host must be a
		// MainContentActivity.
		activity.slidingMenu.setOnOpenedListener(this);
	}

	// Refreshes the shown play mode whenever the side menu is opened.
	@Override
	public void onOpened() {
		// Reading from the service picks up mode changes made outside this menu.
		playModeIndex = playbackService.getPlayMode();
		updatePlayModeView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txt_media_count:
				Intent scanIntent = new Intent(getActivity(),
						MenuScanActivity.class);
				// Request code 1 is what onActivityResult checks for.
				startActivityForResult(scanIntent, 1);
				break;
			case R.id.txt_play_mode:
				nextPlayMode();
				break;
			case R.id.txt_background:
				Intent bgIntent = new Intent(getActivity(),
						MenuBackgroundActivity.class);
				startActivity(bgIntent);
				break;
			case R.id.txt_setting:
				Intent settingIntent = new Intent(getActivity(),
						MenuSettingActivity.class);
				startActivity(settingIntent);
				break;
			case R.id.txt_sleep:
				// Uses the activity field set in onActivityCreated.
				activity.showSleepTimerDialog();
				break;
			case R.id.txt_exit:
				getActivity().finish();
				break;
		}
	}

}
