/*
 * Supplies the main screen's two pager pages and builds a new fragment on every getItem call. Any
 * index other than 1 gives FragmentMain, and getCount fixes the pager at exactly two pages.
 */
package com.melnovik.hindifm;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Page 0 is the All Stations tab, page 1 the Favorites tab.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		if (index == 1) {
			return new FragmentFavorites();
		}
		return new FragmentMain();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
