package com.zalreria.ksrcb.guide;

import android.support.v4.view.ViewPager;

/**
 * Moves the guide's indicator dots to the page shown.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {

	final ViewPagerActivity activity;

	PageChangeListener(ViewPagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		activity.updateIndicator(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
