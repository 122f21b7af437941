/*
 * Shows the branch list in an expandable list view, or a placeholder view when there is nothing to
 * show. The activity passes the context and the first list in through the constructor. Later lists
 * arrive through updateBranches, which reuses the existing adapter when there is one.
 */
package com.zalreria.ksrcb.lbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreria.ksrcb.entity.BranchListInfo;
import com.yitong.ksrcb.mbank.android.R;

import java.util.ArrayList;

/**
 * The lint check is suppressed because this fragment only takes its data through a constructor
 * with arguments.
 */
@SuppressLint("ValidFragment")
public class ListFragment extends Fragment {
	private Context context;
	private ExpandableLayoutListView listView;
	private BranchListAdapter adapter;
	private ArrayList<BranchListInfo> branches;
	private View emptyView;
	public ListFragment(Context c, ArrayList<BranchListInfo> branches) {
		context = c;
		this.branches = branches;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		emptyView = view.findViewById(R.id.lbs_no_branch);
		emptyView.setVisibility(View.GONE);
		listView = (ExpandableLayoutListView) view.findViewById(R.id.fragment_listview);
		// A null or empty list at creation shows the placeholder instead of the list.
		if (branches != null && branches.size() != 0) {
			adapter = new BranchListAdapter(context, branches);
			listView.setAdapter(adapter);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		return view;
	}
	
	/**
	 * A non-null list, even an empty one, shows the list view. Only null shows the placeholder.
	 */
	public void updateBranches(ArrayList<BranchListInfo> branches) {
		this.branches = branches;
		if (branches != null) {
			// emptyView is null until onCreateView has run. Before that, the list is only stored
			// and the view is built from it later.
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// The adapter is read back from the list view, so the adapter set in onCreateView
				// is reused.
				adapter = (BranchListAdapter) listView.getAdapter();
				if (adapter == null) {
					adapter = new BranchListAdapter(context, branches);
					listView.setAdapter(adapter);
				} else {
					adapter.setBranches(branches);
				}
				// stackFromBottom always ends false. It is set to true first only when it was
				// false.
				if (!listView.isStackFromBottom()) {
					listView.setStackFromBottom(true);
				}
				listView.setStackFromBottom(false);
				
			}
		} else if (emptyView != null) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}
}
