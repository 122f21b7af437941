/*
 * Pager adapter that returns fragments from a list by position. The page count is the list size,
 * so the list it receives decides how many pages the ViewPager shows.
 */
package com.zalreria.ksrcb.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * With this constructor the list stays empty, so getCount returns 0.
	 */
	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
		super(fm);
		// The caller's list reference is stored as is, so later changes to that list change the
		// pages served here.
		this.fragments = fragmentList;
	}
	
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
