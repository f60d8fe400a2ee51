/*
 * Lists video categories in rows that alternate between one and two categories, giving each
 * category a color drawn from ten selectors. The first time the fragment becomes visible, or when
 * the empty text is tapped, it subscribes to MediaManager and requests the video list.
 * Notification 18 unsubscribes, allows requests again and posts message 1, whose process groups
 * the categories into rows in videosMap and refreshes the adapter. A tap on a video opens
 * VideoInfoActivity on the difi network; otherwise the video and its view go into noDifiMap with a
 * flag. The flags clear when the fragment becomes visible again or 500 ms after a later successful
 * open.
 */
package com.pelneren.happybus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.VideoInfoActivity;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.Video;
import com.pelneren.happybus.data.VideoCategory;
import com.pelneren.happybus.system.MediaManager;
import com.pelneren.happybus.system.NetworkManager;
import java.util.ArrayDeque;
import com.pelneren.happybus.view.OnVideoCategoryListener;
import com.pelneren.happybus.view.VideoCategoryItem;
import com.pelneren.happybus.view.VideoCategoryView;
import com.pelneren.happybus.view.VideoItem;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class VideoFragment extends BaseFragment implements Observer,View.OnClickListener {
	private static String TAG = "VideoFragment";
	@ViewInject(id = R.id.video_fragment_list)
	ListView mListView;

	@ViewInject(id = R.id.video_fragment_waiting)
	View videoWaitting;

	@ViewInject(id = R.id.video_empty)
	TextView videoEmpty;

	VideoAdapter mVideoAdapter;

	/**
	 * Maps row index to its one or two categories; keys run from 0 so the adapter's position
	 * lookup finds each row.
	 */
	Map<Integer, ArrayList<VideoCategory>> videosMap = new HashMap<Integer, ArrayList<VideoCategory>>();

	/**
	 * Keeps each flagged video with its view so removeNoDifi can reset the view directly.
	 */
	HashMap<Video, VideoItem> noDifiMap = new HashMap<Video, VideoItem>();

	/**
	 * False while a request is outstanding, which blocks duplicate requests until notification 18
	 * arrives.
	 */
	boolean canRequest = true;

	boolean haveNoDifi = false;

	final int[] colors = { R.drawable.video_category_selector_1,
			R.drawable.video_category_selector_2,
			R.drawable.video_category_selector_3,
			R.drawable.video_category_selector_4,
			R.drawable.video_category_selector_5,
			R.drawable.video_category_selector_6,
			R.drawable.video_category_selector_7,
			R.drawable.video_category_selector_8,
			R.drawable.video_category_selector_9,
			R.drawable.video_category_selector_10 };

	/**
	 * Filled by randomColors and drained one color per category in process.
	 */
	final ArrayDeque<Integer> randomColors = new ArrayDeque<Integer>();

	@Override
	public void process(Message msg) {
		// 视频数据获取完成
		if (msg.what == 1) {
			if (videoWaitting != null) {
				videoWaitting.setVisibility(View.GONE);
			}
			/*
			 * 从数据库中获取视频资源
			 */
			 ArrayList<VideoCategory> videoCategory = MediaManager.getInstance().getVideoCategory();
			
			if (videoCategory != null && !videoCategory.isEmpty()) {
				final int videoCount = videoCategory.size();
				
				
				//随机get颜色
				randomColors(videoCount);
				
				Logger.logI(TAG, "process", "VideoCategory's size is:{}",
						videoCount);
				// 每行交替放1个和2个分类
				int model = 1;
				int temp = 0;
				int k = 0;
				int key = 0;
				while (k < videoCount) {
					int compare;
					if (model == 1) {
						compare = k + 1;
						model = 2;
					} else {
						compare = k + 2;
						model = 1;
					}
					temp = compare > videoCount ? videoCount : compare;
					ArrayList<VideoCategory> values = new ArrayList<VideoCategory>();
					// subList is a view over the source list, so the slice is copied into its own
					// list before it is stored.
					List<VideoCategory> subList = videoCategory.subList(k,
							temp);
					values.addAll(subList);
					for (VideoCategory tempC : values) {
						tempC.cateColor = randomColors.poll();
					}
					// Keys restart at 0 on every pass, so rows from an earlier pass are
					// overwritten by index.
					videosMap.put(key, values);
					key++;
					k = temp;
				}

				//更新
				randomColors(videoCount);
				mVideoAdapter.notifyDataSetChanged();
			}
			if (videoEmpty != null) {
				videoEmpty
						.setVisibility(videosMap.isEmpty() ? View.VISIBLE
								: View.GONE);
			}
		}
	}

	/**
	 * 产生所需颜色 数量不超过颜色总数时各不相同
	 * @param videoCount 所需颜色数量
	 */
	private void randomColors(int videoCount) {
		// Draws random indices until the set holds videoCount distinct ones; a count of 0 leaves
		// the queue empty.
		randomColors.clear();
		if(videoCount<=colors.length){
			Set<Integer> cSet = new HashSet<Integer>();
			while(cSet.size()<videoCount) {
				cSet.add((int) (Math.random()*colors.length));
			}
			for (Object colorIndex : cSet.toArray()) {
				randomColors.offer(colors[(Integer) colorIndex]);
			}
		}else{
			// Beyond 10, every color is used once and then the rest are added in rounds of up to
			// colors.length distinct colors. For example, 13 gives all 10 colors plus 3 repeats.
			int rest = videoCount - colors.length;
			Set<Integer> basicSet = new HashSet<Integer>();
			while(basicSet.size()<colors.length){
				basicSet.add((int) (Math.random()*colors.length));
			}
			Object[] array = basicSet.toArray();
			for (Object object : array) {
				randomColors.offer(colors[(Integer) object]);
			}
			
			Set<Integer> restSet = new HashSet<Integer>();
			while(rest>0){
				restSet.clear();
				// Each round adds min(rest, 10) distinct colors; for 25 categories that gives 10
				// base colors, then rounds of 10 and 5.
				while(restSet.size()<Math.min(rest, colors.length)){
					restSet.add((int) (Math.random()*colors.length));
				}
				for (Object colorIndex : restSet.toArray()) {
					randomColors.offer(colors[(Integer) colorIndex]);
				}
				rest -= restSet.size();
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		Logger.logD(TAG, "setUserVisibleHint", "hasNoDifi: "+haveNoDifi);
		
		// Requests and flag clearing happen only when the page becomes visible, not when it is
		// hidden.
		if (isVisibleToUser) {
			requestVideo();
			removeNoDifi();
		}
	}

	/**
	 * 隐藏 nodifi项
	 */
	private void removeNoDifi() {
		if (haveNoDifi && !noDifiMap.isEmpty()) {
			Iterator<Map.Entry<Video, VideoItem>> iterator = noDifiMap.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry<Video, VideoItem> entry = iterator.next();
				Video video = entry.getKey();
				VideoItem item = entry.getValue();
				video.showNoDifi = false;
				item.setNoDifiShow(video.showNoDifi);
			}
			mVideoAdapter.notifyDataSetChanged();
			haveNoDifi = false;
		}
	}

	/**
	 * 请求视频数据
	 */
	private void requestVideo() {
		// 第一次进入该页面，请求视频数据
		if (canRequest && videosMap.isEmpty()) {
			canRequest = false;
			if (videoWaitting != null) {
				videoEmpty.setVisibility(View.GONE);
				videoWaitting.setVisibility(View.VISIBLE);
			}
			// Subscribes before requesting so the completion notification cannot be missed; update
			// unsubscribes on code 18.
			MediaManager.getInstance().addObserver(this);
			MediaManager.getInstance().requestVideoList();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Casts without a check, so every notification from MediaManager is expected to carry
		// ObserverData.
		ObserverData observerData = (ObserverData) data;
		switch (observerData.what) {
		case 18:
			// Unsubscribes and resets canRequest, so a tap on the empty text can request again.
			observable.deleteObserver(this);
			Logger.logD(TAG, "update", "OBSERVER_WHAT_GET_VIDEO_DB");
			canRequest = true;
			if (mHandler != null) {
				mHandler.sendEmptyMessage(1);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == videoEmpty){
			requestVideo();
		}
	}

	private class VideoAdapter extends BaseAdapter {

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			VideoCategoryView videoCategoryView;

			if (convertView == null) {
				videoCategoryView = new VideoCategoryView(getActivity());
			} else {
				videoCategoryView = (VideoCategoryView) convertView;
			}
			// Reset on every bind so callbacks act on the item currently shown.
			videoCategoryView
					.setVideoCategoryListener(new OnVideoCategoryListener() {

						@Override
						public void onCategoryClick(
								VideoCategoryItem view,
								VideoCategory category) {
							((VideoPageFragmet) getParentFragment())
									.gotoVideoCategoryFragment(category);
						}

						@Override
						public void onCategoryVideoListener(
								VideoItem item,
								Video video) {
							boolean isDifiNetwork = NetworkManager
									.getInstance()
									.isDifiNetwork();
							if (isDifiNetwork) {
								Intent intent = new Intent(getActivity(),
										VideoInfoActivity.class);
								intent.putExtra("video", video);
								startActivity(intent);
								
								if(haveNoDifi){
									//如果 有未播放项 则进行隐藏
									final Timer timer = new Timer();
									// Runs removeNoDifi 500 ms after launching the player; the
									// task cancels its own timer and posts to the UI thread.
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
								
							} else {
								// Off the difi network the video is flagged and shown as not
								// playable instead of opening.
								noDifiMap.put(video, item);
								video.showNoDifi = true;
								haveNoDifi = true;
								item.setNoDifiShow(video.showNoDifi);
							}
						}
					});
			ArrayList<VideoCategory> videoCategorys = videosMap
					.get(pos);
			final int size = videoCategorys.size();
			// Rows hold one or two categories; any other size leaves the recycled view's previous
			// content.
			if (size == 1) {
				VideoCategory mCategory1 = videoCategorys.get(0);
				videoCategoryView.setCategory(mCategory1);
			} else if (size == 2) {
				VideoCategory mCategory1 = videoCategorys.get(0);
				VideoCategory mCategory2 = videoCategorys.get(1);
				videoCategoryView.setCategorys(mCategory1,
						mCategory2);
			}
			return videoCategoryView;
		}

		@Override
		public int getCount() {
			return videosMap.size();
		}

		@Override
		public Object getItem(int pos) {
			return videosMap.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

	}


	@Override
	public void initFragmentView(View root) {
		((TextView)videoWaitting.findViewById(R.id.resource_watting_text)).setText(R.string.tip_getting_video);
		videoEmpty.setOnClickListener(this);
		mVideoAdapter = new VideoAdapter();
		mListView.setAdapter(mVideoAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_fragment);

	}

	@Override
	public void onDestroy() {
		// Clears rows, unsubscribes and asks MediaManager to drop its data, so a new instance
		// starts from an empty page.
		videosMap.clear();
		MediaManager.getInstance().deleteObserver(this);
		MediaManager.getInstance().clearDatas();
		super.onDestroy();
	}

}
