/*
 * Backs the scan page. Its button shows a progress dialog that cannot be cancelled, then starts a
 * worker thread that runs MediaScanner and refreshes the stored type, song, album and folder data.
 * When it finishes, the worker posts to a Handler made on the main thread. The handler closes the
 * dialog and turns the host MenuScanActivity's pager back to page 0. The back button does the same
 * page change without scanning.
 */
package mp3.download.music.musicker.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import mp3.download.music.musicker.R;
import mp3.download.music.musicker.activity.MenuScanActivity;
import mp3.download.music.musicker.activity.PlayQueueListener;
import mp3.download.music.musicker.scanner.MediaScanner;
import mp3.download.music.musicker.utils.MediaQueryHelper;

public class ScanFragment extends Fragment implements PlayQueueListener,
		View.OnClickListener {
	private Button scanButton;
	private ImageButton backButton;
	private ProgressDialog progressDialog;
	/**
	 * Created once in onCreate and reused for every scan.
	 */
	private MediaScanner mediaScanner;

	/**
	 * Made in onCreateView on the main thread, so its handleMessage runs there and may touch the
	 * dialog and pager.
	 */
	private Handler handler;

	// Scans and refreshes the media data off the UI thread, then notifies the handler.
	private void startScan() {
		// Read here, as getActivity() gives null once the screen is recreated during the scan.
		final Context context = getActivity().getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				mediaScanner.scan(context);
				// These refreshes run in the same thread after scan returns, so they see the files
				// it found.
				MediaQueryHelper.refreshType(context, 3);
				MediaQueryHelper.refreshSongs(context);
				MediaQueryHelper.refreshAlbums(context);
				MediaQueryHelper.refreshFolders(context);
				// The handler ignores msg.what, so this message only marks the end of the work.
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu_scan_fragment, container, false);
		scanButton = (Button) v.findViewById(R.id.scanBtn);
		backButton = (ImageButton) v.findViewById(R.id.backBtn);
		scanButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A fragment no longer added (its screen was recreated) does nothing.
				if (!isAdded()) {
					return;
				}
				// progressDialog is always set here, because a scan starts only after onClick
				// creates the dialog.
				progressDialog.dismiss();
				((MenuScanActivity) getActivity()).viewPager.setCurrentItem(0, true);
			}
		};

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built with the hosting activity as its context.
		mediaScanner = new MediaScanner(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog belongs to this screen's window, so it goes with the screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == scanButton) {
			// A new dialog is made on each press; it cannot be cancelled, so the scan thread
			// finishing (through the handler) or onDestroy is what closes it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Scanning songs, do not exit the app!");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			startScan();
		} else if (v == backButton) {
			((MenuScanActivity) getActivity()).viewPager.setCurrentItem(0, true);
		}
	}
}
