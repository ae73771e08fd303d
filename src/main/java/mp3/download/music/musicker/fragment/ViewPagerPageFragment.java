/*
 * Supplies a pager page that has no state. Its view is the viewpager_trans_layout layout, inflated
 * without being attached, because the fragment framework adds the returned view to the container
 * itself.
 */
package mp3.download.music.musicker.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mp3.download.music.musicker.R;

public class ViewPagerPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewpager_trans_layout, container,
            false);
    }

}
