/*
 * Shows a two-page ViewPager that opens on a ViewPagerTransFragment at index 1, with a
 * ViewPagerPageFragment at index 0. Reaching index 0, by swipe or by Back (which only scrolls the
 * pager there), finishes the activity.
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
import mp3.download.music.musicker.fragment.ViewPagerPageFragment;
import mp3.download.music.musicker.fragment.ViewPagerTransFragment;

public class MenuSettingActivity extends FragmentActivity {

	private List<Fragment> fragments = new ArrayList<Fragment>();

	public ViewPager viewPager;

	private void setupPager(){
		ViewPagerPageFragment pageFragment = new ViewPagerPageFragment();
		ViewPagerTransFragment transFragment = new ViewPagerTransFragment();
		// The order added fixes the indices: 0 is the closing page and 1 is the start page.
		fragments.add(pageFragment);
		fragments.add(transFragment);
		viewPager.setAdapter(new PageAdapter(getSupportFragmentManager(), fragments));
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// Opening on index 1 keeps the closing page one swipe to the left.
		viewPager.setCurrentItem(1, true);
	}

	private class PageAdapter extends FragmentPagerAdapter {
		List<Fragment> fragments;
		public PageAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int pos) {
			return fragments.get(pos);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	// Swiping away from the settings page to the first page closes the screen.
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		int lastPosition = -1;
		@Override
		public void onPageScrollStateChanged(int pos) {}
		@Override
		public void onPageScrolled(int pos, float posOffset,
				int posOffsetPixels) {
			lastPosition = pos;
		}

		@Override
		public void onPageSelected(int pos) {
			// Finishes on arriving at index 0, also when Back returns there (selected before any
			// scroll is reported), without setting a result code, unlike the scan menu.
			if (pos == 0){
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// isShown is false while the pager or any ancestor is hidden. Then Back does nothing, not
		// even finishing.
		if (viewPager.isShown()) {
			viewPager.setCurrentItem(0, true);
		} 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu_setting);
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		// setupPager reads viewPager, so it must run after this lookup.
		setupPager();
	}
}
