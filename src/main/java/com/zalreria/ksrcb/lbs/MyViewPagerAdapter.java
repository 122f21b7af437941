/*
 * Serves a list of fragments built by the caller to a ViewPager: getItem returns the entry at a
 * position and getCount returns the list size. The list is kept by reference, so a null list makes
 * getCount throw.
 */
package com.zalreria.ksrcb.lbs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 自定义ViewPager Adapter
 */
public class MyViewPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragmentlist = null;

	public MyViewPagerAdapter(FragmentManager fm,
			ArrayList<Fragment> flist) {
		super(fm);
		fragmentlist = flist;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentlist.get(position);
	}

	@Override
	public int getCount() {
		return fragmentlist.size();
	}

}
