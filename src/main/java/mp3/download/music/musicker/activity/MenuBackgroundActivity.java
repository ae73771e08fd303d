/*
 * Shows a three-page ViewPager: background, equalizer and transition pages, in that order. It
 * opens on the equalizer in the middle. Reaching page 0, by swiping or by pressing Back, finishes
 * the activity. Back itself never finishes directly; it only scrolls the pager to page 0, and
 * PageChangeListener does the rest.
 */
package mp3.download.music.musicker.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mp3.download.music.musicker.R;
import mp3.download.music.musicker.fragment.EqualizerFragment;
import mp3.download.music.musicker.fragment.ViewPagerPageFragment;
import mp3.download.music.musicker.fragment.ViewPagerTransFragment;

public class MenuBackgroundActivity extends FragmentActivity {

    /**
     * The list order sets the page positions: 0 background, 1 equalizer, 2 transition.
     */
    private List<Fragment> fragments = new ArrayList<>();
    public ViewPager pager;

    private void setupPager() {
        ViewPagerPageFragment backgroundFragment = new ViewPagerPageFragment();
        ViewPagerTransFragment transFragment = new ViewPagerTransFragment();
        EqualizerFragment equalizerFragment = new EqualizerFragment();

        fragments.add(backgroundFragment);
        fragments.add(equalizerFragment);
        fragments.add(transFragment);

        MenuPagerAdapter adapter = new MenuPagerAdapter(getSupportFragmentManager(), fragments);

        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new PageChangeListener());

        // Starts on the equalizer, so swiping toward page 0 closes the screen.
        pager.setCurrentItem(1, true);
    }

    /**
     * Only onPageSelected acts; it finishes the activity when page 0 is selected.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        int lastPosition = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

            lastPosition = position;
        }

        @Override
        public void onPageSelected(int position) {

            // Only selecting page 0 closes, also when Back returns there from the middle page
            // (selected before any scroll is reported); selecting page 2 does not.
            if (position == 0) {

                // the first page was reached, close the activity
                finish();
            }
        }
        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }


    /**
     * Does nothing when the pager is not shown, so Back does not close the activity in that case.
     */
    @Override
    public void onBackPressed() {
        if (pager.isShown()) {
            pager.setCurrentItem(0, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_background);
        pager = (ViewPager) findViewById(R.id.viewPager);

        setupPager();
    }


    /**
     * Serves fragments from the shared list by position; the page count is the list size, three
     * here.
     */
    private class MenuPagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragmentList;

        public MenuPagerAdapter(FragmentManager fm, List<Fragment> fragmentlist) {

            super(fm);
            fragmentList = fragmentlist;
        }

        @Override
        public Fragment getItem(int position) {

            return fragmentList.get(position);
        }

        @Override
        public int getCount() {

            return fragmentList.size();
        }
    }
}
