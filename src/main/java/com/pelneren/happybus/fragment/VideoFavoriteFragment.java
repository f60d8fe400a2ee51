/*
 * Lists the user's favorite videos in a grid and offers an edit mode for deleting one favorite or
 * all of them. Favorites load from MediaManager when the fragment gets a visibility hint while its
 * list is empty. MediaManager notifications 7 and 9 post message 1, and process then rebuilds the
 * list and refreshes the adapter and the empty text. Edit mode changes which buttons show, is
 * passed to every bound VideoItem, and registers a back-key listener with the host activity. A tap
 * on a video opens VideoInfoActivity only on the difi network; otherwise the item is flagged
 * showNoDifi until a later successful open clears all flags.
 */
package com.pelneren.happybus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.BackKeyDownDelegate;
import com.pelneren.happybus.activity.OnBackKeyDownListener;
import com.pelneren.happybus.activity.VideoInfoActivity;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.Video;
import com.pelneren.happybus.data.VideoCategory;
import com.pelneren.happybus.system.MediaManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.view.LoadingView;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.happybus.view.OnVideoCategoryListener;
import com.pelneren.happybus.view.VideoCategoryItem;
import com.pelneren.happybus.view.VideoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class VideoFavoriteFragment extends BaseFragment implements Observer, VideoItem.OnVideoItemDeleteListener {
	
	@ViewInject(id=R.id.video_favorite_fragment_grid)
	GridView mFavoriteGrid;
	
	@ViewInject(id=R.id.video_favorite_fragment_empty)
	TextView mEmpty;

	@ViewInject(id=R.id.video_favorite_fragment_loading)
	LoadingView mLoading;

	@ViewInject(click="onClick",id=R.id.video_favorite_fragment_edit)
	Button editButton;
	
	@ViewInject(click="onClick",id=R.id.video_favorite_fragment_edit_text)
	TextView editText;
	
	@ViewInject(click="onClick",id=R.id.video_favorite_fragment_finish)
	Button finishButton;
	
	@ViewInject(click="onClick",id=R.id.video_favorite_fragment_finish_text)
	TextView finishText;
	
	@ViewInject(click="onClick",id=R.id.video_favorite_fragment_delete_all)
	Button deleteAllButton;
	
	@ViewInject(click="onClick",id=R.id.video_favorite_fragment_delete_text)
	TextView deleteAllText;

	int itemW;
	
	ArrayList<Video> favorites = new ArrayList<Video>();
	
	VideoFavoriteAdapter favoriteAdapter;

	private boolean isEdit;
	
	/**
	 * Set when any item is flagged showNoDifi, so removeNoDifi can skip the loop and the adapter
	 * refresh when nothing is flagged.
	 */
	boolean haveNoDifi;//是否有未能播放的item
	
	
	/**
	 * 监听返回键
	 */
	OnBackKeyDownListener onBackKeyDownListener =  new OnBackKeyDownListener() {
		
		// Leaves edit mode through the same path as the finish button, then unregisters this
		// listener so later back presses reach the activity again.
		@Override
		public void onBackKeyDown() {
			onClick(finishButton);
			((BackKeyDownDelegate)getActivity()).removeBackKeyDownListener(this);
		}
	};
	
	
	@Override
	public void process(Message msg) {
		// The loading view is hidden for every message, including ones the switch ignores.
		if(mLoading!=null){
			mLoading.setVisible(false);
		}
		if(msg!=null){
			switch (msg.what) {
			case 1://获取收藏完成
				// Clears first so repeated reload notifications do not duplicate entries.
				favorites.clear();
				List<Video> mFavorites = MediaManager.getInstance().getVideoFavoritesArrayList();
				if(mFavorites!=null&&!mFavorites.isEmpty()){
					for (Video video : mFavorites) {
						// Looks up the watch-history record by videoID and attaches it, so each
						// item carries it when bound.
						video.history = MediaManager.getInstance().getVideoHistoryById(video.videoID);
						favorites.add(video);
					}
				}
				// The adapter is created in initFragmentView, so a message arriving earlier only
				// fills the list.
				if(favoriteAdapter!=null){
					favoriteAdapter.notifyDataSetChanged();
				}
				showEmpty();
				break;
			}
		}
		
	}

	private void showEmpty() {
		if(mEmpty!=null){
			mEmpty.setVisibility(favorites.isEmpty()?View.VISIBLE:View.GONE);
		}
	}

	/**
	 * Only toggles the three text/button pairs; callers must set isEdit and refresh the adapter
	 * themselves.
	 */
	private void setEditStates(boolean b) {
			if(b){
				//进入编辑模式
				editText.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				
				finishText.setVisibility(View.VISIBLE);
				finishButton.setVisibility(View.VISIBLE);
				
				deleteAllText.setVisibility(View.VISIBLE);
				deleteAllButton.setVisibility(View.VISIBLE);
			}else{
				//退出编辑模式
				editText.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.VISIBLE);
				
				finishText.setVisibility(View.GONE);
				finishButton.setVisibility(View.GONE);
				
				deleteAllText.setVisibility(View.GONE);
				deleteAllButton.setVisibility(View.GONE);
			}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Runs on every visibility hint, shown or hidden, while the list is empty; the result
		// comes back through update and then process.
		if(favorites.isEmpty()){
			if(mEmpty!=null){
				mEmpty.setVisibility(View.GONE);
			}
			if(mLoading!=null){
				mLoading.setVisible(true);
			}
			MediaManager.getInstance().getVideoFavorites();
		}
	}
	
	/**
	 * Clears the flag on every favorite and refreshes the grid, so it must run on the UI thread;
	 * the timer path posts it with runOnUiThread.
	 */
	private void removeNoDifi() {
		if(haveNoDifi){//有未播放项
			int size = favorites.size();
			for (int i = 0; i < size; i++) {
				Video v = favorites.get(i);
				v.showNoDifi = false;
			}
			favoriteAdapter.notifyDataSetChanged();
			haveNoDifi = false;
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		if(data instanceof ObserverData){
			ObserverData observer = (ObserverData)data;
			switch (observer.what) {
			// Both notification codes trigger the same reload, delayed by 1000 ms.
			case 9:
			case 7:
				if(mHandler!=null){
					mHandler.sendEmptyMessageDelayed(1, 1000l);
				}
				break;
			}
		}
	}


	public void onClick(View v) {
		if(v==editButton||v==editText){
			//进入编辑模式
			if(!mLoading.isShown()){
				if(favorites.isEmpty()){
					//空的 不让进入编辑模式
					MyToast.getToast(getActivity(), getString(R.string.video_favorite_empty)).show();
				}else{
					setEditStates(true);
				    isEdit = true;
					favoriteAdapter.notifyDataSetChanged();
					((BackKeyDownDelegate)getActivity()).addBackKeyDownListener(onBackKeyDownListener);
				}
			}
		}
		else if(v==finishButton||v==finishText){
			//退出编辑模式
			setEditStates(false);
			isEdit = false;
			favoriteAdapter.notifyDataSetChanged();
			((BackKeyDownDelegate)getActivity()).removeBackKeyDownListener(onBackKeyDownListener);
		}
		else if(v==deleteAllButton||v==deleteAllText){
			//删除所有记录
			MediaManager.getInstance().deleteAllFavorites();
			favorites.clear();
			onClick(finishButton);
			showEmpty();
		}
	}
	
	private class VideoFavoriteAdapter extends BaseAdapter{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VideoItem videoItem;
			if(convertView==null){
				// A recycled view keeps its old position, so the tag is reset below on every bind
				// and used later as the delete index.
				videoItem = new VideoItem(getActivity(), itemW, position,VideoFavoriteFragment.this);
			}else{
				videoItem = (VideoItem) convertView;
			}
			videoItem.setTag(position);
			
			// Replaced on every bind so the callback acts on the item and video currently shown.
			videoItem.setVideoCategoryListener(new OnVideoCategoryListener() {
				
				@Override
				public void onCategoryVideoListener(final VideoItem item, final Video video) {
					if(NetworkManager.getInstance().isDifiNetwork()){
						//检测视频是否仍然可用
						final boolean isVideoAvailiable = MediaManager.getInstance().checkIsVideoAvailiable(video.videoID);
						if(isVideoAvailiable){
							//视频可用
							Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
							intent.putExtra("video", video);
							startActivity(intent);
							
							if(haveNoDifi){
								//如果 有未播放项 则进行隐藏
								final Timer timer = new Timer();
								TimerTask timerTask = new TimerTask() {
									
									@Override
									public void run() {
										timer.cancel();
										getActivity().runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												removeNoDifi();
											}
										});
						
									}
								};	
								timer.schedule(timerTask, 500l);
							}
						}else{
							MyToast.getToast(getActivity(), getString(R.string.tip_video_invalid)).show();
							onVideoItemDelete((Integer) item.getTag());
						}
					}else{
						//没连接到difi 不能播放
						video.showNoDifi = true;
						haveNoDifi = true;
						item.setNoDifiShow(video.showNoDifi);
					}
				}
				
				@Override
				public void onCategoryClick(VideoCategoryItem view, VideoCategory videoCategory) {
					
				}
			});
			videoItem.setVideo(favorites.get(position),isEdit);
			return videoItem;
		}

		@Override
		public int getCount() {
			return favorites.size();
		}

		@Override
		public Object getItem(int pos) {
			return favorites.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
	}
	

	@Override
	public void onVideoItemDelete(int pos) {
		// Ignores a position past the end, for example a stale tag after a deletion; once the last
		// item is gone, edit mode ends.
		if(favorites!=null&&favorites.size()>pos){//删除收藏
			MediaManager.getInstance().deleteVideoFavorite(favorites.get(pos));
			favorites.remove(pos);
			favoriteAdapter.notifyDataSetChanged();
		}
		if(favorites.isEmpty()){
			onClick(finishButton);
		}
		showEmpty();
	}


	@Override
	public void initFragmentView(View root) {
		mLoading.setTip(R.string.tip_resource_video);
		setEditStates(false);
		
		favoriteAdapter = new VideoFavoriteAdapter();
		mFavoriteGrid.setAdapter(favoriteAdapter);
	}

	@Override
	public void onDestroy() {
		MediaManager.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registers before super.onCreate so reload notifications reach this fragment for its
		// whole life; onDestroy unregisters.
		MediaManager.getInstance().addObserver(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_favorite_fragment);
		// One third of the screen width less 22 px per item, e.g. 1080 px gives (1080-22)/3 = 352
		// px.
		itemW = (getResources().getDisplayMetrics().widthPixels-22)/3; 
	}
	
}
