/*
 * Shows the videos of one VideoCategory in a three-column-width grid, with a title and a back
 * control. The category must be set through the constructor before onCreate, because onCreate, the
 * title and the adapter read mCategory directly. The back button and the activity back key both
 * remove this fragment, unregister the back-key listener and tell VideoCategoryCallback. Tapping a
 * video opens VideoInfoActivity when NetworkManager reports isDifiNetwork; otherwise the video is
 * flagged with showNoDifi. The next successful open clears every flag 500 ms later on the UI
 * thread.
 */
package com.pelneren.happybus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.BackKeyDownDelegate;
import com.pelneren.happybus.activity.OnBackKeyDownListener;
import com.pelneren.happybus.activity.VideoInfoActivity;
import com.pelneren.happybus.data.Video;
import com.pelneren.happybus.data.VideoCategory;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.umeng.UmengLog;
import com.pelneren.happybus.view.OnVideoCategoryListener;
import com.pelneren.happybus.view.VideoCategoryItem;
import com.pelneren.happybus.view.VideoItem;

import java.util.Timer;
import java.util.TimerTask;

public class VideoCategoryFragment extends BaseFragment {
	
	@ViewInject(id = R.id.video_category_grid)
	GridView mCategoryGrid;
	@ViewInject(id = R.id.video_category_title)
	TextView mCategoryTitle;
	@ViewInject(click= "onClick",id = R.id.video_category_back_btn)
	View mCategoryBack;
	VideoCategory mCategory;
	VideoCategoryAdapter mCategoryAdapter;
	/**
	 * Cell width in pixels, computed once in onCreate.
	 */
	int itemW;
	/**
	 * True while at least one video in the list carries showNoDifi, so removeNoDifi can skip a
	 * useless list walk.
	 */
	boolean haveNoDifi;
	public void onClick(View v) {
		if(v == mCategoryBack){
			FragmentTransaction fmTransaction = getFragmentManager().beginTransaction();
			fmTransaction.remove(this);
			// A plain commit suits a click, which happens while the activity state is live.
			fmTransaction.commit();
			((BackKeyDownDelegate)getActivity()).removeBackKeyDownListener(onBackKeyDownListener);
			if(null != videoCategoryCallback){
				videoCategoryCallback.OnCategoryFinish();
			}
		}
	}
	
	@Override
	public void process(Message msg) {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_category_fragment);
		// Example: widthPixels 1080 gives (1080 - 22) / 3 = 352 after integer division.
		itemW = (getResources().getDisplayMetrics().widthPixels - 22)/3;
		UmengLog.playVideoCategory(mCategory.name);
	}

	@Override
	public void initFragmentView(View v) {
		
		mCategoryAdapter = new VideoCategoryAdapter();
		mCategoryGrid.setAdapter(mCategoryAdapter);
		mCategoryTitle.setText(mCategory.name);
		((BackKeyDownDelegate)getActivity()).addBackKeyDownListener(onBackKeyDownListener);
	}
	OnBackKeyDownListener onBackKeyDownListener = new OnBackKeyDownListener(){
		
		@Override
		public void onBackKeyDown() {
			FragmentTransaction fmTransaction = getFragmentManager().beginTransaction();
			fmTransaction.remove(VideoCategoryFragment.this);
			// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws if
			// the key arrives after the activity saved its state.
			fmTransaction.commitAllowingStateLoss();
			if(null != videoCategoryCallback){
				videoCategoryCallback.OnCategoryFinish();
			}
			((BackKeyDownDelegate)getActivity()).removeBackKeyDownListener(this);
		}
		
	};
	private class VideoCategoryAdapter extends BaseAdapter{
	
		@Override
		public int getCount() {
			return mCategory.videoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCategory.videoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View contentView, ViewGroup parent) {
			VideoItem item = null;
			// Recycled views are reused as VideoItem; a new item is created only when none is
			// offered.
			if(null == contentView){
				item = new VideoItem(getActivity(),itemW,position,null);
			}else{
				item = (VideoItem)contentView;
			}
			// The listener is rebound on every getView, so a recycled item acts on the video it
			// currently shows.
			item.setVideoCategoryListener(new OnVideoCategoryListener() {
				
				@Override
				public void onCategoryVideoListener(VideoItem clickedItem,final Video video) {
					if(NetworkManager.getInstance().isDifiNetwork()){
						Intent intent = new Intent(getActivity(),VideoInfoActivity.class);
						intent.putExtra("video", video);
						startActivity(intent);
						if(haveNoDifi){
							// One-shot timer; timer.cancel inside the task ends its thread after
							// the single run.
							final Timer timer = new Timer();
							TimerTask no_difi_task = new TimerTask() {
								
								@Override
								public void run() {
									timer.cancel();
									// The flags are cleared on the UI thread because
									// notifyDataSetChanged must run there.
									getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											removeNoDifi();
										}
									});
								}
							};
							timer.schedule(no_difi_task, 500);
						}
					}else{
						// Marks the tapped video and records that flags now exist for a later
						// clear.
						video.showNoDifi = true;
						haveNoDifi = true;
						clickedItem.setNoDifiShow(video.showNoDifi);
					}

				}
				
				@Override
				public void onCategoryClick(VideoCategoryItem clickedItem, VideoCategory cagegory) {
					
				}
			});
			item.setVideo(mCategory.videoList.get(position));
			
			return item;
		}
		
	}
	/**
	 * Resets showNoDifi on every video and refreshes the grid once, then clears haveNoDifi.
	 */
	private void removeNoDifi(){
		if(haveNoDifi){
			for(int i = 0,size = mCategory.videoList.size();i < size; i++){
				mCategory.videoList.get(i).showNoDifi = false;
			}
			mCategoryAdapter.notifyDataSetChanged();
			haveNoDifi = false;
		}
	}
	public VideoCategoryFragment(VideoCategory category){
		setCategory(category);
	}
	VideoCategoryCallback videoCategoryCallback;
	/**
	 * Called after this fragment removes itself, by either the back button or the back key.
	 */
	public interface VideoCategoryCallback{
		void OnCategoryFinish();
	}
	public void setCategory(VideoCategory category){
		mCategory = category;
	}
	public void setVideoCategoryCallback(VideoCategoryCallback videoCategoryCallback) {
		this.videoCategoryCallback = videoCategoryCallback;
	}
	
	
}
