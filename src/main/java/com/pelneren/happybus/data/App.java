/*
 * Describes a downloadable app or game in two forms: an ormdb row of table_app and a Parcelable.
 * Each App wraps an AppInfo that holds its per-device state (status, progress, local version,
 * download type, update flag). Many getters and setters here only forward to that AppInfo, so info
 * must not be null; both constructors create one before anything else. setPkgName keeps the
 * package names of App and AppInfo in step. clone copies fields shallowly but deep-copies info
 * through a Parcel round trip, so a clone's download state can change without touching the
 * original.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBIgnore;
import com.pelneren.ormdb.annotation.DBTable;

@DBTable(name = "table_app")
public class App implements Parcelable, Cloneable {

    /**
     * The package name is the primary key and the only field equals compares.
     */
    @DBField(name = APPINFO_PKG_NAME, id = true)
    public String pkgName;

    @DBField(name = APPINFO_ICON_URL)
    String iconUrl;
    /**
     * Not stored in the table; getScreenshots rebuilds it from screenshotUrls.
     */
    @DBIgnore
    String[] screenshots;
    @DBField(name = APPINFO_NAME)
    String name;
    @DBField(name = APPINFO_DESC)
    String desc;
    @DBField(name = APPINFO_VERSION)
    String version; // 服务器端版本
    @DBField(name = APPINFO_APK_URL)
    String apkUrl; // 下载地址
    @DBField(name = APPINFO_APK_SIZE)
    long apkSize;
    @DBField(name = APPINFO_APP_TYPE)
    int type = TYPE_APP; // 应用类型
    /**
     * Screenshot URLs are stored as one string joined by '|', so "a.png|b.png" yields two entries
     * in getScreenshots.
     */
    @DBField(name = APPINFO_SCREENSHOT_URLS)
    String screenshotUrls;
    @DBField(name = APPINFO_APP_TAG)
    int appTag;

    /**
     * Not stored in table_app; AppInfo has its own table keyed on the same package name.
     */
    @DBIgnore
    AppInfo info;
    /**
     * Stored in the table but neither parcelled nor read back by the Parcel constructor, so it is
     * 0 after a Parcel round trip.
     */
    @DBField(name = APPINFO_SORT)
    int sort_no;

    public static final int TYPE_APP = 0;
    public static final int TYPE_GAME = 1;
    public static final int APP_TAG_NOMAL = 0;
    public static final int APP_TAG_TASK = 1;

    public App() {
        info = new AppInfo();
    }

    /**
     * Reads in the order writeToParcel writes. The fresh AppInfo exists so setPkgName has
     * something to write into. setInfo then replaces it with the parcelled AppInfo, which is null
     * if the writer's info was null.
     */
    public App(Parcel parcel) {
        info = new AppInfo();
        setPkgName(parcel.readString());
        setIconUrl(parcel.readString());
        setName(parcel.readString());
        setDesc(parcel.readString());
        setServerVersion(parcel.readString());
        setApkUrl(parcel.readString());
        setApkSize(parcel.readLong());
        setType(parcel.readInt());
        setScreenshotUrls(parcel.readString());
        setInfo((AppInfo) parcel.readValue(getClass().getClassLoader()));
        setAppTag(parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two apps are equal whenever their package names match, whatever their versions, URLs or
     * download state.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof App) {
            App app = (App) o;
            return pkgName.equals(app.pkgName);
        } else {
            return false;
        }
    }

    public long getApkSize() {
        return apkSize;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public int getAppTag() {
        return appTag;
    }

    public String getDesc() {
        return desc;
    }

    public int getDownloadType() {
        return info.getDownloadType();
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public AppInfo getInfo() {
        return info;
    }

    public String getLocalVersion() {
        return info.getLocalVersion();
    }

    public String getModified() {
        return info.getModified();
    }

    public String getName() {
        return name;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getProgress() {
        return info.getProgress();
    }

    /**
     * Splits on a literal '|', escaped because split takes a regex. When screenshotUrls is null or
     * empty, the array last set or split is returned, which may be null.
     */
    public String[] getScreenshots() {
        if (!TextUtils.isEmpty(screenshotUrls)) {
            screenshots = screenshotUrls.split("\\|");
        }
        return screenshots;
    }

    public String getScreenshotUrls() {
        return screenshotUrls;
    }

    public String getServerVersion() {
        return version;
    }

    /**
     * Maps AppInfo's int status to the enum by ordinal, so status must lie in 0..8; for example, 3
     * gives STATUS_DOWNLOADING. setStatus(AppStatus) stores the ordinal, so the two agree as long
     * as the enum order stays fixed.
     */
    public AppStatus getStatus() {
        return AppStatus.values()[info.getStatus()];
    }

    public int getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Every App returns the same constant, so equal apps always hash alike, but hash-based
     * collections put all apps in one bucket.
     */
    @Override
    public int hashCode() {
        return 0x50;
    }

    /**
     * An app counts as added in every status except STATUS_IDLE, including STATUS_UNINSTALLED.
     */
    public boolean isAdded() {
        return getStatus() != AppStatus.STATUS_IDLE;
    }

    public boolean isNeedUpdate() {
        return info.isNeedUpdate();
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setAppTag(int appTag) {
        this.appTag = appTag;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDownloadType(int type) {
        info.setDownloadType(type);
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setInfo(AppInfo info) {
        this.info = info;
    }

    public void setLocalVersion(String localVersion) {
        info.setLocalVersion(localVersion);
    }

    public void setModified(String modified) {
        info.setModified(modified);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeedUpdate(boolean needUpdate) {
        info.setNeedUpdate(needUpdate);
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
        info.setPkgName(pkgName);
    }

    public void setProgress(int progress) {
        info.setProgress(progress);
    }

    public void setScreenshotUrls(String screenshotUrls) {
        this.screenshotUrls = screenshotUrls;
    }

    public void setScreenshots(String[] screenshots) {
        this.screenshots = screenshots;
    }

    /**
     * This and setVersion write the same version field, which getServerVersion and getVersion both
     * read.
     */
    public void setServerVersion(String version) {
        this.version = version;
    }

    public void setStatus(int status) {
        info.setStatus(status);
    }

    public void setStatus(AppStatus status) {
        info.setStatus(status.ordinal());
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return String
                .format("app{name:%s pkgName:%s version:%s apkSize:%s apkUrl:%s iconUrl:%s}",
                        name, pkgName, version, apkSize, apkUrl, iconUrl);
    }

    /**
     * This order defines the Parcel layout that the Parcel constructor reads. info goes through
     * writeValue, so a null info survives the trip as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeString(iconUrl);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(version);
        dest.writeString(apkUrl);

        dest.writeLong(apkSize);
        dest.writeInt(type);
        dest.writeString(screenshotUrls);
        dest.writeValue(info);
        dest.writeInt(appTag);
    }

    /**
     * super.clone copies fields shallowly, so without this step the clone would share info with
     * the original. Writing info to a Parcel, rewinding to position 0 and reading it back yields
     * an independent AppInfo. The parcel is recycled in finally, so it returns to the pool even if
     * reading throws. On CloneNotSupportedException the method returns null.
     */
    @Override
    public App clone() {
        App app = null;
        try {
            app = (App) super.clone();
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeValue(info);
                parcel.setDataPosition(0);
                app.info = (AppInfo) parcel.readValue(getClass().getClassLoader());
            } finally {
                parcel.recycle();
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return app;
    }

    /** 以下为数据库表字段常量 */

    public static final String APPINFO_PKG_NAME = "appinfo_pkg_name";
    public static final String APPINFO_ICON_URL = "appinfo_icon_url";
    public static final String APPINFO_NAME = "appinfo_name";
    public static final String APPINFO_VERSION = "appinfo_version";
    public static final String APPINFO_DESC = "appinfo_desc";
    public static final String APPINFO_APK_URL = "appinfo_apk_url";
    public static final String APPINFO_APK_SIZE = "appinfo_apk_size";
    public static final String APPINFO_APP_TYPE = "appinfo_app_type";
    public static final String APPINFO_SCREENSHOT_URLS = "appinfo_screenshot_urls";
    public static final String APPINFO_APP_TAG = "appinfo_app_tag";
    public static final String APPINFO_SORT = "sort_no";

    /**
     * Android finds this static CREATOR field by name to rebuild App objects from a Parcel; it
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
        @Override
        public App createFromParcel(Parcel parcel) {
            return new App(parcel);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };

}
