/*
 * A row view made of a header and a content area, both inflated from layout resources named in XML
 * attributes; the content starts hidden. expand and collapse animate the content height and set
 * the animating flag, which blocks further expand or collapse calls until it is cleared. Each of
 * these calls posts a task, built with this item, to run after animationDuration. A touch listener
 * on the header and the owning ExpandableLayoutListView make these calls, and the list finds the
 * item through the class-name tag set in init. showContent and hideContent change the state at
 * once, without animation.
 */
package com.zalreria.ksrcb.lbs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.yitong.ksrcb.mbank.android.R;

public class ExpandableLayoutItem extends RelativeLayout {

    private FrameLayout headerLayout;
    private FrameLayout contentLayout;
    /**
     * Milliseconds for both animations and for the delay of the posted task; stays null if init is
     * skipped or returns early in edit mode.
     */
    private Integer animationDuration;
    /**
     * Set true when an expand or collapse starts; while true, expand and collapse do nothing.
     */
    Boolean animating = false;
    Boolean expanded = false;
    /**
     * Cleared by every collapse call, even one skipped because of animating;
     * ExpandableLayoutListView's scroll listener reads it.
     */
    Boolean canExpand = true;

    /**
     * This constructor skips init, so the header, content and duration fields stay null.
     */
    public ExpandableLayoutItem(Context context) {
        super(context);
    }

    public ExpandableLayoutItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ExpandableLayoutItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        View view = View.inflate(context, R.layout.view_expandable, this);
        headerLayout = (FrameLayout) view.findViewById(R.id.view_expandable_headerlayout);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
        // attribute indices: 0 = content layout, 1 = duration, 2 = header layout
        int headerLayoutId = a.getResourceId(2, -1);
        int contentLayoutId = a.getResourceId(0, -1);
        contentLayout = (FrameLayout) view.findViewById(R.id.view_expandable_contentLayout);

        // Both attributes are required; a missing one keeps the -1 default and throws before
        // anything is inflated.
        if (headerLayoutId == -1 || contentLayoutId == -1) {
            throw new IllegalArgumentException("HeaderLayout and ContentLayout cannot be null!");
        }

        // In the layout editor the header and content are not inflated and no touch listener is
        // attached.
        if (isInEditMode()) {
            return;
        }

        // Falls back to the platform short animation time when the duration attribute is absent.
        animationDuration = a.getInt(1, getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));

        View header = View.inflate(context, headerLayoutId, null);
        header.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        headerLayout.addView(header);
        // This tag is how ExpandableLayoutListView finds this item inside a row with
        // findViewWithTag.
        setTag(ExpandableLayoutItem.class.getName());
        View content = View.inflate(context, contentLayoutId, null);
        content.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        contentLayout.addView(content);
        // The content starts hidden, matching the initial expanded = false.
        contentLayout.setVisibility(View.GONE);

        headerLayout.setOnTouchListener(new ExpandTouchListener(this));

    }

    /**
     * Measures the view for its full height, then sets its height to 0 and makes it visible so
     * ExpandAnimation can grow it from 0 to that target.
     */
    private void expandView(View v) {
        expanded = true;
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new ExpandAnimation(this , v, targetHeight);

        a.setDuration(animationDuration);
        v.startAnimation(a);
    }


    private void collapseView(View v) {
        expanded = false;
        // Uses the height from the last measure pass as the starting height to shrink from.
        int initialHeight = v.getMeasuredHeight();

        Animation a = new CollapseAnimation(this , v, initialHeight);
        a.setDuration(animationDuration);
        v.startAnimation(a);
    }
    
    /**
     * hide the content
     */
    public void hideContent(){
    	contentLayout.getLayoutParams().height = 0;
        contentLayout.invalidate();
        contentLayout.setVisibility(View.GONE);
        expanded = false;
    }
    
    /**
     * show the content
     */
    public void showContent(){
    	// Does nothing if already expanded; otherwise it restores the wrap-content height so the
    	// content takes its natural size.
    	if(!isExpanded()){
    		contentLayout.setVisibility(View.VISIBLE);
        	expanded = true;
            contentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentLayout.invalidate();
    	}
    }

    public Boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        if(!animating){
            expandView(contentLayout);
            animating = true;
            // A no-argument Handler binds to the calling thread's Looper, so expand and collapse
            // need to be called on a thread with one, normally the UI thread.
            Handler h = new Handler();
            h.postDelayed(new ResetItemFlagTask(this), animationDuration);
        }
    }

    public FrameLayout getHeaderLayout() {
        return headerLayout;
    }

    public FrameLayout getContentLayout() {
        return contentLayout;
    }

    public void collapse() {
        if(!animating){
            collapseView(contentLayout);
            animating = true;
            Handler h = new Handler();
            h.postDelayed(new ResetItemFlagRunnable(this), animationDuration);
        }
        canExpand = false;
    }

    public Boolean getCanExpand() {
        return canExpand;
    }
}
