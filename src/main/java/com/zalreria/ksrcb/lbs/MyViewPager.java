/*
 * A ViewPager whose swiping can be turned off with setTouchLocked(true). While locked it neither
 * intercepts nor handles touches, so child views still get them and pages change only through
 * showPage or setCurrentItem. The other overrides only delegate to ViewPager.
 */
package com.zalreria.ksrcb.lbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

	/**
	 * Starts false, so the pager swipes normally until setTouchLocked(true) is called.
	 */
	private boolean touchLocked = false;     // ViewPager是否禁止滚动

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/*
	   * 重写onTouchEvent，当touchLocked为true的时候该控件不会有任何反应
	   */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchLocked) // 如果touch事件被禁止，则什么都不执行
		{
			// Returning false means the pager does not consume the gesture, so it does not move
			// the pages.
			return false;
		}

		return super.onTouchEvent(event);
	}

	/*
	 * 重写此方法，在touchLocked为true的时候不拦截触屏事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Not intercepting lets the touch reach child views such as the map, instead of the pager
		// taking horizontal drags.
		if (touchLocked) {
			return false;
		}

		return super.onInterceptTouchEvent(event);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}

	/**
	 * Page changes from code still work while touch is locked, since locking only affects touch
	 * handling.
	 */
	public void showPage(int item) {
		setCurrentItem(item);
	}


	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	public void setTouchLocked(boolean locked) {
		touchLocked = locked;
	}
}
