/*
 * Tests the native UI plugin's calls as Home's page makes them. Each test runs a call through the
 * plugin manager, then plays the user's or the system's part: activity results handed to Home,
 * clicks in dialogs and popups, and files written where the camera would write. It then checks the
 * answer sent to the callback id, the Intent sent out of the app, or the activity left on top.
 * Contacts is a content provider registered under the contacts authority, so contact picking reads
 * one known contact and number.
 */
package com.zalreria.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.lbs.LBSBranchesBaseActivity;
import org.robolectric.RuntimeEnvironment;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import com.webank.mbank.web.BrowserActivity;
import com.yitong.ksrcb.mbank.android.R;
import com.zalreria.ksrcb.ui.WebViewActivity;
import com.zalreria.ksrcb.view.CustomProgressView;
import com.zalreria.utils.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.shadows.ShadowToast;

import com.google.zxing.zxing.CaptureActivity;
import com.zalreria.ksrcb.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CCNativeUITest {

    /** The phone's contacts: one contact with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Phone-number queries return one NUMBER column. They get a row only when the first
            // selection argument is "7", the contact id the test picks; any other id gets an empty
            // cursor.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
                if ("7".equals(selectionArgs[0])) {
                    c.addRow(new Object[] { "+86 139-1234-5678" });
                }
                return c;
            }
            // Every other query, such as the picked contact's own URI, returns one row with that
            // URI's last segment as id and a fixed display name.
            MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
            c.addRow(new Object[] { uri.getLastPathSegment(), "Wang Fang" });
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aPickedContactAnswersItsNameAndChosenNumber() throws Exception {
        AppHarness h = AppHarness.atHome();
        // The provider is registered after Home is up but before the call, so the plugin's queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        h.exec("CCNativeUI", "selectContact", "contact", "[]");
        Intent pick = h.externalIntents().get(h.externalIntents().size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Home receives contact 7 as if the picker had returned it.
        shadowOf(h.home()).callOnActivityResult(18801, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        h.idle();
        // This clicks the first entry of the list dialog the plugin shows for choosing a number.
        // The provider gives only one number, so there is only one entry.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        h.idle();
        JSONObject contact = new JSONObject(h.answer("contact").getString("Value"));
        assertEquals("Wang Fang", contact.getString("Name"));
        // The stored "+86 139-1234-5678" comes back without the country prefix, spaces or dashes.
        assertEquals("13912345678", contact.getString("Phone"));
    }

    @Test
    public void aScannedCodeAnswersItsTextAfterTheCameraIsGranted() throws Exception {
        AppHarness h = AppHarness.atHome();
        h.exec("CCNativeUI", "scanQRCode", "scan", "[]");
        // The camera permission is granted by the time the scanner is on top.
        assertEquals(PackageManager.PERMISSION_GRANTED, h.app.checkSelfPermission(Manifest.permission.CAMERA));
        CaptureActivity capture = (CaptureActivity) h.top();
        // closeWithResult is private, so reflection calls it with the code format and text the
        // scanner would report.
        ReflectionHelpers.callInstanceMethod(capture, "closeWithResult", ClassParameter.from(String.class, "QR_CODE"),
                ClassParameter.from(String.class, "https://example.com/pay?order=42"));
        h.idle();
        JSONObject r = h.answer("scan");
        assertEquals(0, r.getInt("ErrorCode"));
        assertEquals("https://example.com/pay?order=42", r.getString("Value"));
    }

    @Test
    public void aWebPageOpensWithItsTitleAndAnswersWhenClosed() throws Exception {
        AppHarness h = AppHarness.atHome();
        h.exec("CCNativeUI", "openWebView", "web", "[\"" + h.server.url() + "vmobile/app/pmobile/index.html\",\"Notice\"]");
        WebViewActivity page = (WebViewActivity) h.top();
        // The title, given as the second argument, reaches the page as its ACTION_PASS_PARAMS
        // extra.
        assertEquals("Notice", page.getIntent().getStringExtra("ACTION_PASS_PARAMS"));
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.webView);
        // A true result means the web view does not load the tel: link and the app handles it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:96079"));
        h.idle();
        Intent dial = h.externalIntents().get(h.externalIntents().size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction()); // a page's number is dialled by the user, not called
        assertEquals("tel:96079", dial.getDataString());
        // Closing the page is what makes the web call answer with ErrorCode 0.
        page.finish();
        h.idle();
        assertEquals(0, h.answer("web").getInt("ErrorCode"));
    }

    @Test
    public void theProgressViewClosesWhenThePageHidesProgress() throws Exception {
        AppHarness h = AppHarness.atHome();
        h.exec("CCNativeUI", "openProgressView", "progress", "[]");
        assertTrue(h.top() instanceof CustomProgressView);
        // hideProgressView is sent without a callback id. It closes the progress screen, and only
        // the original progress call answers.
        h.exec("CCNativeUI", "hideProgressView", "[]");
        assertEquals(h.home(), h.top());
        assertEquals(0, h.answer("progress").getInt("ErrorCode"));
    }

    /**
     * Value carries the image bytes as Base64 with the DEFAULT flags, and this decodes them into a
     * Bitmap.
     */
    static Bitmap answeredPhoto(JSONObject r) throws Exception {
        byte[] jpeg = Base64.decode(r.getString("Value"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void aTakenPhotoComesBackScaledBelowAThousandPixels() throws Exception {
        AppHarness h = AppHarness.atHome();
        h.exec("CCNativeUI", "takePhoto", "photo", "[2400,800]");
        Intent camera = h.externalIntents().get(h.externalIntents().size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to a content URI under the app's provider authority, not to
        // a plain file URI.
        assertEquals("com.yitong.ksrcb.mbank.android.provider", output.getAuthority());

        CCNativeUI plugin = (CCNativeUI) h.pluginManager().getPlugin("CCNativeUI");
        // This plays the camera's part by writing a 2400 by 800 JPEG to the file behind that URI
        // before the result arrives.
        FileOutputStream out = new FileOutputStream(plugin.photoFile);
        Bitmap.createBitmap(2400, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The null data is what a camera returns after writing to EXTRA_OUTPUT, so the plugin
        // reads its own file.
        shadowOf(h.home()).callOnActivityResult(18833, Activity.RESULT_OK, null);
        Bitmap photo = answeredPhoto(h.answer("photo"));
        // Both sides come back divided by three: 2400 gives 800, and 800 gives 266 with the
        // fraction dropped.
        assertEquals(800, photo.getWidth());
        assertEquals(266, photo.getHeight());
    }

    @Test
    public void anAvatarPickedFromTheGalleryComesBackSquare() throws Exception {
        AppHarness h = AppHarness.atHome();
        h.exec("CCNativeUI", "modifyAvatar", "avatar", "[]");
        CCNativeUI plugin = (CCNativeUI) h.pluginManager().getPlugin("CCNativeUI");
        // The call first shows a chooser popup, and its album button is what sends the GET_CONTENT
        // request.
        assertTrue(plugin.photoPickedWindow.isShowing());
        plugin.photoPickedWindow.getContentView().findViewById(R.id.select_photo_album).performClick();
        h.idle();
        assertEquals(Intent.ACTION_GET_CONTENT, h.externalIntents().get(h.externalIntents().size() - 1).getAction());

        File picture = File.createTempFile("picked", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A 640 by 480 picture is returned as the picked file, and the answer is a 200 by 200
        // square.
        shadowOf(h.home()).callOnActivityResult(CCNativeUI.PHOTO_PICKED_WITH_DATA, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Bitmap avatar = answeredPhoto(h.answer("avatar"));
        assertEquals(200, avatar.getWidth());
        assertEquals(200, avatar.getHeight());
    }

    @Test
    public void sharingToWeChatSaysItIsNotInstalled() throws Exception {
        AppHarness h = AppHarness.atHome();
        JSONObject r = new JSONObject(h.exec("CCNativeUI", "shareWebpageToTimeline", "[\"https://example.com/\",\"Title\",\"Text\"]").getMessage());
        // ErrorCode 4 comes with the not-installed text, and the same text is shown as a toast.
        assertEquals(4, r.getInt("ErrorCode"));
        assertEquals(h.app.getString(R.string.nativeui_wechat_not_installed), r.getString("ErrorMessage"));
        assertEquals(r.getString("ErrorMessage"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWebSdkOpensItsBrowserWithTheCallersParameters() throws Exception {
        AppHarness h = AppHarness.atHome();
        // Of the four arguments, the first and last reach the browser as user_id and app_id.
        h.exec("CCNativeUI", "launchWeSDK", "[\"user7\",\"nonce1\",\"sig1\",\"app1\"]");
        BrowserActivity browser = h.shown(BrowserActivity.class);
        assertEquals("user7", browser.getIntent().getStringExtra("user_id"));
        assertEquals("app1", browser.getIntent().getStringExtra("app_id"));
    }

    @Test
    public void walkingDirectionsWithoutTheMapAppOpenTheWebPageAtTheBranch() throws Exception {
        AppHarness h = AppHarness.atHome();
        // With checkActivities(true), starting an activity fails when nothing resolves the Intent.
        // A browser that takes http links is therefore registered, so the walking route can open
        // as a web page.
        shadowOf(h.app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(h.app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(h.app.getPackageManager()).addIntentFilterForActivity(browser, web);

        h.exec("CCNativeUI", "showNavigation", "[\"31.44\",\"121.0\",\"周市支行\",\"31.45\",\"121.01\"]");
        shadowOf(h.app).getLatestPopupWindow().getContentView().findViewById(R.id.branch_walk_query).performClick();
        h.idle();
        // The origin is the first coordinate pair, labelled as the current position. The
        // destination is the branch name with the second pair, followed by walking mode, region
        // from CBuildConfig.city, and src from the app name.
        assertEquals("http://api.map.baidu.com/direction?origin=latlng:31.44,121.0|name:当前位置"
                + "&destination=name:周市支行|latlng:31.45,121.01&mode=walking&region=" + CBuildConfig.city
                + "&output=html&src=" + h.app.getString(R.string.app_name),
                h.externalIntents().get(h.externalIntents().size() - 1).getDataString());
    }

    @Test
    public void theBranchFinderSendsTheChosenBranchToThePageAndAnswers() throws Exception {
        // The last known network location is set before Home starts, so the branch finder has a
        // position at 31.44, 121.0.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.44);
        here.setLongitude(121.0);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        final AppHarness h = AppHarness.atHome();
        // The argument is one string holding JSON, so JSONObject.quote escapes it to sit inside
        // the array.
        h.exec("CCNativeUI", "openBranches", "branches", "[" + JSONObject.quote("{\"branchType\":\"\",\"orderType\":\"1\"}") + "]");
        final LBSBranchesBaseActivity finder = (LBSBranchesBaseActivity) h.top();
        final ListView list = (ListView) finder.findViewById(R.id.fragment_listview);
        // Branches load asynchronously, so the test waits until the list has at least one row.
        assertTrue(h.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        // This builds the first row and clicks its info area, as a tap on that branch.
        list.getAdapter().getView(0, null, list).findViewById(R.id.branch_info_ll).performClick();
        // String.valueOf turns a null URL into "null", so the check cannot throw before anything
        // is loaded.
        assertTrue(h.runUntil(() -> String.valueOf(h.lastLoadedUrl()).contains("showlbsdetails"), 10000));
        assertTrue(h.lastLoadedUrl().contains("周市自助银行"));
        assertEquals(0, h.answer("branches").getInt("ErrorCode"));
    }

    @Test
    public void thePageOpensHomesSidebarAndExitsTheApp() throws Exception {
        AppHarness h = AppHarness.atHome();
        // slidingMenu is Home's private field, read by reflection.
        SlidingMenu sidebar = ReflectionHelpers.getField(h.home(), "slidingMenu");
        assertEquals(0, new JSONObject(h.exec("CCNativeUI", "showSideBar", "[]").getMessage()).getInt("ErrorCode"));
        assertTrue(sidebar.isMenuShowing());
        h.exec("CCNativeUI", "exitApp", "[]");
        // exitApp destroys Home itself, not just the page.
        assertTrue(h.home().isDestroyed());
    }
}
