/*
 * Hosts a four-page introductory guide built from fragments in a ViewPager. onCreate sets the
 * layout, then initViews creates the four fragments and passes them in order to a
 * ViewPagerAdapter. It then registers a page-change listener and adds one dot per fragment to the
 * indicator bar. The list order fixes both page order and dot order, so list index i maps to child
 * i of indicatorLayout. updateIndicator, which is package-visible, takes a page position, tints
 * the matching dot and hides the whole bar on the last page, where Fragment4's button ends the
 * activity.
 */
package com.zalreria.ksrcb.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.yitong.ksrcb.mbank.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用fragment和ViewPager实现的一个引导界面
 */
public class ViewPagerActivity extends FragmentActivity {

	/**
	 * 引导页面
	 */
	private ViewPager viewPager;
	/**
	 * 4个Fragment
	 */
	private Fragment1 fragment1;
	private Fragment2 fragment2;
	private Fragment3 fragment3;
	private Fragment4 fragment4;
	/**
	 * Fragment的适配器
	 */
	private PagerAdapter pagerAdapter;
	/**
	 * 用于存放4个Fragment
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * 指示条布局
	 */
	private LinearLayout indicatorLayout;
	/**
	 * ViewPager的换页监听
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must provide vp_activity and indicator_layout before initViews looks them up.
		setContentView(R.layout.activity_viewpager);
		initViews();
	}

	/**
	 * 初始化整个页面
	 */
	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.vp_activity);
		indicatorLayout = (LinearLayout) findViewById(R.id.indicator_layout);
		/* 初始化Fragment */
		fragment1 = new Fragment1();
		fragment2 = new Fragment2();
		fragment3 = new Fragment3();
		fragment4 = new Fragment4();
		/* 添加到list集合中 */
		fragments.add(fragment1);
		fragments.add(fragment2);
		fragments.add(fragment3);
		fragments.add(fragment4);
		/* 适配器，管理Fragment */
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
		/* 加入适配器 */
		viewPager.setAdapter(pagerAdapter);
		/* 监听换页 */
		viewPager.addOnPageChangeListener(pageChangeListener);
		// Must run after the fragments list is filled, because it creates exactly one dot per list
		// entry.
		addIndicators();
	}

	/**
	 * 为引导页底部添加小圆点
	 */
	private void addIndicators() {
		ImageView indicator;
		/* Fragment的数量 */
		int len = fragments.size();
		/* 将dp转换为px */
		float density = getResources().getDisplayMetrics().density;
		// Converts 5 dp to pixels and rounds to the nearest value by adding 0.5 before truncating;
		// at density 2.0 this gives (int) 10.5 = 10 px of padding on each side of a dot.
		int left = (int) (5 * density + 0.5f);
		for (int i = 0; i < len; i++) {
			indicator = new ImageView(this);

			indicator.setImageResource(R.drawable.ic_circle);
			indicator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			indicator.setAdjustViewBounds(true);
			indicator.setPadding(left, 0, left, 0);

			indicatorLayout.addView(indicator);
		}
	}

	/**
	 * 更新指示条
	 */
	void updateIndicator(int position) {
		// Positions at or past the fragment count are ignored; the loop expects indicatorLayout to
		// hold one ImageView child per fragment, as addIndicators builds it.
		if (position < fragments.size()) {
			for (int i = 0; i < fragments.size(); i++) {
				ImageView imagev = (ImageView) indicatorLayout.getChildAt(i);
				// Only the dot at the current position gets the selected colour; every other dot
				// gets a transparent filter, which clears the previous highlight.
				if (i == position)
				{
					imagev.setColorFilter(getResources().getColor(
							R.color.page_selected));
				} else
				{
					imagev.setColorFilter(getResources().getColor(
							com.albeno.sdk.R.color.transparent));
				}
			}
			// On the last page (index 3 with four fragments) the dot bar is hidden; moving back to
			// an earlier page shows it again.
			if (position == fragments.size() - 1) {
				indicatorLayout.setVisibility(View.GONE);
			} else {
				indicatorLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
