/*
 * Gives the pager a new fragment for each position, and the titles and count that the caller
 * passes in. The fragment order is fixed here while titles and numbOfTabs come from outside, so
 * the caller has to keep them in step with it.
 */
package telrivia.suninpocket.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * The five tabs in order: Status, Charts, Events, Settings, Info.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	private final CharSequence[] titles;
	private final int numbOfTabs;

	public ViewPagerAdapter(FragmentManager fm, CharSequence[] titles, int numbOfTabs) {
		super(fm);
		this.titles = titles;
		this.numbOfTabs = numbOfTabs;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0:
				return new StatusFragment();
			case 1:
				return new ChartsFragment();
			case 2:
				return new EventsFragment();
			case 3:
				return new SettingsFragment();
			// Every position from 4 upward yields an InfoFragment, so a count above five would
			// repeat it.
			default:
				return new InfoFragment();
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public int getCount() {
		return numbOfTabs;
	}
}
