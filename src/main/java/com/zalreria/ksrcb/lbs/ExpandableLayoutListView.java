/*
 * A ListView whose rows each hold an ExpandableLayoutItem, found through its class-name tag. A
 * click collapses the item in every other visible row, toggles the clicked row's item and
 * remembers the clicked adapter position. An inner scroll listener, the only kind this list
 * accepts, runs while the user scrolls. It reopens the remembered row's content without animation
 * if that row was closed by collapse.
 */
package com.zalreria.ksrcb.lbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ExpandableLayoutListView extends ListView {

    /**
     * Adapter position of the last clicked row; with -1 no visible child index can match it.
     */
    private Integer selectedPosition = -1;

    public ExpandableLayoutListView(Context context) {
        super(context);
        setOnScrollListener(new AutoExpandScrollListener());
    }

    public ExpandableLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new AutoExpandScrollListener());
    }

    public ExpandableLayoutListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(new AutoExpandScrollListener());
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        selectedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            // Subtracting the first visible position turns an adapter position into a child index;
            // for example, clicking position 7 with position 5 first visible skips child 2.
            if (i != position - getFirstVisiblePosition()) {
                // Each visible row must contain a tagged ExpandableLayoutItem; otherwise c is null
                // and collapse throws a NullPointerException.
                ExpandableLayoutItem c = (ExpandableLayoutItem)getChildAt(i).findViewWithTag(ExpandableLayoutItem.class.getName());
                c.collapse();
            }
        }
        ExpandableLayoutItem c = (ExpandableLayoutItem)getChildAt(position - getFirstVisiblePosition()).findViewWithTag(ExpandableLayoutItem.class.getName());
        // Toggle: clicking the open row again collapses it.
        if(c.isExpanded()){
        	c.collapse();
        }else{
        	c.expand();
        }

        // The super call still notifies any OnItemClickListener after the expand or collapse has
        // started.
        return super.performItemClick(view, position, id);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Any other listener type is rejected, so the auto-expand behaviour cannot be replaced;
        // the constructors install theirs through this same check.
        if (!(l instanceof AutoExpandScrollListener)) {
            throw new IllegalArgumentException("OnScrollListner must be an OnExpandableLayoutScrollListener");
        }
        super.setOnScrollListener(l);
    }

    public class AutoExpandScrollListener implements OnScrollListener{

        private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            this.scrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Acts only while a scroll is in progress; callbacks that arrive while the list is
            // idle are ignored.
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                for (int i = 0 ; i < getChildCount() ; i++) {
                    ExpandableLayoutItem itemLayout = (ExpandableLayoutItem) getChildAt(i).findViewWithTag(ExpandableLayoutItem.class.getName());
                    // The outer test passes collapsed rows and the selected row; the inner test
                    // keeps only the selected row when it is collapsed and was closed by collapse
                    // (canExpand false), and then reopens it at once.
                    if (!itemLayout.isExpanded() || i == selectedPosition - getFirstVisiblePosition()) {
                        if (!itemLayout.getCanExpand() && !itemLayout.isExpanded() && i == selectedPosition - getFirstVisiblePosition()) {
                            itemLayout.showContent();
                        }
                    }
                }
            }
        }
    }
}
