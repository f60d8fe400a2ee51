/*
 * Process-wide singleton that works out the app's storage folders, reads deployment settings from
 * the manifest meta-data, and runs a Baidu location client whose fixes go to java.util.Observable
 * observers. The private constructor fills in the folders and the config, and each getter rebuilds
 * its part lazily when it is still unset. activeLocation only builds and configures the client,
 * and startLocation adds the listener and starts it. MyLocationListenner posts ObserverData with
 * CLIENT_LOCATION_FINISH or CLIENT_LOCATION_FAIL, and drops fixes within 500 of the last one it
 * announced. The entry activity and a plain mode value are also stored here.
 */
package com.pelneren.happybus.system;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.MainActivity;
import com.pelneren.happybus.data.App;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.io.FileHelper;
import com.pelneren.trace.Logger;
import com.pelneren.util.MyLogger;

import java.io.File;
import java.util.List;
import java.util.Observable;

public class ClientManager extends Observable {
    public static final String CLIENT_DIR = "Difi";
    public static final String APK_DIR = "apk";
    public static final String ICON_DIR = "icon";
    public static final String IMAGE_DIR = "image";
    public static final String AUDIO_DIR = "audio";
    public static final String VIDEO_DIR = "video";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile ClientManager instance;
    private static String TAG = "ClientManager";
    Context mContext;
    /**
     * Cached channel number; 0 means "not read yet", so a channel that really is 0 is looked up
     * again on every call.
     */
    int chanelNum = 0;
    String rootDir;
    String apkDir;
    String iconDir;
    String imageDir;
    String audioDir;
    String videoDir;
    MainActivity mEntryActivity = null;
    DifiSystemConfig mDifiSystemConfig;
    boolean isInit = false;

    // ///////////////////////
    // ////////////百度定位///////////
    // ///////////////////////
    private LocationClient mLocationClient;
    /**
     * Last fix announced to observers; it changes only on the first fix or after a move of more
     * than 500, so later fixes are measured from this point.
     */
    public BDLocation mLocation = null;
    private MyLocationListenner myListener = null;
    public static final int CLIENT_LOCATION_FINISH = 303;
    public static final int CLIENT_LOCATION_FAIL = 304;

    public static final int MODE_EXIT = -1;
    public static final int MODE_BACK = 0;
    public static final int MODE_FORE = 1;
    public static final int MODE_MAX = 2;
    /**
     * Holds whatever setMode was given; nothing checks it against the MODE_* values.
     */
    int mode;

    /**
     * Builds the config from the application's meta-data bundle. Any exception is printed and
     * swallowed, so a failure after the object is created leaves the fields not yet read as null.
     */
    private void initDifiSystemConfig() {
        try {
            String packageName = mContext.getPackageName();
            Bundle data = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            mDifiSystemConfig = new DifiSystemConfig();
            mDifiSystemConfig.difiHost = data.getString(DifiSystemConfig.DIFI_HOST);
            mDifiSystemConfig.difiResHost = data.getString(DifiSystemConfig.DIFI_RES_HOST);
            mDifiSystemConfig.difiBusHost = data.getString(DifiSystemConfig.DIFI_BUS_HOST);
            mDifiSystemConfig.difiPortalUrl = data.getString(DifiSystemConfig.DIFI_PORTAL_URL);
            mDifiSystemConfig.ssid = data.getString(DifiSystemConfig.SSID);
            mDifiSystemConfig.weixinShareId = data.getString(DifiSystemConfig.WEIXIN_SHARE_ID);
            // The two-argument getString returns the built-in default when the key is absent, so
            // only these two entries have fallbacks.
            mDifiSystemConfig.difiBoxUrl = data.getString(DifiSystemConfig.DIFI_BOX_URL, "http://difi.example:7077/i/");
            mDifiSystemConfig.reachableUrl = data.getString(DifiSystemConfig.REACHABLE_URL, "http://www.sina.com.cn");
            // City id and name come from string resources, so the CITY_ID and CITY_NAME keys are
            // never read.
            mDifiSystemConfig.cityId = mContext.getString(R.string.city_id);
            mDifiSystemConfig.cityName = mContext.getString(R.string.city_name);

            if (mDifiSystemConfig.difiHost != null && mDifiSystemConfig.difiHost.startsWith("http://")) {
                mDifiSystemConfig.difiHost = mDifiSystemConfig.difiHost.substring("http://".length());
            }

            if (mDifiSystemConfig.difiResHost != null && mDifiSystemConfig.difiResHost.startsWith("http://")) {
                mDifiSystemConfig.difiResHost = mDifiSystemConfig.difiResHost.substring("http://".length());
            }

            if (mDifiSystemConfig.difiBusHost != null && mDifiSystemConfig.difiBusHost.startsWith("http://")) {
                mDifiSystemConfig.difiBusHost = mDifiSystemConfig.difiBusHost.substring("http://".length());
            }

            Logger.logI(TAG, "initDifiSystemConfig", mDifiSystemConfig.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner holder for the config values. Its toString leaves out difiBoxUrl and reachableUrl.
     */
    class DifiSystemConfig {
        public static final String DEFAULT_TIME = "DEFAULT_TIME";
        public static final String DIFI_HOST = "DIFI_HOST";
        public static final String DIFI_PORTAL_URL = "DIFI_PORTAL_URL";
        public static final String DIFI_BUS_HOST = "DIFI_BUS_HOST";
        public static final String DIFI_RES_HOST = "DIFI_RES_HOST";
        public static final String SSID = "SSID";
        public static final String WEIXIN_SHARE_ID = "WEIXIN_SHARE_ID";
        public static final String CLIENT_SHARE_CONTENT = "CLIENT_SHARE_CONTENT";
        public static final String CITY_ID = "CITY_ID";
        public static final String CITY_NAME = "CITY_NAME";
        public static final String DIFI_BOX_URL = "DIFI_BOX_URL";
        public static final String REACHABLE_URL = "REACHABLE_URL";
        public String difiBoxUrl;
        public String reachableUrl;
        public String difiHost;
        public String difiResHost;
        public String difiBusHost;
        public String difiPortalUrl;
        public String ssid;
        public String weixinShareId;
        public String cityId;
        public String cityName;

        @Override
        public String toString() {
            return String.format("DifiSystemConfig{\ndifiHost:%s\ndifiResHost:%s\ndifiBusHost:%s\ndifiPortalUrl:%s" +
                            "\nssid:%s\nweixinShareId:%s\ncityid:%s\ncityName:%s\n}",
                    difiHost, difiResHost, difiBusHost, difiPortalUrl, ssid, weixinShareId, cityId, cityName);
        }
    }

    /**
     * Each config getter runs initDifiSystemConfig on first use, so a getter called before the
     * constructor finishes still reads the manifest.
     */
    public String getDifiHost() {
        if (mDifiSystemConfig == null) {
            initDifiSystemConfig();
        }
        return mDifiSystemConfig.difiHost;
    }

    public String getDifiResHost() {
        if (mDifiSystemConfig == null) {
            initDifiSystemConfig();
        }
        return mDifiSystemConfig.difiResHost;
    }

    public String getDifiBusHost() {
        if (mDifiSystemConfig == null) {
            initDifiSystemConfig();
        }
        return mDifiSystemConfig.difiBusHost;
    }

    public String getDifiSSID() {
        if (mDifiSystemConfig == null) {
            initDifiSystemConfig();
        }
        return mDifiSystemConfig.ssid;
    }

    public String getDifiBoxUrl() {
        if (mDifiSystemConfig == null) {
            initDifiSystemConfig();
        }
        return mDifiSystemConfig.difiBoxUrl;
    }

    public String getReachableUrl() {
        if (mDifiSystemConfig == null) {
            initDifiSystemConfig();
        }
        return mDifiSystemConfig.reachableUrl;
    }

    public String getDifiPortalUrl() {
        if (mDifiSystemConfig == null) {
            initDifiSystemConfig();
        }
        return mDifiSystemConfig.difiPortalUrl;
    }

    public String getWeixinShareId() {
        if (mDifiSystemConfig == null) {
            initDifiSystemConfig();
        }
        return mDifiSystemConfig.weixinShareId;
    }

    public String getCityId() {
        if (mDifiSystemConfig == null) {
            initDifiSystemConfig();
        }
        return mDifiSystemConfig.cityId;
    }

    public String getCityName() {
        if (mDifiSystemConfig == null) {
            initDifiSystemConfig();
        }
        return mDifiSystemConfig.cityName;
    }

    public static ClientManager getInstance() {
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    instance = new ClientManager(MyApplication.getInstans());
                }
            }
        }
        return instance;
    }

    /**
     * Under the instance lock, rebuilds the folder paths and creates the location client if there
     * is none. It does not start locating.
     */
    public void init() {
        synchronized (this) {
            resetRootDir();
            activeLocation();
        }
    }

    public String getRootDir() {
        if (rootDir == null) {
            resetRootDir();
        }
        return rootDir;
    }

    /**
     * Uses the app-specific external files dir when storage is mounted, then falls back to
     * internal files; for example ".../files" gives root ".../files/Difi" and apk folder
     * ".../files/Difi/apk". Every subfolder is created under the root. Errors are only logged at
     * verbose level.
     */
    public void resetRootDir() {
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File externalFilesDir = mContext
                        .getExternalFilesDir(null);
                if (externalFilesDir == null) {
                    externalFilesDir = mContext.getFilesDir();
                }
                rootDir = externalFilesDir == null ? null
                        : externalFilesDir.getAbsolutePath() + "/"
                        + CLIENT_DIR;
            } else {
                File filesDir = mContext.getFilesDir();
                rootDir = filesDir == null ? null : filesDir.getAbsolutePath()
                        + "/" + CLIENT_DIR;
            }
            FileHelper.createFolder(rootDir);
            Logger.logD(TAG, "resetRootDir", "root dir:{}", rootDir);

            apkDir = rootDir + "/" + APK_DIR;
            FileHelper.createFolder(apkDir);
            Logger.logD(TAG, "resetRootDir", "apk dir:{}", apkDir);

            iconDir = rootDir + "/" + ICON_DIR;
            FileHelper.createFolder(iconDir);
            Logger.logD(TAG, "resetRootDir", "icon dir:{}", iconDir);

            imageDir = rootDir + "/" + IMAGE_DIR;
            FileHelper.createFolder(imageDir);
            Logger.logD(TAG, "resetRootDir", "image dir:{}", imageDir);

            audioDir = rootDir + "/" + AUDIO_DIR;
            FileHelper.createFolder(audioDir);
            Logger.logD(TAG, "resetRootDir", "audio dir:{}", audioDir);

            videoDir = rootDir + "/" + VIDEO_DIR;
            FileHelper.createFolder(videoDir);
            Logger.logD(TAG, "resetRootDir", "video dir:{}", videoDir);

        } catch (Exception e) {
            Logger.logV(TAG, "resetRootDir", e.toString());
        }

    }

    /**
     * Clearing the activity stops and drops the location client and forgets the last fix, so the
     * next fix after a restart is announced whatever its distance.
     */
    public void setEntryActivity(MainActivity mMainActivity) {
        this.mEntryActivity = mMainActivity;
        if (this.mEntryActivity == null) {
            stopLoacation();
            mLocation = null;
        }
    }

    /**
     * The folder getters test rootDir, not their own field, because resetRootDir sets all of them
     * together.
     */
    public String getIconDir() {
        if (rootDir == null) {
            resetRootDir();
        }
        return iconDir;
    }

    public String getImageDir() {
        if (rootDir == null) {
            resetRootDir();
        }
        return imageDir;
    }

    public String getAudioDir() {
        if (rootDir == null) {
            resetRootDir();
        }
        return audioDir;
    }

    public String getVideoDir() {
        if (rootDir == null) {
            resetRootDir();
        }
        return videoDir;
    }

    public String getApkDir() {

        if (rootDir == null) {
            resetRootDir();
        }

        return apkDir;
    }

    /**
     * getInt returns 0 when UMENG_CHANNEL is missing or not an int, which keeps the cache in its
     * "unread" state.
     */
    public int getChannelID() {
        if (0 != chanelNum) {
            return chanelNum;
        }
        try {
            String packageName = mContext.getPackageName();
            Bundle data = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            chanelNum = data.getInt("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chanelNum;
    }

    /**
     * Free bytes are turned into whole megabytes by integer division and must be strictly greater
     * than sizeMb. For example 25,000 blocks × 4096 bytes = 102,400,000 bytes → 97 MB, so 96
     * passes and 97 fails. It is false when external storage is not mounted.
     */
    public boolean isAvaiableSpace(int sizeMb) {
        boolean isAvailble = false;
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long availableSpare = (availableBlocks * blockSize) / (1024 * 1024);
            MyLogger.logD(TAG, "剩余空间 availableSpare = " + availableSpare + "M");
            if (availableSpare > sizeMb) {
                isAvailble = true;
            }
        }

        return isAvailble;

    }

    /**
     * Runs only when no client exists. It configures network-only (GPS off), battery-saving,
     * bd09ll coordinates with full address.
     */
    void activeLocation() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(mContext); // 声明LocationClient类
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(false);
            option.setLocationMode(LocationMode.Battery_Saving);
            option.setCoorType("bd09ll");
            option.setAddrType("all");
            mLocationClient.setLocOption(option);
            mLocationClient.requestLocation();
        }
    }

    /**
     * True switches to one-minute periodic fixes through startLocation(false). False removes the
     * listener and stops, but keeps the client object, unlike stopLoacation.
     */
    public void setLocationIsCircle(boolean isCircle) {
        if (mLocationClient != null) {
            if (isCircle) {
                startLocation(false);
            } else {
                if (myListener != null) {
                    mLocationClient.unRegisterLocationListener(myListener);
                    myListener = null;
                }
                mLocationClient.stop();
            }
        }
    }

    /**
     * At most one listener is registered. isStart chooses a 10 ms scan span, otherwise 60,000 ms,
     * and start is called only if the client is not already running. Every call also asks for an
     * immediate fix.
     */
    public void startLocation(boolean isStart) {
        Logger.logI(TAG, "ClientManager", "ClientManager 进入定位开始的方法");
        if (mLocationClient != null) {
            if (myListener == null) {
                myListener = new MyLocationListenner();
                mLocationClient.registerLocationListener(myListener);// 注册监听函数
            }
            if (isStart) {
                mLocationClient.getLocOption().setScanSpan(10);
            } else {
                Logger.logI(TAG, "ClientManager", "ClientManager 定位 getLocOption().setScanSpan(6 * 1000)");
                mLocationClient.getLocOption().setScanSpan(60 * 1000);// 定位的间隔，一分钟一次
            }
            if (!mLocationClient.isStarted()) {
                mLocationClient.start();// 调用此方法开始定位
            }
            mLocationClient.requestLocation();
        } else {
            // activeLocation only creates and configures the client. It neither registers the
            // listener nor starts it, so startLocation runs again on the new client.
            activeLocation();
            startLocation(isStart);
        }
    }

    /**
     * Discards the client entirely, so the next startLocation rebuilds it through activeLocation.
     */
    public void stopLoacation() {
        Logger.logD(TAG, "ClientManager", "ClientManager 进入定位结束的方法");
        if (mLocationClient != null) {
            if (myListener != null) {
                mLocationClient.unRegisterLocationListener(myListener);
            }
            myListener = null;
            mLocationClient.stop();
            mLocationClient = null;
            Logger.logD(TAG, "onReceiveLocation", "location : isStopped");
        }
    }

    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation mBdLocation) {
            // The negated comparison also sends NaN as a failure, along with zero and any latitude
            // at or below 0.000001.
            if (mBdLocation == null || !(mBdLocation.getLatitude() > 0.000001)) {
                ObserverData data = new ObserverData();
                data.what = CLIENT_LOCATION_FAIL;
                // setChanged must come before every notifyObservers, or Observable sends nothing.
                setChanged();
                notifyObservers(data);
                return;
            }
            Logger.logI(TAG, "", "定位完成一次");
            if (ClientManager.this.mLocation != null) {

                /*
                 * 判断定位的位置是否距离不远，相隔500米以内就不发送定位位置变换的消息
                 */
                GeoPoint gp = new GeoPoint((int) (ClientManager.this.mLocation
                        .getLatitude() * 1E6), (int) (ClientManager.this.mLocation
                        .getLongitude() * 1E6));
                GeoPoint gp1 = new GeoPoint((int) (mBdLocation.getLatitude() * 1E6),
                        (int) (mBdLocation.getLongitude() * 1E6));
                double distance = Math.abs(DistanceUtil
                        .getDistance(gp1, gp));
                Logger.logI(TAG, "onReceiveLocation", "两次定位的距离=" + distance);
                // Because mLocation is replaced only here, many small moves of under 500 each are
                // measured from the old point until they add up to more than 500.
                if (distance > 500) {
                    ClientManager.this.mLocation = mBdLocation;
                    ObserverData data = new ObserverData();
                    data.what = CLIENT_LOCATION_FINISH;
                    setChanged();
                    notifyObservers(data);
                } else {
                    Logger.logI(TAG, "onReceiveLocation", "distance is short,distance=" + distance);
                }
            } else {
                ClientManager.this.mLocation = mBdLocation;
                ObserverData data = new ObserverData();
                data.what = CLIENT_LOCATION_FINISH;
                setChanged();
                notifyObservers(data);
            }
        }

        @Override
        public void onReceivePoi(BDLocation bdLocation) {
        }
    }

    /**
     * Runs only once, inside getInstance. Location is not set up until init or startLocation is
     * called.
     */
    private ClientManager(Context mContext) {
        this.mContext = mContext;
        resetRootDir();
        initDifiSystemConfig();
    }

    public String getDataBasePath(String name) {
        File dbPath = mContext.getDatabasePath(name);
        return dbPath.getAbsolutePath();

    }

    /**
     * Joins package name and server version, for example pkgName "a.b" and version 12 give
     * "<apkDir>/a.b_12.apk".
     */
    public String getDownloadAkpPath(App app) {
        return getApkDir() + "/" + app.pkgName + "_" + app.getServerVersion()
                + ".apk";
    }

    public MainActivity getEntryActivity() {
        return mEntryActivity;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Looks only at the top running task. It is true when that task's top activity belongs to this
     * package and its component string does not contain "BusSignalActivity".
     */
    public boolean isForeground() {
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(1);
        if (!runningTaskInfos.isEmpty()) {
            ComponentName topActivity = runningTaskInfos.get(0).topActivity;
            String packageName = mContext.getPackageName();
            return topActivity.getPackageName().equals(packageName)
                    && !topActivity.toString().contains("BusSignalActivity");
        }
        return false;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

}
