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
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.zxing.zxing.CaptureActivity;
import com.zalreria.ksrcb.AppHarness;
import com.zalreria.ksrcb.guide.ViewPagerActivity;

import org.apache.cordova.PluginResult;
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

    /** The app started, its page ready and the first-run guide closed: Home in front. */
    static AppHarness start() throws Exception {
        AppHarness h = AppHarness.start();
        ViewPagerActivity guide = h.shown(ViewPagerActivity.class);
        if (guide != null) {
            guide.finish();
        }
        h.idle();
        assertEquals(h.home(), h.top());
        return h;
    }

    static JSONObject value(PluginResult r) throws Exception {
        return new JSONObject(r.getMessage());
    }

    /** The phone's contacts: one contact with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
                if ("7".equals(selectionArgs[0])) {
                    c.addRow(new Object[] { "+86 139-1234-5678" });
                }
                return c;
            }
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
        AppHarness h = start();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        h.exec("CCNativeUI", "selectContact", "contact", "[]");
        Intent pick = h.externalIntents().get(h.externalIntents().size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        shadowOf(h.home()).callOnActivityResult(18801, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        h.idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        h.idle();
        PluginResult r = h.awaitResult("contact", 1000);
        JSONObject contact = new JSONObject(value(r).getString("Value"));
        assertEquals("Wang Fang", contact.getString("Name"));
        assertEquals("13912345678", contact.getString("Phone"));
    }

    @Test
    public void aScannedCodeAnswersItsTextAfterTheCameraIsGranted() throws Exception {
        AppHarness h = start();
        h.exec("CCNativeUI", "scanQRCode", "scan", "[]");
        assertEquals(PackageManager.PERMISSION_GRANTED, h.app.checkSelfPermission(Manifest.permission.CAMERA));
        CaptureActivity capture = (CaptureActivity) h.top();
        ReflectionHelpers.callInstanceMethod(capture, "c", ClassParameter.from(String.class, "QR_CODE"),
                ClassParameter.from(String.class, "https://example.com/pay?order=42"));
        h.idle();
        PluginResult r = h.awaitResult("scan", 1000);
        assertEquals(0, value(r).getInt("ErrorCode"));
        assertEquals("https://example.com/pay?order=42", value(r).getString("Value"));
    }
}
