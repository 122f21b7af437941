/*
 * Dismiss handler for the branch popup: it clears the fragment's popupShown flag, zeroes the
 * padding of the map view's child at index 2 and puts back the marker's normal icon.
 */
package com.zalreria.ksrcb.lbs;

import android.widget.PopupWindow;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.zalreria.ksrcb.entity.BranchListInfo;
import com.yitong.ksrcb.mbank.android.R;

/** 标记恢复图标 */
class MarkerRestoreListener implements PopupWindow.OnDismissListener {
    private final MapFragment fragment;
    private final BranchListInfo info;
    private final Marker marker;

    MarkerRestoreListener(MapFragment fragment, BranchListInfo info, Marker marker) {
        this.fragment = fragment;
        this.info = info;
        this.marker = marker;
    }

    @Override
    public void onDismiss() {
        fragment.popupShown = false;
        fragment.mapView.getChildAt(2).setPadding(0, 0, 0, 0);
        // Only branch and atm types get their icon back, matching the selected icons that
        // MarkerClickListener sets; other types are left unchanged.
        if ("branch".equals(info.getBranchType())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_branch));
        } else if ("atm".equals(info.getBranchType())) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_atm));
        }
    }
}
