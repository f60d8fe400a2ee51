/*
 * Static helpers that act on installed Android packages through PackageManager and intents:
 * launching, opening the settings details page, installing and uninstalling APKs, and adding or
 * removing launcher shortcuts by broadcast. The query methods (icon, version, package name of an
 * archive, APK size, cache size, install location) share one pattern: a null argument or any
 * exception yields a default of null, 0 or -1 instead of throwing. Both createShortCut overloads
 * call hasShortcut first, which reads the launcher's favorites provider by title, so a shortcut is
 * broadcast only when no favorite with that title is found. No state is kept between calls.
 */
package com.pelneren.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.pelneren.io.FileHelper;

import java.io.File;
import java.util.List;

public class ApplicationHelper {

	/**
	 * Scheme for package: URIs, used by the settings details page and the uninstall prompt.
	 */
	private static final String SCHEME_PACKAGE = "package";

	/**
	 * Starts the package's launch activity; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
	 * such as an application or service context start it, and an ActivityNotFoundException is
	 * swallowed so nothing happens.
	 */
	public static void run(Context ctx, String packageName) {
		Intent it = ctx.getPackageManager().getLaunchIntentForPackage(
				packageName);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			ctx.startActivity(it);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Opens the system page for one installed app, choosing the intent form by API level.
	 */
	public static void showDetails(Context ctx, String packageName) {
		Intent it = new Intent();

		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		final int apiLevel = Build.VERSION.SDK_INT;

		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
			it.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

			// Data is a URI such as package:com.example.app for the details settings action.
			it.setData(Uri.fromParts(SCHEME_PACKAGE, packageName, null));
		} else {
			// API 8 expects "pkg", older versions the legacy extra name
			final String appPkgName = (apiLevel == 8 ? "pkg"
					: "com.android.settings.ApplicationPkgName");

			it.setAction(android.content.Intent.ACTION_VIEW);
			// Before GINGERBREAD the settings app's InstalledAppDetails activity is named
			// explicitly and the package travels as an extra instead of as data.
			it.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			it.putExtra(appPkgName, packageName);
		}

		// Unlike run, exceptions from startActivity are not caught here.
		ctx.startActivity(it);
	}

	// 传递图标 版本
	public static void createShortCut(Activity activity, Bitmap bmp,
			int resource) {
		// Adds a home-screen shortcut with a bitmap icon for the calling activity; once the
		// launcher favorites hold an entry with the resource's title, no broadcast is sent.
		if (hasShortcut(activity, resource)) {
			return;
		}

		// The shortcut target is the caller's own Activity class with MAIN and LAUNCHER, so
		// tapping it reopens that activity.
		Intent shortcutIntent = new Intent();
		shortcutIntent.setClass(activity.getApplicationContext(), activity
				.getClass());
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent intent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// Setting "duplicate" to false asks the launcher not to add a copy when one with the same
		// name exists.
		intent.putExtra("duplicate", false);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity
				.getString(resource));
		
		// The Bitmap itself is carried in the broadcast, whereas the overload below sends a
		// resource reference.
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		activity.sendBroadcast(intent);
	}

	// 传递图标 版本
	public static void createShortCut(Activity activity, int iconResource,
			int textResource) {
		// Same flow as the Bitmap overload, but the icon is a drawable resource id of this app.
		if (hasShortcut(activity, textResource)) {
			return;
		}

		Intent shortcutIntent = new Intent();
		shortcutIntent.setClass(activity.getApplicationContext(), activity
				.getClass());
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent intent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra("duplicate", false);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity
				.getString(textResource));
		// ShortcutIconResource records package and resource name, so the launcher loads the icon
		// from this app's resources.
		Parcelable icon = Intent.ShortcutIconResource.fromContext(activity
				.getApplicationContext(), iconResource);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		activity.sendBroadcast(intent);
	}

	/**
	 * Queries launcher favorites for a row whose title equals the string resource; true only when
	 * a non-null cursor has at least one row, so a null cursor counts as no shortcut.
	 */
	public static boolean hasShortcut(Context context, int strResource) {
		boolean hasShortcut = false;
		String title = context.getString(strResource);
		final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		String AUTHORITY = "";
		// Below FROYO the com.android.launcher settings authority is queried, otherwise launcher2;
		// favorites kept under other authorities are not seen.
		if (currentapiVersion < android.os.Build.VERSION_CODES.FROYO) {
			AUTHORITY = "com.android.launcher.settings";
		} else {
			AUTHORITY = "com.android.launcher2.settings";
		}

		final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/favorites?notify=true");
		Cursor c = context.getContentResolver().query(CONTENT_URI, null,
				"title=?", new String[] { title }, null);
		if (c != null && c.getCount() > 0) {
			hasShortcut = true;
		}
		// The cursor is closed whether or not it had rows.
		if (c != null) {
			c.close();
		}
		Log.i("hasShortcut", "hasShortcut:" + "title=" + title + "ret="
				+ hasShortcut);
		return hasShortcut;
	}

	/**
	 * Broadcasts removal of this app's shortcut, identified by its application label and its
	 * launch intent.
	 */
	public static void delShortcut(Context context) {
		Intent shortcut = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		// 快捷方式名称
		String title = null;
		try {
			final PackageManager pm = context.getPackageManager();
			// If the label lookup throws, title stays null and the broadcast still goes out with a
			// null name.
			title = pm.getApplicationLabel(
					pm.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA)).toString();
		} catch (Exception e) {
		}
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

		shortcut.putExtra(
				Intent.EXTRA_SHORTCUT_INTENT,
				context.getPackageManager().getLaunchIntentForPackage(
						context.getPackageName()));

		context.sendBroadcast(shortcut);
	}

	/**
	 * Returns the app icon, or null for null arguments, an unknown package or any exception;
	 * GET_UNINSTALLED_PACKAGES also finds apps removed with their data kept.
	 */
	public static Drawable getIcon(Context ctx, String packageName) {
		Drawable d = null;

		if (ctx != null && packageName != null) {
			try {
				final PackageManager pm = ctx.getPackageManager();
				d = pm.getApplicationInfo(packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES)
						.loadIcon(pm);
			} catch (Exception e) {
			}
		}

		return d;
	}

	/**
	 * Returns the versionName from PackageInfo; null on null input, a failed lookup, or a package
	 * that declares no version name.
	 */
	public static String getVersion(Context ctx, String packageName) {
		String version = null;

		if (ctx != null && packageName != null) {
			try {
				version = ctx
						.getPackageManager()
						.getPackageInfo(packageName,
								PackageManager.GET_UNINSTALLED_PACKAGES).versionName;
			} catch (Exception e) {
			}
		}

		return version;
	}

	/**
	 * Reads the package name from an APK file on disk without installing it; when
	 * getPackageArchiveInfo cannot parse the file it returns null, and the exception from reading
	 * its field leaves the result null.
	 */
	public static String getPakcageName(Context ctx, String apkfile) {
		String pakcageName = null;

		if (ctx != null && apkfile != null) {
			try {
				pakcageName = ctx.getPackageManager().getPackageArchiveInfo(
						apkfile,
						PackageManager.GET_ACTIVITIES).packageName;
			} catch (Exception e) {
			}
		}

		return pakcageName;
	}

	/**
	 * Size in bytes of the APK at publicSourceDir, 0 on null input or failure; File.length() is
	 * also 0 when the path does not exist.
	 */
	public static int getSize(Context ctx, String packageName) {
		int size = 0;

		if (ctx != null && packageName != null) {
			try {
				final PackageManager pm = ctx.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				size = (int) new File(appInfo.publicSourceDir).length();
			} catch (Exception e) {
			}
		}

		return size;
	}

	/**
	 * Size of the app's data-dir cache folder, e.g. dataDir /data/data/com.example.app gives
	 * /data/data/com.example.app/cache, as returned by FileHelper.getFolderSize; 0 on null input
	 * or any exception.
	 */
	public static long getCacheSize(Context ctx, String packageName) {
		long result = 0;

		if (ctx != null && packageName != null) {
			try {
				final PackageManager pm = ctx.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				final String file = appInfo.dataDir + "/cache";
				result = FileHelper.getFolderSize(file);
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Classifies by APK path prefix: 0 under /data, 1 under /mnt, and -1 for any other path, null
	 * input or a failed lookup.
	 */
	public static int getInstalledLocation(Context ctx, String packageName) {
		int result = -1;
		if (ctx != null && packageName != null) {
			try {
				final PackageManager pm = ctx.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				if (appInfo.publicSourceDir.startsWith("/data")) {
					result = 0;
				} else if (appInfo.publicSourceDir.startsWith("/mnt")) {
					result = 1;
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 运行游戏
	 * 
	 * @param c
	 * @param id
	 */
	public static void runApp(Context c, String id) {

		// Starts without FLAG_ACTIVITY_NEW_TASK, so an Activity context is expected; a
		// NullPointerException during lookup or start, as when the package has no launch intent,
		// is caught and shown as a short toast.
		try {
			Intent it = c.getPackageManager().getLaunchIntentForPackage(id);
			c.startActivity(it);
		} catch (NullPointerException e) {
			Toast.makeText(c, "游戏未安装", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns a boxed Boolean: true when PackageManager knows the package, false after logging a
	 * NameNotFoundException.
	 */
	public static Boolean hasApp(Context context, String packageName) {
		PackageInfo packageInfo = null;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			MyLogger.logD("hasApp", "packageName is not exist!!");
		}

		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Opens the package installer on an APK through a file URI without FLAG_ACTIVITY_NEW_TASK, so
	 * it needs an Activity context; install below adds the flag for other contexts.
	 */
	public static void InstallApp(Context context, String file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(file)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Asks the launcher to add a shortcut for another package under a caller-given name.
	 */
	public static void createShortcut(Context context, String name,
			String packageName) {
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

		shortcut.putExtra("duplicate", false);

		// The target activity is fixed to packageName + ".Splash", e.g. com.example.game gives
		// com.example.game.Splash.
		ComponentName comp = new ComponentName(packageName, packageName + ".Splash");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				new Intent().setComponent(comp));

		// Only the icon's package is set; its resourceName stays null.
		Intent.ShortcutIconResource iconRes = new Intent.ShortcutIconResource();
		iconRes.packageName = packageName;
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

		context.sendBroadcast(shortcut);
	}

	/**
	 * Null manager gives null; otherwise the installed list, including packages removed with data
	 * kept.
	 */
	public static List<PackageInfo> getAppsInstalled(PackageManager packageManager) {
		if (packageManager == null) {
			return null;
		}

		List<PackageInfo> packs = packageManager
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

		return packs;
	}

    /**
     * Same installer intent as InstallApp plus FLAG_ACTIVITY_NEW_TASK, so any Context can call it.
     */
    public static void install(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * ACTION_DELETE with a package: URI opens the system uninstall confirmation for that package.
     */
    public static void uninstall(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts(SCHEME_PACKAGE, packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
