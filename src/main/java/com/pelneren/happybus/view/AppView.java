/*
 * Lays out apps as a two-column staggered grid inside a ScrollView, placing each new AppItem in
 * whichever column has the smallest running height. refreshView clears the columns and their
 * counters before adding, while addApps only appends, so paging callers can keep adding to the
 * same grid. A finger lift schedules a delayed check; when the scroll is near the bottom, the
 * check calls onAppViewBottom, and the listener can then supply more apps. Column balancing uses
 * the estimated height fixed in setApp, not the height the item reaches after its screenshot
 * loads.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.App;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppView extends ScrollView {
	private LinearLayout container;
	private int[] currentTop;
	private int[] currentBottom;
	/**
	 * Sum of the getViewHeight estimates of the items in each column; getMinHeightColumn reads it
	 * to pick where the next item goes.
	 */
	private int[] columnHeight;
	/**
	 * Number of items added to each column; it is reset to zero by refreshView.
	 */
	private int[] totalBottom;
	private ArrayList<LinearLayout> columnList;
	private int columnCount;
	/**
	 * Screen width split evenly by integer division, for example 1080 / 2 = 540 px per column.
	 */
	private int columnWidth;
	private AppViewListener appViewListener;
	private static final int DEFAULT_SCREEN = 2;
	private static final int DEFAULT_COLUMN = 2;
	private DelayHandler delayHandler;

	// Notifies the listener when the view has been scrolled near the bottom
	private class DelayHandler extends Handler {
		private WeakReference<AppView> gameViewWeak;
		private AppView gameView;

		public DelayHandler(AppView gameView) {
			gameViewWeak = new WeakReference<AppView>(gameView);
			this.gameView = gameViewWeak.get();
		}

		/**
		 * Runs 200 ms after a finger lift, so the check sees where a fling has settled. "Near the
		 * bottom" means scrollY + height reaches the laid-out content height minus 20. For example,
		 * 1500 + 800 = 2300 is at least 2320 - 20, so it fires.
		 */
		@Override
		public void handleMessage(Message msg) {
			if ((gameView.getScrollY() + gameView.getHeight()) >= (gameView
					.container.getHeight() - 20)) {
				if (appViewListener != null) {
					appViewListener.onAppViewBottom();
				}
			} else if (gameView.getScrollY() == 0) {
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Builds one horizontal container holding columnCount vertical columns, each columnWidth wide;
	 * it must run before any add, because every per-column array is sized here.
	 */
	private void initAppView() {
		delayHandler = new DelayHandler(this);
		columnCount = DEFAULT_COLUMN;
		columnWidth = getResources().getDisplayMetrics().widthPixels
				/ columnCount;
		columnHeight = new int[columnCount];
		currentTop = new int[columnCount];
		currentBottom = new int[columnCount];
		totalBottom = new int[columnCount];
		columnList = new ArrayList<LinearLayout>();
		container = new LinearLayout(getContext());
		android.widget.LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(container, p);
		for (int i = 0; i < columnCount; i++) {
			LinearLayout columnLayout = new LinearLayout(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					columnWidth, LayoutParams.WRAP_CONTENT);
			// The first column gets 8dp on its left and 3dp on its right, and the others get the
			// mirror, so the outer edges have 8dp and the gap between the two columns is 3 + 3 =
			// 6dp.
			if (i==0){
			columnLayout.setPadding(dipToPx(getContext(), 8), dipToPx(getContext(), 8),
					dipToPx(getContext(), 3), dipToPx(getContext(), 3));}else {
			columnLayout.setPadding(dipToPx(getContext(), 3), dipToPx(getContext(), 8),
						dipToPx(getContext(), 8), dipToPx(getContext(), 3));
			}
			columnLayout.setOrientation(LinearLayout.VERTICAL);
			container.addView(columnLayout, lp);
			columnList.add(columnLayout);

		}
	}

	public AppView(Context context) {
		this(context, null);
	}

	/**
	 * The one-argument constructor delegates here, so views built in code and views inflated from
	 * XML get the same setup.
	 */
	public AppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAppView();
	}

	/**
	 * Appends to the shortest column, then adds the item's estimated height to that column's
	 * total, so later picks account for it.
	 */
	private void addItem(AppItem item) {
		int column = getMinHeightColumn();
		columnList.get(column).addView(item);
		columnHeight[column] += item.getViewHeight();

		// The foot height is the column's running total including this item, which is the
		// estimated bottom edge of the item within its column.
		item.setFootHeight(columnHeight[column]);
		totalBottom[column]++;
		currentBottom[column]++;
	}

	private int getMaxColumnHeight() {
		int result = columnHeight[0];
		for (int i = 1; i < columnHeight.length; i++) {
			if (columnHeight[i] > result) {
				result = columnHeight[i];
			}
		}
		return result;
	}

	/**
	 * Ties go to the lowest index, because the result changes only on a strictly smaller height:
	 * {540, 540} gives 0, and {600, 541} gives 1.
	 */
	private int getMinHeightColumn() {
		int result = 0;
		for (int i = 1; i < columnHeight.length; i++) {
			if (columnHeight[i] < columnHeight[result]) {
				result = i;
			}
		}
		return result;
	}

	/**
	 * A null or empty list leaves the current items on screen; only a non-empty list clears the
	 * counters and views and then adds the new apps.
	 */
	public void refreshView(List<App> appList) {
		if (appList != null && !appList.isEmpty()) {
			for (int i = 0; i < columnCount; i++) {
				columnHeight[i] = 0;
				currentTop[i] = 0;
				currentBottom[i] = 0;
				totalBottom[i] = 0;

			}
			for (int i = 0; i < columnList.size(); i++) {
				columnList.get(i).removeAllViews();
			}
			addApps(appList);

		}

	}

	/**
	 * Appends without clearing. Null entries are skipped, but the index still advances, so mIndex
	 * follows the list position, and it starts again from 0 on each call.
	 */
	public void addApps(List<App> appList) {
		if (appList != null && !appList.isEmpty()) {
			int len = appList.size();
			for (int i = 0; i < len; i++) {
				App app = appList.get(i);
				if (app != null) {
					AppItem item = new AppItem(getContext(), i);
					item.setApp(app);
					addItem(item);
				}
			}
		}

	}
	
	/**
	 * Truncates rather than rounds: at density 2.75, 8dp is exactly 22 px and 3dp is 8.25, which
	 * becomes 8 px.
	 */
	int dipToPx(Context context, float value) {
		float result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				value, context.getResources().getDisplayMetrics());
		return (int) result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			if (delayHandler != null) {
				delayHandler.sendMessageDelayed(delayHandler.obtainMessage(),
						200);
			}
			break;
		default:
			break;
		}

		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void setAppViewListener(AppViewListener appViewListener) {
		this.appViewListener = appViewListener;
	}

	/**
	 * One grid card whose icon height starts as an estimate in setApp and is replaced by the
	 * screenshot's real aspect ratio once it loads.
	 */
	private class AppItem extends BaseView implements OnClickListener {
		@ViewInject(id = R.id.game_item_icon)
		private ImageView itemIcon;
		@ViewInject(id = R.id.game_item_icon_default)
		private View itemIconDefault;
		@ViewInject(id= R.id.app_item_icon_view)
		private View itemIconView; 
		@ViewInject(id = R.id.game_item_name)
		private TextView itemName;
		@ViewInject(id = R.id.game_item_description)
		private TextView itemDescription;
		private App app;
		private int footHeight;
		private Bitmap bmp;
		int mHeight;
		/**
		 * Horizontal space taken out of the column width when sizing the picture, for example 15dp
		 * at density 2.75 gives 41 px.
		 */
		int space = dipToPx(getContext(), 15);
		int mIndex;

		public AppItem(Context context, int nIndex) {
			super(context, null, R.layout.app_item);
			setOnClickListener(this);
			mIndex = nIndex;
		}

		public void recycle() {

		}

		/**
		 * Shows the first screenshot, checking ImageLoader's memory cache by URL first. On a miss,
		 * it shows the placeholder and requests a decode at a width of columnWidth - space, and
		 * the listener swaps in the image. Apps without screenshots keep the estimated layout.
		 */
		public void loadAppIcon() {
			if (bmp == null) {
				if (app != null && !TextUtils.isEmpty(app.getScreenshotUrls())) {

					String url = app.getScreenshots()[0];
					bmp = ImageLoader.getInstance()
							.getMemoryCache().get(url);
				}
			}
			if (bmp != null) {
				showDefault(false);
				itemIcon.setImageBitmap(bmp);
			} else {
				if (app.getScreenshots() == null
						|| app.getScreenshots().length == 0) {
					return;
				}
				showDefault(true);
				ImageSize size = new ImageSize(columnWidth - space, 1);
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory().cacheOnDisc()
						.displayer(new FadeInBitmapDisplayer(200))
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				ImageLoader.getInstance().loadImage(app.getScreenshots()[0],
						size, options, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									bmp = loadedImage;
									showDefault(false);
									ViewGroup.LayoutParams lp = itemIcon
											.getLayoutParams();
									// Keeps the bitmap's aspect ratio at the target width, and
									// multiplying before dividing avoids losing precision with
									// ints: (540 - 41) * 1280 / 720 = 887 px. mHeight is not
									// updated here, so column balancing still uses the estimate.
									lp.height = (columnWidth - space)
											* bmp.getHeight() / bmp.getWidth();
									itemIconDefault.setLayoutParams(lp);
									itemIcon.setLayoutParams(lp);
									// FIT_XY does not distort here, because the view's height was
									// just set to match the bitmap's ratio.
									itemIcon.setScaleType(ImageView.ScaleType.FIT_XY);
									itemIcon.setImageBitmap(bmp);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						});
			}
		}

		public void setApp(App app) {
			if (app != null) {
				this.app = app;
				String name = app.getName();
				if (!TextUtils.isEmpty(name)) {
					itemName.setText(name);
				}

				String desc = app.getDesc();
				if (!TextUtils.isEmpty(desc)) {
					itemDescription.setText(desc);
				}
				ViewGroup.LayoutParams lp = itemIcon.getLayoutParams();
				// Estimated height is the column width plus the list index: index 3 in a 540 px
				// column gives 543.
				lp.height = mIndex + columnWidth;

				// addItem reads mHeight, so setApp must run before addItem, as it does in addApps.
				mHeight = lp.height;
				itemIcon.setLayoutParams(lp);
				itemIconDefault.setLayoutParams(lp);
				loadAppIcon();
			}
		}

		private void showDefault(boolean isShow) {
			if (itemIconDefault != null) {
				itemIconDefault
						.setVisibility(isShow ? View.VISIBLE : View.GONE);
			}
		}

		public int getViewHeight() {
			return mHeight;
		}

		public int getFootHeight() {
			return footHeight;
		}

		public void setFootHeight(int footHeight) {
			this.footHeight = footHeight;
		}

		/**
		 * Disables clicks for 1000 ms before notifying the listener, so a double tap opens the app
		 * only once; with no listener set, nothing happens and clicking stays enabled.
		 */
		@Override
		public void onClick(View v) {
			if (v == this) {
				if (appViewListener != null) {
					delayHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setClickable(true);
						}
					}, 1000);
					setClickable(false);
					appViewListener.onAppClick(app);
				}
			}
		}
	}

	/**
	 * Receives taps on single apps, and the near-bottom signal raised by the delayed touch check.
	 */
	public interface AppViewListener {
		public void onAppClick(App app);

		public void onAppViewBottom();
	}
}
