/*
 * Shows one video with a player fragment sized to the screen on top and a two-page pager below it,
 * holding a description page and a series page. processExtraData takes the video from the intent's
 * "video" extra, reads its stored favorite state, records it in the history and logs playback.
 * onNewIntent runs that step again for each new intent. The activity's favorite button and a
 * second favorite view are kept in the same state, and every toggle saves or deletes the favorite
 * on a thread pool. Rotation resizes the player area to fill the screen in landscape and to 16:9
 * in portrait.
 */
package com.pelneren.happybus.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.Video;
import com.pelneren.happybus.fragment.VideoInfoDescrptionFragment;
import com.pelneren.happybus.fragment.VideoInfoSeriesFragment;
import com.pelneren.happybus.fragment.VideoPlayerFragment;
import com.pelneren.happybus.system.MediaManager;
import com.pelneren.happybus.umeng.UmengLog;
import com.pelneren.happybus.util.ThreadPool;

import java.util.HashMap;
import java.util.Map;

public class VideoInfoActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private final static String TAB_DES = "tab_des";
	private final static String TAB_SAVE = "tab_save";
	private final static String TAB_SERIES = "tab_series";
	@ViewInject(id = R.id.video_info_pager)
	ViewPager mPager;
	@ViewInject(id = R.id.video_player_title)
	TextView mTitle;
	@ViewInject(id = R.id.video_player_back)
	View mBackView;
	@ViewInject(id = R.id.video_player_back_btn, click = "onClick")
	View mBack;
	@ViewInject(id = R.id.video_player_favorite_btn, click = "onClick")
	Button mFavorite;
	@ViewInject(id = R.id.video_info_series, click = "onClick")
	View mVideoSeries;
	@ViewInject(id = R.id.video_info_series_tag)
	TextView mVideoSeriesTag;
	@ViewInject(id = R.id.video_info_des, click = "onClick")
	View mVideoDes;
	@ViewInject(id = R.id.video_info_des_tag)
	TextView mVideoDesTag;
	@ViewInject(id = R.id.video_info_palyer)
	View mVideoPlayer;
	TextView mVideoSaveTag;
	VideoPlayerFragment mPlayerFragment;

	Video mVideo;
	/**
	 * Caches the pager's fragments by tab key, so each page's fragment is created at most once per
	 * activity instance.
	 */
	Map<String, BaseFragment> fmMap = new HashMap<String, BaseFragment>();

	class VideoInfoAdapter extends FragmentPagerAdapter {

		public VideoInfoAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Only positions 0 (description) and 1 (series) exist, matching the two cases in
			// instantiateFragment.
			return 2;
		}

		@Override
		public Fragment getItem(int pos) {
			return instantiateFragment(pos);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null stops the superclass from restoring saved fragments, and a recreated
		// activity closes at once instead of rebuilding.
		super.onCreate(null);
		if (savedInstanceState != null) {
			finish();
			return;
		}
		setContentView(R.layout.video_info_activity);
		overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom,
				R.anim.hold);
		// processExtraData must run before addFragment, which reads mVideo. mPlayerFragment is
		// still null at this point, hence the null check inside processExtraData.
		processExtraData();
		addFragment();
		mPager.setAdapter(new VideoInfoAdapter(getSupportFragmentManager()));
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Only the tag under the selected tab is visible; this handles swipes as well as
				// taps on the tab views.
				switch (arg0) {
				case 0:
					mVideoDesTag.setVisibility(View.VISIBLE);
					mVideoSeriesTag.setVisibility(View.GONE);
					break;
				case 1:
					mVideoDesTag.setVisibility(View.GONE);
					mVideoSeriesTag.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
	}

	private void processExtraData() {
		Intent intent = getIntent();
		if (intent != null) {
			mVideo = intent.getParcelableExtra("video");
		}
		if (mVideo != null) {
			mTitle.setText(mVideo.name);
			// The stored favorite state replaces whatever value the parcelled video carried.
			mVideo.isFavorite = MediaManager.getInstance().isFavorite(mVideo);
			mFavorite.setSelected(mVideo.isFavorite);
			if (mPlayerFragment != null) {
				mPlayerFragment.setFavorite(mVideo.isFavorite);
			}
			MediaManager.getInstance().updataVideoHistory(mVideo);
			UmengLog.playVideo("" + mVideo.videoID, mVideo.name);
		}
	}

	@Override
	public void process(Message msg) {
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_player_back_btn:
			finish();
			overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
			break;
		case R.id.video_player_favorite_btn:
			// Flips the button, copies its state into the video and the player fragment, then
			// persists it.
			mFavorite.setSelected(mFavorite.isSelected() ? false : true);
			mVideo.isFavorite = mFavorite.isSelected() ? true : false;
			mPlayerFragment.setFavorite(mVideo.isFavorite);
			updateVideo();
			break;
		case R.id.video_info_des:
			mPager.setCurrentItem(0);
			break;
		case R.id.video_info_series:
			mPager.setCurrentItem(1);
			break;
		// For this id the clicked view itself is flipped, and the activity's own favorite button
		// is then set to match.
		case R.id.video_player_fragment_favorite_btn:
			v.setSelected(v.isSelected() ? false : true);
			mVideo.isFavorite = v.isSelected() ? true : false;
			mFavorite.setSelected(mVideo.isFavorite);
			updateVideo();
			break;
		}
	}

	private Fragment instantiateFragment(int pos) {
		BaseFragment f = null;
		switch (pos) {
		case 0:
			f = fmMap.get(TAB_DES);
			if (f == null) {
				f = new VideoInfoDescrptionFragment(mVideo);
				fmMap.put(TAB_DES, f);
			}
			break;
		case 1:
			f = fmMap.get(TAB_SERIES);
			if (f == null) {
				// The series page is given the player fragment, so it must be created after
				// addFragment. The adapter is set only after addFragment in onCreate, which
				// ensures this order.
				f = new VideoInfoSeriesFragment(mVideo, mPlayerFragment);
				fmMap.put(TAB_SERIES, f);
			}
			break;
		}
		return f;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the back bar and fills the display with the player. Portrait restores
		// the bar and a 16:9 box: a width of 1080 gives a height of 1080*9/16 = 607 after integer
		// division.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mBackView.setVisibility(View.GONE);
			int mSurfaceWidth;
			int mSurfaceHeight;
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			mSurfaceWidth = metrics.widthPixels;
			mSurfaceHeight = metrics.heightPixels;
			ViewGroup.LayoutParams lp = mVideoPlayer.getLayoutParams();
			lp.height = mSurfaceHeight;
			lp.width = mSurfaceWidth;
			mVideoPlayer.setLayoutParams(lp);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mBackView.setVisibility(View.VISIBLE);
			int mSurfaceWidth;
			int mSurfaceHeight;
			mSurfaceWidth = getResources().getDisplayMetrics().widthPixels;
			mSurfaceHeight = mSurfaceWidth * 9 / 16;
			ViewGroup.LayoutParams lp = mVideoPlayer.getLayoutParams();
			lp.height = mSurfaceHeight;
			lp.width = mSurfaceWidth;
			mVideoPlayer.setLayoutParams(lp);
		}
	}

	private void addFragment() {
		mFavorite.setSelected(mVideo.isFavorite);
		int mSurfaceWidth;
		int mSurfaceHeight;
		mSurfaceWidth = getResources().getDisplayMetrics().widthPixels;
		mSurfaceHeight = mSurfaceWidth * 9 / 16;
		ViewGroup.LayoutParams lp = mVideoPlayer.getLayoutParams();
		// Only the height is changed here, so the width keeps its layout value, while the fragment
		// is given the full screen width.
		lp.height = mSurfaceHeight;
		mVideoPlayer.setLayoutParams(lp);
		mPlayerFragment = new VideoPlayerFragment(mVideo, mSurfaceWidth,
				mSurfaceHeight, this);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.add(R.id.video_info_palyer, mPlayerFragment,
				"VideoInfoActivity");
		fragmentTransaction.commit();
	}

	private void updateVideo() {
		// The task reads mVideo.isFavorite when it runs rather than when it is submitted, so rapid
		// toggles persist whichever state is current at that moment.
		ThreadPool.getInstance().submitTask(new Runnable() {

			@Override
			public void run() {
				if (mVideo.isFavorite) {
					MediaManager.getInstance().saveVideoFavorite(mVideo);
				} else {
					MediaManager.getInstance().deleteVideoFavorite(mVideo);
				}

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent inside processExtraData return this new intent rather than the
		// one that created the activity.
		setIntent(intent);
		processExtraData();
	}
}
