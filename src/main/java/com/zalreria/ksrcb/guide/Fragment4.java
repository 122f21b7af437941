/*
 * Fourth and last guide page. It inflates its layout and keeps the root view in a package-visible
 * field so FinishOnClickListener can animate it. It also attaches that listener to the tvInNew
 * text view, which makes that text the button that closes the guide.
 */
package com.zalreria.ksrcb.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yitong.ksrcb.mbank.android.R;

/**
 * 引导页第四页
 */
public class Fragment4 extends Fragment {

	View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// attachToRoot is false because the ViewPager adds the returned view to its container
		// itself.
		rootView = inflater.inflate(R.layout.fragment_4, container, false);
		
		TextView tvInNew = (TextView) rootView.findViewById(R.id.tvInNew);
		tvInNew.setOnClickListener(new FinishOnClickListener(this));
		
		return rootView;
	}
}
