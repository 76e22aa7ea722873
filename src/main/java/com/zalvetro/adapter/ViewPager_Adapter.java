/*
 * Serves a fixed list of fragments to a FragmentPagerAdapter, with the page titles held in a
 * separate array.
 */
package com.zalvetro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages the fragments in order; titles[i] labels fragments.get(i).
 */
public class ViewPager_Adapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragments;
	private String[] titles;

	public ViewPager_Adapter(FragmentManager fm, ArrayList<Fragment> fragments, String[] titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The page count comes only from fragments, so titles must be at least as long as that
		// list, or a title lookup for a later page throws ArrayIndexOutOfBoundsException.
		return titles[position];
	}
}
