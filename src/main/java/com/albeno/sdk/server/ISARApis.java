/*
 * Declares the calls an implementation must provide, which take strings, integers and flags and
 * return the SDK's model objects, lists of them, an int or a string; two of these calls also need
 * an Android Context.
 */
package com.albeno.sdk.server;

import android.content.Context;

import com.albeno.sdk.model.ISARAnimDownloadRespInfo;
import com.albeno.sdk.model.ISARAppInitInfo;
import com.albeno.sdk.model.ISARRandomInfo;
import com.albeno.sdk.model.ISARScanResponse;

import java.util.List;

public interface ISARApis {

    int checkAppKey(String appKey, String version, String sdkID);

    ISARAppInitInfo initResourceUrls();

    /**
     * Callers may pass any number of tags, or none, and they arrive as an array that may be empty.
     */
    List<ISARRandomInfo> getRandomInfoList(int mode, int size, boolean cache, String... tags);

    List<ISARRandomInfo> getAccountResourceList(int create, int scan, boolean cache);

    List<ISARRandomInfo> getPraiseTopics(int sortType, int pageSize, String getCache, String category, boolean lang);

    /**
     * The list is typed as Object, so callers must check or cast each element.
     */
    List<Object> getPersonalInfoList(int pageIndex, int pageSize, String userID, String platform, boolean showSource);

    ISARScanResponse scanImage(String token, String appID, String isIdentity);

    ISARRandomInfo loadAnimationIcons(Context context, ISARRandomInfo cube);

    /**
     * Needs an Android Context along with the URL string.
     */
    ISARAnimDownloadRespInfo getOnlineAnimationString(Context context, String url);

    String getTemplateFilePath(String path, String filter);
}
