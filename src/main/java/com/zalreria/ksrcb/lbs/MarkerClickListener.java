/*
 * Map marker click handler that finds the branch at the clicked marker's position, switches the
 * marker to its selected icon, shows the branch popup through the fragment and sets the marker
 * title to the branch name.
 */
package com.zalreria.ksrcb.lbs;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.zalreria.ksrcb.entity.BranchListInfo;
import com.yitong.ksrcb.mbank.android.R;

import java.util.List;

/** 地图标记点击监听 */
class MarkerClickListener implements BaiduMap.OnMarkerClickListener {
    private final MapFragment fragment;
    /**
     * Raw list; every element is cast to BranchListInfo, so an element of any other type throws
     * ClassCastException.
     */
    private final List markers;

    MarkerClickListener(MapFragment fragment, List markers) {
        this.fragment = fragment;
        this.markers = markers;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        for (int i = 0; i < markers.size(); i++) {
            BranchListInfo branch = (BranchListInfo) markers.get(i);
            // Positions are matched by their String.valueOf text, so a marker at 31.3 matches only
            // a branch whose POSX prints as 31.3.
            String latitude = String.valueOf(marker.getPosition().latitude);
            String longitude = String.valueOf(marker.getPosition().longitude);
            String branchX = String.valueOf(branch.getBranchPOSX());
            String branchY = String.valueOf(branch.getBranchPOSY());
            if (latitude.equals(branchX) && longitude.equals(branchY)) {
                BranchListInfo info = (BranchListInfo) markers.get(i);
                // Only the branch and atm types get a selected icon; any other type keeps its
                // current icon.
                if ("branch".equals(info.getBranchType())) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_branch_selected));
                } else if ("atm".equals(info.getBranchType())) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_atm_selected));
                }
                // The loop has no break, so every entry at the same position triggers its own
                // popup call and title change, in list order.
                fragment.showBranchPopup(marker, branch);
                marker.setTitle(branch.getBranchName());
            }
        }
        return false;
    }
}
