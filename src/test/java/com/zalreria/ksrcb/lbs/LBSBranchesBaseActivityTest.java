package com.zalreria.ksrcb.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.yitong.ksrcb.mbank.android.R;
import com.zalreria.ksrcb.base.MainApplication;
import com.zalreria.ksrcb.entity.BranchListInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import bankserver.BankServer;

/** The branch finder as CCNativeUI opens it (request 18807, a branchesInfo extra), on the bank server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LBSBranchesBaseActivityTest {
    /**
     * The fields are set again by each open, and reopensWithTheSelectionsThePageGivesBack replaces
     * them with a second screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LBSBranchesBaseActivity activity;
    private ListView list;

    @Before
    public void open() throws Exception {
        // The shared server is reloaded before every test so each one starts from the same data.
        BankServer.shared().load(new File("stubs/server/data"));
        // The device's position, which the app's location client (started by Home) hands to MainApplication.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.44);
        here.setLongitude(121.0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // The client must start after the last known position is set, or the screen would have no
        // origin for distances and directions.
        MainApplication.getInstance().mLocationClient.start();
        Intent intent = new Intent(app, LBSBranchesBaseActivity.class)
                .putExtra("branchesInfo", "{\"branchType\":\"\",\"orderType\":\"1\"}");
        // setup takes the activity through create, start and resume, so its first queries are
        // already sent when it returns.
        activity = Robolectric.buildActivity(LBSBranchesBaseActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.fragment_listview);
        // Both must be present: the adapter shows the list, and areaBranches holds the branches
        // the district filter chooses from.
        waitFor(() -> list.getAdapter() != null && activity.areaBranches != null);
    }

    @Test
    public void opensOnTheBranchesNearestFirst() {
        // Branches nearest to 31.44, 121.0 come first, and the initial distance leaves only these
        // two.
        expect("周市自助银行", "周市支行");
    }

    @Test
    public void typeFilterNarrowsTheList() {
        activity.findViewById(R.id.lbs_select_all_tv).performClick();
        // Position 2 of the type popup is the ATM entry, so only the self-service branch remains.
        pick(2); // ATM
        expect("周市自助银行");
    }

    @Test
    public void districtFilterNarrowsTheList() {
        activity.findViewById(R.id.lbs_select_area_tv).performClick();
        pick(1); // 区域: the first district
        // After a district is chosen, the distance bar lists towns, and picking the town by its
        // index in cityOptions narrows the list again.
        expect("玉山城北支行", "玉山营业部ATM", "玉山营业部");
        activity.findViewById(R.id.lbs_select_distance_tv).performClick();
        pick(activity.cityOptions.indexOf("花桥镇"));
        expect("花桥支行", "花桥自助银行");
    }

    @Test
    public void nameSearchNarrowsTheList() {
        activity.findViewById(R.id.lbs_actionbar_right).performClick();
        // Setting the text runs the search filter without a separate search click.
        activity.searchEdit.setText("支行");
        expect("周市支行", "玉山城北支行", "陆家支行", "花桥支行", "张浦支行", "千灯支行");
        // the text typed also holds when the distance changes
        activity.findViewById(R.id.lbs_select_distance_tv).performClick();
        pick(3); // 10千米
        expect("周市支行", "玉山城北支行");
    }

    @Test
    public void reopensWithTheSelectionsThePageGivesBack() {
        // the Params of showlbsdetails; the lists are those the opening before kept in Constant
        Intent intent = new Intent(app, LBSBranchesBaseActivity.class).putExtra("branchesInfo",
                "{\"branchType\":\"\",\"orderType\":\"1\",\"params\":{\"listOrMap\":\"0\",\"district\":\"0\","
                        + "\"data\":\"10千米\",\"selectType\":\"2\",\"searchMode\":\"1\",\"searchContent\":\"\"}}");
        // The list field must point at the new screen's ListView, or expect would read the old
        // screen.
        activity = Robolectric.buildActivity(LBSBranchesBaseActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.fragment_listview);
        expect("周市自助银行", "玉山营业部ATM");
    }

    @Test
    public void mapShowsOneMarkerPerBranch() {
        activity.findViewById(R.id.lbs_actionbar_map).performClick();
        // The map fragment is shown by the map button, and markers appear once the branches are
        // drawn on it.
        BaiduMap map = ((MapView) activity.findViewById(R.id.fragment_mapview)).getMap();
        List<String> expected = Arrays.asList("周市自助银行", "周市支行");
        waitFor(() -> titles(map).equals(expected));
        assertEquals(expected, titles(map));
        // The first marker is the nearest branch, whose longitude 121.005 the navigation tests use
        // again.
        assertEquals(121.005, map.getMarkers().get(0).getPosition().longitude, 0);
        assertEquals("3千米", activity.distanceText.getText().toString()); // the first open's default
    }

    @Test
    public void callAsksThenCallsTheBranch() {
        // Clicking the phone area opens a confirmation dialog, and only its OK button starts the
        // call.
        row().findViewById(R.id.branch_tel_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0512-50000004", call.getDataString());
    }

    @Test
    public void navigateOpensBaiduMapDirections() {
        // Each pair holds a menu item's resource name and the mode text expected at the end of the
        // baidumap URI; the transit mode carries extra parameters.
        String[][] modes = {{"branch_bus_query", "transit&sy=3&index=0&target=1"},
                {"branch_car_query", "driving"}, {"branch_walk_query", "walking"}};
        // Each pass opens the menu again, and getNextStartedActivity takes that pass's intent off
        // the queue.
        for (String[] mode : modes) {
            navigate(mode[0]);
            assertEquals("baidumap://map/direction?origin=31.44,121.0&destination=name:周市自助银行"
                            + "|latlng:31.44,121.005&mode=" + mode[1],
                    shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void navigateWithoutBaiduMapOpensWebDirections() {
        // With activity checking on, startActivity needs a resolving app, so the baidumap URI has
        // no taker and the screen falls back to the web URL.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // A component that handles http VIEW intents is registered so that the web fallback can be
        // started at all.
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        pm.addIntentFilterForActivity(browser, web);
        navigate("branch_walk_query");
        Intent nav = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The web URL names the current position as the origin and adds a region, an html output
        // and a source parameter.
        assertEquals("http://api.map.baidu.com/direction?origin=latlng:31.44,121.0|name:当前位置"
                + "&destination=name:周市自助银行|latlng:31.44,121.005&mode=walking&region=苏州市"
                + "&output=html&src=ksrcb", nav.getDataString());
    }

    @Test
    public void detailsGoToThePage() throws Exception {
        final List<Intent> sent = new ArrayList<Intent>();
        // The details are sent to the page by a local broadcast that the receiver records.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.zalreria.cordova.plugin.BROADCAST_SEND"));
        row().findViewById(R.id.branch_info_ll).performClick();
        waitFor(() -> !sent.isEmpty());
        assertEquals("showlbsdetails", sent.get(0).getStringExtra("ACTION_EVENT"));
        // ACTION_args holds the branch's fields and the start position as a JSON string.
        JSONObject details = new JSONObject(sent.get(0).getStringExtra("ACTION_args"));
        assertEquals("周市自助银行", details.getString("OutletName"));
        assertEquals("0512-50000004", details.getString("TelNo"));
        assertEquals("121.005", details.getString("Longit"));
        assertEquals("31.44", details.getString("Latit"));
        assertEquals("121.0", details.getString("startLon"));
        // The screen closes after handing the details to the page.
        assertTrue(activity.isFinishing());
    }

    /**
     * Clicks the given row of the popup now open; the position also serves as the row id.
     */
    private void pick(int position) {
        ((ListView) activity.popup.getContentView().findViewById(R.id.listview))
                .performItemClick(null, position, position);
    }

    /**
     * Builds the first row again from the adapter; the adapter wires the listeners, so clicks on
     * this view behave like clicks on the shown row.
     */
    private View row() {
        return list.getAdapter().getView(0, null, list);
    }

    /**
     * The mode's view is found by resource name in the popup that the navigation button has just
     * opened.
     */
    private void navigate(String mode) {
        row().findViewById(R.id.branch_gps_layout).performClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        menu.findViewById(app.getResources().getIdentifier(mode, "id", app.getPackageName())).performClick();
    }

    /**
     * After waiting, the assertion is repeated so that a timeout fails with both lists in the
     * message.
     */
    private void expect(String... names) {
        List<String> expected = Arrays.asList(names);
        waitFor(() -> shown().equals(expected));
        assertEquals(expected, shown());
    }

    /**
     * Gives an empty list while there is no adapter, so waits can start before the data arrives.
     */
    private List<String> shown() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((BranchListInfo) list.getAdapter().getItem(i)).getBranchName());
        }
        return names;
    }

    /**
     * Titles come in the order the map returns its markers.
     */
    private static List<String> titles(BaiduMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** Runs the main looper (server replies, filter results) until the condition holds, 10 s at most. */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is real time; the loop also ends quietly, and the caller's assertion
        // reports the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass moves the fake clock by 50 ms and runs the tasks that fall due, then
            // sleeps 10 ms of real time so that worker threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
