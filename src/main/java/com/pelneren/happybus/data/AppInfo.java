/*
 * Holds an app's per-device state: status, download type, progress, local version, a modified
 * value and an update flag. It is stored as rows of table_app_info keyed by package name and is
 * carried across Parcels. App wraps one instance, forwards its state getters and setters here, and
 * clones it by parcelling it. writeToParcel and the Parcel constructor must agree on field order.
 * isNeedUpdate travels through writeValue and readValue as a boxed Boolean, not as an int.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBTable;

@DBTable(name = "table_app_info")
public class AppInfo implements Parcelable, Cloneable {

    @DBField(name = INFO_PKG_NAME, id = true)
    public String pkgName;

    /**
     * Holds an AppStatus ordinal that App.getStatus converts back to the enum; the default 0 is
     * STATUS_IDLE.
     */
    @DBField(name = INFO_STATUS)
    int status; // 状态
    @DBField(name = INFO_DOWNLOADTYPE)
    int downloadType; // 下载类型
    @DBField(name = INFO_LOCALVERSION)
    String localVersion;
    @DBField(name = INFO_MODIFIED)
    String modified;
    // 下载进行中
    @DBField(name = INFO_PROGRESS)
    int progress;
    @DBField(name = INFO_IS_UPDATABLE)
    boolean isNeedUpdate; // 是否已安装并需要更新

    public AppInfo() {
    }

    /**
     * Reads in writeToParcel's order: int, two strings, boxed Boolean, string, two ints. The
     * Boolean is unboxed when passed to setNeedUpdate; writeToParcel always writes a non-null
     * value there because it boxes a primitive.
     */
    public AppInfo(Parcel parcel) {
        ClassLoader classLoader = getClass().getClassLoader();
        setDownloadType(parcel.readInt());
        setLocalVersion(parcel.readString());
        setModified(parcel.readString());
        setNeedUpdate((Boolean) parcel.readValue(classLoader));
        setPkgName(parcel.readString());
        setProgress(parcel.readInt());
        setStatus(parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public String getModified() {
        return modified;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }

    public boolean isNeedUpdate() {
        return isNeedUpdate;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public void setLocalVersion(String localVersion) {
        this.localVersion = localVersion;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public void setNeedUpdate(boolean needUpdate) {
        isNeedUpdate = needUpdate;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // The string includes neither progress nor isNeedUpdate.
        return String
                .format("AppInfo{ pkgName:%s downloadType:%s status:%s localVersion:%s modified:%s }",
                        pkgName, downloadType, status, localVersion, modified);
    }

    /**
     * This order is the Parcel layout that the Parcel constructor depends on; moving any write
     * here requires the same move there.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(downloadType);
        parcel.writeString(localVersion);
        parcel.writeString(modified);
        parcel.writeValue(isNeedUpdate);
        parcel.writeString(pkgName);
        parcel.writeInt(progress);
        parcel.writeInt(status);
    }

    /**
     * Android finds this static CREATOR field by name to rebuild AppInfo objects from a Parcel,
     * including inside App's writeValue/readValue round trip.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel parcel) {
            return new AppInfo(parcel);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    public static final String INFO_PKG_NAME = "info_pkg_name";
    public static final String INFO_STATUS = "info_status";
    public static final String INFO_DOWNLOADTYPE = "info_downloadType";
    public static final String INFO_LOCALVERSION = "info_localVersion";
    public static final String INFO_MODIFIED = "info_modified";
    public static final String INFO_PROGRESS = "info_progress";
    public static final String INFO_IS_UPDATABLE = "info_is_updatable";
    public static final String INFO_IS_TASK = "info_is_task";

}
