package com.zalreria.ksrcb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import bankserver.BankServer;
import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.venus.utils.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import static org.robolectric.Shadows.shadowOf;

/**
 * HttpPostUtils calls that no screen test drives yet, answered by the bank server stand-in: unread
 * notices, gesture set-up and change, branch and division queries.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpPostUtilsTest {
    @BeforeClass
    public static void startServer() throws IOException {
        // Loaded once for the class, since no test here changes the data.
        BankServer.shared().load(new File("stubs/server/data"));
    }

    /** Collects what an xUtils call answers, running the main looper until it has. */
    abstract static class Answer<T> implements Callback.CommonCallback<T> {
        /**
         * Only onSuccess fills result, so an error or a cancellation leaves it null.
         */
        T result;
        Throwable error;
        boolean finished;

        public void onSuccess(T r) { result = r; }
        public void onError(Throwable e, boolean b) { error = e; }
        public void onCancelled(CancelledException e) { error = e; }
        public void onFinished() { finished = true; }

        /**
         * Each of up to 1000 passes runs queued main-looper tasks and then sleeps 10 ms, about 10
         * s in all; a missing result fails with the stored error.
         */
        T get() throws InterruptedException {
            for (int i = 0; i < 1000 && !finished; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer: " + error, result != null);
            return result;
        }
    }

    private static String url(String path) {
        return CBuildConfig.SVC_URL + path;
    }

    @Test
    public void unreadNoticeShowsTheDot() throws Exception {
        // The empty body is needed because Answer is abstract.
        Answer<String> notices = new Answer<String>() { };
        HttpPostUtils.doHttpPostGetUnreadMsg(notices);
        // The reply's result is itself a JSON string, so StateTotal is read in two steps.
        assertEquals("1", JSONUtils.getString(JSONUtils.getString(notices.get(), "result", ""), "StateTotal", ""));
    }

    @Test
    public void gestureSetUpIsCheckedOnChange() throws Exception {
        // Set-up stores "c1:PATTERN"; "c2:PATTERN" is accepted on change although the text before
        // the colon differs, and "c3:OTHER" returns GE0003.
        assertEquals("000000", gesture("gestureSetUp", "c1:PATTERN", true));
        assertEquals("000000", gesture("gestureVerify", "c2:PATTERN", false));
        assertEquals("GE0003", gesture("gestureVerify", "c3:OTHER", false));
    }

    private static String gesture(String service, String password, boolean setUp) throws Exception {
        // setHttpHeader adds the app's headers before the body parameters.
        RequestParams params = HttpPostUtils.setHttpHeader(new RequestParams(url("vmobile/at/gesture/" + service + "/Process.json")));
        // The same device id in every call ties each verify to the pattern that was set.
        params.addBodyParameter("DeviceId", "device-1");
        params.addBodyParameter("Password", password);
        Answer<String> answer = new Answer<String>() { };
        if (setUp) {
            HttpPostUtils.doHttpPostGestureSetUp(params, answer);
        } else {
            HttpPostUtils.doHttpPostGestureChange(params, answer);
        }
        // Only the reply's _Return code is returned.
        return JSONUtils.getString(answer.get(), "_Return", "");
    }

    @Test
    public void nearbyBranchesAreWithinTheDistanceNearestFirst() throws Exception {
        // as LBSBranchesBaseActivity.loadNearbyBranches asks, from the town centre
        JSONArray list = branches("querybranchbydistance", "distance", "10");
        // From 31.386, 120.98 and a distance of "10", five branches are returned.
        assertEquals(5, list.length());
        // Starting at -1 lets the first distance pass; each later one must be no less than the one
        // before and at most 10000 metres.
        long last = -1;
        for (int i = 0; i < list.length(); i++) {
            long meters = Long.parseLong(list.getJSONObject(i).getString("distance"));
            assertTrue(meters >= last && meters <= 10000);
            last = meters;
        }
        assertEquals("B001", list.getJSONObject(0).getJSONObject("branchinfo").getString("branchId"));
    }

    @Test
    public void branchesByNameOrAddress() throws Exception {
        JSONArray list = branches("querybranchbynameoraddress", "nameOrAddress", "花桥");
        assertEquals(2, list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject b = list.getJSONObject(i).getJSONObject("branchinfo");
            // The name and address are joined, so a match in either field passes.
            assertTrue((b.getString("branchName") + b.getString("address")).contains("花桥"));
        }
    }

    private static JSONArray branches(String service, String key, String value) throws Exception {
        RequestParams params = new RequestParams(url("vmobile/at/customerservice/" + service + "/Query.json"));
        // The same position as the nearby query, with the first page and flag false; only the
        // service and its key differ between the two callers.
        params.addBodyParameter("dqlatidude", "31.386");
        params.addBodyParameter("dqlongtitude", "120.98");
        params.addBodyParameter("index", "1");
        params.addBodyParameter("pageNum", "1");
        params.addBodyParameter("flag", "false");
        params.addBodyParameter(key, value);
        Answer<String> answer = new Answer<String>() { };
        HttpPostUtils.doHttpPostbranchQuery(params, answer);
        // A missing List yields null, which assertNotNull reports.
        JSONArray list = JSONUtils.getJSONArray(JSONUtils.getString(answer.get(), "result", ""), "List", null);
        assertNotNull(list);
        return list;
    }

    @Test
    public void divisionsComeFromTheBranches() throws Exception {
        Answer<String> answer = new Answer<String>() { };
        HttpPostUtils.doHttpPostAreaQuery(answer);
        List<String> divisions = JSONUtils.getStringList(JSONUtils.getString(answer.get(), "result", ""), "Division", null);
        // The divisions come back in this order, each appearing once.
        assertEquals(Arrays.asList("玉山镇", "周市镇", "陆家镇", "花桥镇", "张浦镇", "千灯镇"), divisions);
    }
}
