/*
 * Carries the details of an app update package as a Parcelable so it can travel inside Intents or
 * Bundles: one int size and five strings. writeToParcel and CREATOR.createFromParcel must handle
 * the fields in the same order, because a Parcel is read back by position and not by name.
 */
package com.zalreria.ksrcb.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class AppUpdateInfo implements Parcelable {

    public int appApkSize;
    public String appApkName;
    public String appApkUrl;
    public String appApkDesc;
    public String appApkLastVer;
    public String appApkForVer;

    public static final Creator<AppUpdateInfo> CREATOR = new Creator<AppUpdateInfo>() {
        @Override
        public AppUpdateInfo createFromParcel(Parcel source) {
            AppUpdateInfo appUpdateInfo = new AppUpdateInfo();
            // Reads in exactly the order writeToParcel writes: the int first, then name, url,
            // desc, last ver and for ver; adding or moving a field means changing both sides
            // together.
            appUpdateInfo.appApkSize = source.readInt();
            appUpdateInfo.appApkName = source.readString();
            appUpdateInfo.appApkUrl = source.readString();
            appUpdateInfo.appApkDesc = source.readString();
            appUpdateInfo.appApkLastVer = source.readString();
            appUpdateInfo.appApkForVer = source.readString();
            return appUpdateInfo;
        }

        @Override
        public AppUpdateInfo[] newArray(int size) {
            return new AppUpdateInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appApkSize);
        dest.writeString(appApkName);
        dest.writeString(appApkUrl);
        dest.writeString(appApkDesc);
        dest.writeString(appApkLastVer);
        dest.writeString(appApkForVer);
    }
}
