/*
 * Shows the device's music folders as a list page driven by a NavigationController. createView()
 * inflates the layout, paints the background from the path stored in SettingsStore, and fills the
 * list from MediaQueryHelper.getFolders through an inner adapter that reads the folders field.
 * Tapping a row hands that row's FolderItem to the controller with page id 6, and the back button
 * asks the controller to go back. Only the no-argument createView builds anything; the other two
 * overloads return null. updateBackground uses the layout found by createView, so it must run
 * after it.
 */
package mp3.download.music.musicker.uimanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mp3.download.music.musicker.R;
import mp3.download.music.musicker.activity.PlayQueueListener;
import mp3.download.music.musicker.model.FolderItem;
import mp3.download.music.musicker.settings.SettingsStore;
import mp3.download.music.musicker.utils.MediaQueryHelper;

public class FolderBrowserPage extends BasePage implements PlayQueueListener, AdapterView.OnItemClickListener,
        View.OnClickListener {

    private Activity activity;

    private LayoutInflater inflater;

    private RelativeLayout backgroundLayout;

    private ListView folderListView;


    private ImageButton backButton;

    private FolderAdapter folderAdapter;

    /**
     * Starts empty, so the adapter reports zero rows until initViews replaces the list with the
     * queried folders.
     */
    private List<FolderItem> folders = new ArrayList<FolderItem>();
    private NavigationController controller;

    public FolderBrowserPage(Activity activity,
                             NavigationController controller) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.controller = controller;
    }

    /**
     * Keeps the background layout for updateBackground. If the controller returns no bitmap for
     * the stored path, the layout keeps the background its XML defines.
     */
    private void loadBackground(View rootView) {
        backgroundLayout = (RelativeLayout) rootView
                .findViewById(R.id.main_folder_layout);

        String backgroundPath = new SettingsStore(activity)
                .getBackgroundPath();
        Bitmap bk = controller.getBackgroundBitmap(backgroundPath);
        if (bk != null) {
            BitmapDrawable drawable = new BitmapDrawable(
                    activity.getResources(), bk);
            backgroundLayout.setBackgroundDrawable(drawable);
        }
    }

    private void initViews(View rootView) {
        backButton = (ImageButton) rootView.findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);

        folderListView = (ListView) rootView
                .findViewById(R.id.folder_listview);
        folderListView.setOnItemClickListener(FolderBrowserPage.this);

        folderAdapter = new FolderAdapter();
        // The adapter reads this field on every call, so the list assigned here is what the
        // ListView shows. An empty result gives an empty list.
        folders = MediaQueryHelper.getFolders(activity);
        folderListView.setAdapter(folderAdapter);

    }

    @Override
    public View createView() {
        View view = inflater.inflate(R.layout.folderbrower, null);
        loadBackground(view);
        initViews(view);
        return view;
    }

    @Override
    public View createView(int position) {
        return null;
    }

    @Override
    public View createView(int id, Object obj) {
        return null;
    }

    /**
     * A null bitmap leaves the current background in place.
     */
    @Override
    protected void updateBackground(String backgroundPath) {
        Bitmap bk = controller.getBackgroundBitmap(backgroundPath);
        if (bk != null) {
            BitmapDrawable drawable = new BitmapDrawable(
                    activity.getResources(), bk);
            backgroundLayout.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Only the back button registers this listener, so every click here means go back.
     */
    @Override
    public void onClick(View v) {
        controller.goBack();
    }

    /**
     * index is the row position, which getItem maps straight into the folders list; the chosen
     * FolderItem is passed to the controller with page id 6.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        controller.showPage(6,
                folderAdapter.getItem(index));

    }

    private class FolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public FolderItem getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is offered. Otherwise it reuses the holder
         * stored in the view's tag, so findViewById runs once per row view. Both texts are set on
         * every call because a recycled row still shows its previous folder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderItem folder = getItem(position);
            View view = convertView;
            FolderViewHolder holder = null;
            if (view == null) {
                holder = new FolderViewHolder();
                view = activity.getLayoutInflater().inflate(
                        R.layout.folderbrower_listitem, null);
                holder.nameView = (TextView) view
                        .findViewById(R.id.folder_name_tv);
                holder.pathView = (TextView) view
                        .findViewById(R.id.folder_path_tv);
                view.setTag(holder);
            } else {
                holder = (FolderViewHolder) view.getTag();
            }
            holder.nameView.setText(folder.name);
            holder.pathView.setText(folder.path);

            return view;
        }

        private class FolderViewHolder {
            TextView nameView;
            TextView pathView;
        }
    }
}
