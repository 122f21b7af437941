/*
 * Runs the web page's file chooser. onOpenFile shows a bottom popup whose photo and video buttons
 * depend on the accepted MIME types. onClick starts the gallery picker or the camera, asking for
 * runtime permissions first on Android 6 and later. handleResult receives the activity results and
 * passes one Uri, or null for nothing chosen, to BrowserActivity.onFileChosen. The resultHandled
 * flag, shared with ChooserDismissListener, keeps a handled result from being followed by a second
 * null when the popup closes. An optional UriResolver can withhold any chosen Uri or take it over.
 */
package com.webank.mbank.web;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.webank.mbank.web.util.PermissionUtils;
import com.webank.mbank.web.webview.OpenFileListener;

import java.io.File;

/**
 * 文件选择辅助类
 *
 */

public class FileChooserHelper implements View.OnClickListener, BrowserActivity.ActivityResultListener, OpenFileListener {

    /**
     * Host activity; the permission callbacks also read it for their dialogs and toasts.
     */
    BrowserActivity activity;
    /**
     * Every result handler sets this to true before releasing the popup. While it is false,
     * ChooserDismissListener treats the popup closing as a cancel and delivers null.
     */
    boolean resultHandled = false;
    /**
     * Created again on each permission request so that forwardPermissionResult has a target; null
     * until the first request.
     */
    private PermissionUtils permissionHelper;

    private String photoPath;
    /**
     * File path of the last video capture; handleResult turns it into a file Uri for request code
     * 124.
     */
    private String videoPath;
    private UriResolver uriResolver;
    /**
     * The open chooser popup, or null; ChooserDismissListener also clears it.
     */
    CustomPopWindow popWindow;

    public FileChooserHelper(BrowserActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds root/dir/millis.extension, using external storage when it is mounted and the app
     * cache dir otherwise. For example, dir video, extension mp4 and a clock of 12345 ms give
     * root/video/12345.mp4.
     */
    private String buildFilePath(String dir, String extension) {
        String fileName = createTimestampName() + "." + extension;
        String filePath;
        if(isExternalStorageMounted()) {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dir + "/" + fileName;
        } else {
            filePath = activity.getCacheDir().getAbsolutePath() + "/" + dir + "/" + fileName;
        }
        return filePath;
    }

    /**
     * Below Android 6 the camera permission is granted at install, so recording starts at once.
     * Otherwise CameraPermissionCallback starts it after the CAMERA grant, under request code
     * 9876.
     */
    private void requestVideoCapture() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            launchVideoCapture();
        } else {
            permissionHelper = new PermissionUtils();
            permissionHelper.checkAndRequest(activity, 9876, new CameraPermissionCallback(this), Manifest.permission.CAMERA);
        }
    }


    /**
     * Delivers cameraUri, saved by buildImageCaptureIntent, rather than the returned intent,
     * because the camera wrote into that MediaStore row. RESULT_SINGLE matches no case, so the
     * resolver owns the file and nothing is delivered.
     */
    private void handleCameraResult(int resultCode) {
        // Set before releasePopup below so that the dismiss listener does not send a second, null
        // result.
        resultHandled = true;
        if(resultCode == Activity.RESULT_OK) {
            switch (resolveUriType(cameraUri)) {
                case UriResolver.RESULT_NONE:
                    deliverFileUri((Uri) null);
                    break;
                case UriResolver.RESULT_DEFAULT:
                    deliverFileUri(cameraUri);
            }
        } else {
            notifyCancelled();
        }
        releasePopup();
    }

    /**
     * A cancel or a missing intent counts as nothing chosen; otherwise the picked content Uri goes
     * through the resolver, as camera results do.
     */
    private void handleGalleryResult(int resultCode, Intent intent) {
        resultHandled = true;
        Uri result = resultCode == Activity.RESULT_CANCELED || intent == null ? null : intent.getData();
        if (result == null) {
            releasePopup();
            deliverFileUri((Uri) null);
        } else {
            switch (resolveUriType(result)) {
                case UriResolver.RESULT_DEFAULT:
                    deliverFileUri(result);
                    break;
                case UriResolver.RESULT_NONE:
                    deliverFileUri((Uri) null);
            }
            releasePopup();
        }
    }

    /**
     * Handles the video recorder's result, using the file Uri built from videoPath; any result
     * code other than OK delivers null.
     */
    private void handleCaptureResult(int resultCode, Uri result) {
        resultHandled = true;
        if (resultCode == Activity.RESULT_OK) {
            switch (resolveUriType(result)) {
                case UriResolver.RESULT_NONE:
                    deliverFileUri((Uri) null);
                    break;
                case UriResolver.RESULT_DEFAULT:
                    deliverFileUri(result);
            }
        } else {
            notifyCancelled();
        }
        releasePopup();
    }

    private void setupChooserButtons(View contentView, String[] acceptTypes) {
        boolean showImg = false;
        boolean showVideo = false;
        if (acceptTypes != null && acceptTypes.length > 0) {
            for (String i : acceptTypes) {
                if (i != null && i.contains("image")) {
                    showImg = true;
                }
                if (i != null && i.contains("video")) {
                    showVideo = true;
                }
            }
        }

        Button img_album = (Button) contentView.findViewById(R.id.select_photo_from_album);
        Button img_camera = (Button) contentView.findViewById(R.id.select_photo_from_camera);
        Button video_album = (Button) contentView.findViewById(R.id.select_video_from_album);
        Button video_camera = (Button) contentView.findViewById(R.id.select_video_from_camera);
        if (!showImg) {
            img_album.setVisibility(View.GONE);
            img_camera.setVisibility(View.GONE);
        }

        if (!showVideo) {
            video_album.setVisibility(View.GONE);
            video_camera.setVisibility(View.GONE);
        }

        img_album.setOnClickListener(this);
        img_camera.setOnClickListener(this);
        video_album.setOnClickListener(this);
        video_camera.setOnClickListener(this);

        contentView.findViewById(R.id.cancel).setOnClickListener(this);
    }

    /**
     * Creates any missing directories above filePath before a capture app is asked to write there.
     */
    private void createParentDirs(String filePath) {
        File f = new File(filePath);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
    }

    private void startImagePicker(String[] acceptTypes) {
        Intent imgIntent = createGetContentIntent("image/*");
        activity.startActivityForResult(Intent.createChooser(imgIntent, activity.getString(R.string.weweb_select)), 122);
    }

    private Intent createGetContentIntent(String acceptType) {
        Intent imgIntent = new Intent(Intent.ACTION_GET_CONTENT);
        imgIntent.setType(acceptType);
        imgIntent.addCategory(Intent.CATEGORY_OPENABLE);
        return imgIntent;
    }

    /**
     * On Android 6 and later, photo capture asks for CAMERA and WRITE_EXTERNAL_STORAGE, and
     * VideoPermissionCallback launches the camera once they are granted.
     */
    private void requestPhotoCapture() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            launchCameraCapture();
        } else {
            permissionHelper = new PermissionUtils();
            permissionHelper.checkAndRequest(activity, 9876, new VideoPermissionCallback(this), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void hidePopup() {
        popWindow.hideContent();
    }

    /**
     * Called directly below Android 6, or from CameraPermissionCallback.onGranted; registers this
     * helper with the activity and records under request code 124.
     */
    final void launchVideoCapture() {
        Intent videoCapture = buildVideoCaptureIntent();
        activity.addJsBridge(this);
        activity.startActivityForResult(videoCapture, 124);
    }

    /**
     * Called directly below Android 6, or from VideoPermissionCallback.onGranted; starts the
     * camera under request code 123.
     */
    final void launchCameraCapture() {
        Intent imageCapture = buildImageCaptureIntent();
        activity.startActivityForResult(imageCapture, 123);
    }

    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    private String createTimestampName() {
        long time = System.currentTimeMillis();
        return "" + time;
    }

    private void startVideoPicker() {
        Intent imgIntent = createGetContentIntent("video/*");
        activity.startActivityForResult(Intent.createChooser(imgIntent, activity.getString(R.string.weweb_select_video)), 122);
    }

    private void notifyCancelled() {
        deliverFileUri((Uri) null);
    }

    /**
     * The null check makes calls after the first do nothing, since results and permission
     * callbacks can each try to release the popup.
     */
    final void releasePopup() {
        if (popWindow != null) {
            popWindow.dismiss();
            popWindow = null;
        }
    }

    /**
     * Sets videoPath and creates its directories first. With mounted storage, a fresh path goes
     * into a new MediaStore video row whose Uri becomes EXTRA_OUTPUT; without mounted storage, the
     * row gets only a display name.
     */
    private Intent buildVideoCaptureIntent() {
        videoPath = buildFilePath("video", "mp4");
        createParentDirs(videoPath);

        //启动系统录像的activity
        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        //设置拍摄的质量 0：最低质量，1：最高质量
        videoCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        ContentValues values = new ContentValues(2);
        if(isExternalStorageMounted()) {
            videoPath = buildFilePath("video", "mp4");
            createParentDirs(videoPath);
            values.put(MediaStore.Video.Media.DATA, videoPath);
        } else {
            values.put(MediaStore.Video.Media.DISPLAY_NAME, createTimestampName() + ".mp4");
        }
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // The recorder writes into this MediaStore row, whose file is videoPath.
        Uri videoUri = activity.getContentResolver().insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        return videoCaptureIntent;
    }

    /**
     * MediaStore image row created for the last photo capture; handleCameraResult delivers it on
     * success.
     */
    private Uri cameraUri;

    /**
     * If no app handles ACTION_IMAGE_CAPTURE, returns the bare intent and leaves cameraUri from
     * any earlier capture unchanged.
     */
    private Intent buildImageCaptureIntent() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if( i.resolveActivity(activity.getPackageManager() ) != null ) {
            ContentValues values = new ContentValues(2);

            if(isExternalStorageMounted()) {
                photoPath = buildFilePath("photo", "jpg");
                createParentDirs(photoPath);
                values.put(MediaStore.Images.Media.DATA, photoPath);
            } else {
                values.put(MediaStore.Images.Media.DISPLAY_NAME, createTimestampName() + ".jpeg");
            }
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraUri = activity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            i.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        }
        return i;
    }

    /**
     * Without a resolver, every Uri is delivered as it is (RESULT_DEFAULT).
     */
    public int resolveUriType(Uri result) {
        return uriResolver != null ? uriResolver.resolveUriType(result) : UriResolver.RESULT_DEFAULT;
    }

    // 请求码: 123 拍照, 124 录像, 122 从相册选择
    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        // Request 123 is tested on its own, then 124 and 122 as a pair; the codes differ, so at
        // most one handler runs.
        if (requestCode == 123) {
            handleCameraResult(resultCode);
        }
        if (requestCode == 124) {
            // Builds the result from the saved videoPath, not from the returned intent.
            handleCaptureResult(resultCode, Uri.fromFile(new File(videoPath)));
        } else if (requestCode == 122) {
            handleGalleryResult(resultCode, data);
        }
    }

    /**
     * The activity must forward its permission results here; before any request, this does
     * nothing.
     */
    public void forwardPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if(permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    public void setUriResolver(UriResolver resolver) {
        this.uriResolver = resolver;
    }

    public void deliverFileUri(Uri uri) {
        activity.onFileChosen(uri);
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        activity.addJsBridge(this);
        if (vId == R.id.select_photo_from_album) {
            startImagePicker(acceptTypes);
            hidePopup();
        } else if (vId == R.id.select_photo_from_camera) {
            requestPhotoCapture();
            hidePopup();
        } else if (vId == R.id.select_video_from_album) {
            startVideoPicker();
            hidePopup();
        } else if (vId == R.id.select_video_from_camera) {
            requestVideoCapture();
            hidePopup();
        } else if (vId == R.id.cancel) {
            // Leaving resultHandled false lets ChooserDismissListener report null when the popup
            // closes.
            resultHandled = false;
            releasePopup();
        }
    }

    /**
     * Accept types from the latest onOpenFile, read again when the photo album button is clicked.
     */
    private String[] acceptTypes;

    @Override
    public void onOpenFile(String[] acceptTypes) {

        this.acceptTypes = acceptTypes;

        View contentView = activity.getLayoutInflater().inflate(R.layout.webank_layout_pic, null);
        setupChooserButtons(contentView, acceptTypes);

        // Reset before the popup is shown, so each new chooser session starts unhandled.
        resultHandled = false;
        popWindow = new CustomPopWindow.PopupWindowBuilder(activity)
                .setDimBackground(true)
                .setDimAlpha(0.5f)
                .setAnchorView(contentView)
                .setDimColor(activity.getAppConfig().navBarColor)
                .setOutsideTouchable(false)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)//宽高
                .setDismissListener(new ChooserDismissListener(this))
                .build();
        // Shown at the bottom-left of the activity's h5_app_root view, with no offset.
        popWindow.showAtLocation(activity.findViewById(R.id.h5_app_root), Gravity.BOTTOM | Gravity.LEFT, 0, 0);

    }

    /**
     * 一个可扩展的协议接口，用来解析uri数据，注入到文件选择器又添加额外的功能
     */
    public interface UriResolver {
        int RESULT_NONE = 0;//不传递文件,按未选择处理
        int RESULT_SINGLE = 1;//由解析方自行处理,选择器不再传递该文件
        int RESULT_DEFAULT = 2;//按默认方式将选择的文件传递出去

        /**
         * 对选择的media数据进行校验
         * @param data 选择的文件uri
         * @return 一个标记 {@link UriResolver#RESULT_NONE} {@link UriResolver#RESULT_SINGLE}  {@link UriResolver#RESULT_DEFAULT}
         */
        int resolveUriType(Uri data);
    }
}
