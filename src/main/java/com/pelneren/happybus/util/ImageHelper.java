/*
 * Configures the shared Universal Image Loader once and builds drawables from resources, including
 * a two-image drawable for the pressed or selected look.
 */
package com.pelneren.happybus.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class ImageHelper {

	/**
	 * Sets up the image loader once per process; later calls keep the first configuration.
	 */
	public static void initImageLoader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			return;
		}
		// The application context keeps the loader from holding an activity. The priority is
		// NORM_PRIORITY - 2, which is 3. MD5 names the disc cache files, LIFO loads the newest
		// requests first, and memory keeps one decoded size per image.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		loader.init(config);
	}

	public static Drawable getDrawable(Context context, int resId) {
		return context.getResources().getDrawable(resId);
	}

	/**
	 * The selected image while pressed or selected, the normal image otherwise.
	 */
	public static Drawable createSelectDrawable(Context context, int normal,
			int selected) {
		StateListDrawable drawable = new StateListDrawable();
		Drawable selectedDrawable = getDrawable(context, selected);
		drawable.addState(new int[] { android.R.attr.state_pressed },
				selectedDrawable);
		drawable.addState(new int[] { android.R.attr.state_selected },
				selectedDrawable);
		// A StateListDrawable uses the first added state set that matches, and the empty set
		// matches every state, so it must come last or it would hide the selected image.
		drawable.addState(new int[] {}, getDrawable(context, normal));
		return drawable;
	}
}
