/*
 * Click handler for the last guide page: it sets a slide-out animation on Fragment4's root view
 * and then finishes the activity hosting the fragment, which ends the guide.
 */
package com.zalreria.ksrcb.guide;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.yitong.ksrcb.mbank.android.R;

class FinishOnClickListener implements View.OnClickListener   {
	
	final Fragment4 fragment;
	
	FinishOnClickListener( Fragment4 _fragment )
	{
		fragment = _fragment;
	}
	
	@Override
	public void onClick(View v) {
		Animation animation = AnimationUtils.loadAnimation( fragment.getActivity() , R.anim.move_left_out_activity );
		// rootView is assigned in Fragment4.onCreateView, so a click can only arrive after it
		// exists.
		fragment.rootView.setAnimation(animation);
		fragment.getActivity().finish();
	}
	
}
