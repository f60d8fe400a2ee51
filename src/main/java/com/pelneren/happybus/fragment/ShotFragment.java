/*
 * Shows a single screenshot loaded from a URL with a progress spinner. newInstance stores the URL
 * in the arguments under SHOT_URL, onCreate reads it back, and initFragmentView starts the load
 * only for a non-empty URL. The loader's listener hides the spinner when the load completes, fails
 * or is cancelled, and onDestroy cancels any display still pending for the image view.
 */
package com.pelneren.happybus.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.view.MyToast;

public class ShotFragment extends BaseFragment{
	
	@ViewInject(id = R.id.app_shot)
	private ImageView appShot;
	@ViewInject(id = R.id.app_shot_pro)
	ProgressBar mWaitView;
	private String shotUrl;
	private static final String SHOT_URL = "shot_url";
	@Override
	public void process(Message msg) {

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_shot);
		// Null when created without arguments; initFragmentView then skips loading.
		shotUrl = getArguments() != null ? getArguments().getString(SHOT_URL) : null;
	}
	@Override
	public void onDestroy() {
		// Cancelling only when ImageLoader is initialised keeps onDestroy from touching an
		// unconfigured loader.
		if(null != appShot && ImageLoader.getInstance().isInited()){
			ImageLoader.getInstance().cancelDisplayTask(appShot);
		}
		super.onDestroy();
	}

	@Override
	public void initFragmentView(View v) {
		if(!TextUtils.isEmpty(shotUrl)){
			loadShot();
		}
	}
	private void loadShot(){
		// Caches in memory and on disc, fades in over 200 ms, and decodes as RGB_565, which uses 2
		// bytes per pixel instead of 4.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory().cacheOnDisc()
		.displayer(new FadeInBitmapDisplayer(200))
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		//encode spaces in the screenshot URL
		if(shotUrl.indexOf(" ") >= 0){
			// Example: "shots/a b.png" becomes "shots/a%20b.png"; a single space as a regex
			// matches only literal spaces.
			shotUrl = shotUrl.replaceAll(" ", "%20");
		}
		ImageLoader.getInstance().displayImage(shotUrl, appShot, options);
		ImageLoader.getInstance().displayImage(shotUrl, appShot, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            	// The null check skips the toast and the spinner update when view injection did
            	// not set mWaitView.
            	if(null != mWaitView){
            		MyToast.getToast(getActivity(), getString(R.string.tip_getting_sreenshot_failed));
            		mWaitView.setVisibility(View.GONE);
            	}
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            	if(null != mWaitView){
            		mWaitView.setVisibility(View.GONE);
            	}
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            	if(null != mWaitView){
            		mWaitView.setVisibility(View.GONE);
            	}
            }
        });
	}
	/**
	 * The URL travels in the arguments Bundle, so onCreate reads it from there rather than from a
	 * field.
	 */
	public static Fragment newInstance(String shotUrl){
		ShotFragment fm = new ShotFragment();
		Bundle bundle = new Bundle();
		bundle.putString(SHOT_URL, shotUrl);
		fm.setArguments(bundle);
		return fm;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
}
