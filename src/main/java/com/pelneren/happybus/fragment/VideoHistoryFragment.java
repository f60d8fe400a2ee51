/*
 * Shows the locally recorded video playback history as a three-column grid, with an edit mode for
 * deleting single entries or the whole history. Loading starts when the page becomes visible with
 * an empty list: getVideoHistory registers with MediaManager and asks it for the history,
 * MediaManager notifies update, update posts MSG_VIDEO_HISTORY one second later, and process
 * rebuilds videoList and refreshes the adapter. videoList is shared by the fragment, the adapter
 * and the delete paths, so each change to it is followed by notifyDataSetChanged and showEmpty.
 * The hosting activity must implement BackKeyDownDelegate, because entering edit mode registers a
 * back-key listener with it.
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

public class VideoHistoryFragment extends BaseFragment implements android.view.View.OnClickListener, VideoItem.OnVideoItemDeleteListener, Observer {

    /**
     * Carries no data: process reads the history from MediaManager again each time this message
     * arrives.
     */
    private static final int MSG_VIDEO_HISTORY = 1;
    @ViewInject(id=R.id.video_history_fragment_empty)
    TextView historyEmpty;
    @ViewInject(id=R.id.video_history_fragment_grid)
    GridView historyGrid;
    @ViewInject(id=R.id.edit)
    Button editButton;
    @ViewInject(id=R.id.finish)
    Button finishButton;
    @ViewInject(id=R.id.video_history_fragment_delete_all)
    Button deleteAllButton;
    @ViewInject(id=R.id.video_history_fragment_edit_text)
    TextView editText;
    @ViewInject(id=R.id.video_history_fragment_finish_text)
    TextView finishText;
    @ViewInject(id=R.id.video_history_fragment_delete_text)
    TextView deleteAllText;
    @ViewInject(id=R.id.video_history_fragment_waiting)
    LoadingView mLoading;
    
    /**
     * Cell width in pixels handed to each VideoItem. It is computed once in initFragmentView.
     */
    int itemW;
    /**
     * Backing list for the grid. process clears and refills it, and the single and delete-all
     * paths shrink it.
     */
    List<Video> videoList = new ArrayList<Video>();
    VideoAdapter adapter;
    //判断是否删除状态  
     boolean isEdit = false;
     /**
      * Set when a tap found no network and marked an entry. The next successful open clears every
      * mark and this flag.
      */
     boolean haveNoDifi =false;
    
    
    /**
     * Registered only when edit mode is entered. Pressing back runs the same path as the finish
     * button.
     */
    OnBackKeyDownListener onBackKeyDownListener = new OnBackKeyDownListener() {
        
        @Override
        public void onBackKeyDown() {
            onClick(finishButton);
            ((BackKeyDownDelegate)VideoHistoryFragment.this.getActivity()).removeBackKeyDownListener(this);
        }
    };
    
    @Override
    public void process(Message msg) {
        // The loader is hidden before the switch, so it also closes for a null or unknown message.
        if(mLoading!=null)mLoading.setVisible(false);
        if(msg!=null)switch (msg.what) {
            case MSG_VIDEO_HISTORY:
                // The list is cleared first so that repeated messages don't stack duplicate
                // entries. A null or empty history leaves it empty, and showEmpty then shows the
                // empty text.
                videoList.clear();
                List<Video> all = MediaManager.getInstance().getVideoPlayingHistory();
                if(all!=null&&!all.isEmpty()){
                    for(Video video : all){
                        // Each entry's history field is filled by a second lookup by videoID
                        // before the entry is added.
                        video.history = MediaManager.getInstance().getVideoHistoryById(video.videoID);
                        videoList.add(video);
                    }
                }
                if(adapter!=null)adapter.notifyDataSetChanged();
                showEmpty();
                break;

        }
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only when the page becomes visible with an empty list, so returning to this tab
        // after a load doesn't reload. The empty text is hidden while the loader runs. The null
        // check covers calls made before the views exist.
        if(videoList.isEmpty() && isVisibleToUser){ 
            if(historyEmpty!=null)historyEmpty.setVisibility(View.GONE);
            getVideoHistory(); 
        }
    }
    
    /**
     * This shows the loader and starts the request. The list is refilled in process() when
     * MSG_VIDEO_HISTORY arrives.
     */
    private void getVideoHistory(){
        if(mLoading!=null)mLoading.setVisible(true);
        // The pager may ask for the list before onCreate registers this observer, so it is
        // registered here too (Observable ignores a second registration).
        MediaManager.getInstance().addObserver(this);
        MediaManager.getInstance().getVideoPlayingHistorys();
    }
    
    /**
     * Switches between the normal state (edit button and label) and the edit state (finish and
     * delete-all buttons and labels). Callers set isEdit themselves.
     */
    private void setEditStates(boolean isEdit){
        if(isEdit){
            editButton.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
            finishText.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.VISIBLE);
            deleteAllText.setVisibility(View.VISIBLE);
        }else{
            editButton.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
            finishText.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);
            deleteAllText.setVisibility(View.GONE);
        }
    }
    
    private void showEmpty(){
        if(historyEmpty!=null)historyEmpty.setVisibility(videoList.isEmpty()?View.VISIBLE:View.GONE);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only ObserverData with what equal to 7 or 8 triggers a reload, and other notifications
        // are ignored. The reload is posted through mHandler with a one-second delay instead of
        // running here. Each such notification posts its own message.
        if(data instanceof ObserverData){
            ObserverData od = (ObserverData) data;
            if(od.what==8||
                    od.what==7)
                if(mHandler!=null)mHandler.sendEmptyMessageDelayed(MSG_VIDEO_HISTORY, 1000);
        }
        
    }

    @Override
    public void onVideoItemDelete(int position) {
        //删掉本地播放记录
        if(videoList!=null && videoList.size()>position){
            MediaManager.getInstance().deleteVideoHistory(videoList.get(position));
            videoList.remove(position);
            adapter.notifyDataSetChanged();
        }
        // Deleting the last entry leaves edit mode automatically.
        if(videoList.isEmpty())onClick(finishButton);
        showEmpty();
    }

    @Override
    public void onClick(View v) {
        if(v==editButton||v==editText){
            // Edit mode can't be entered while the loader is showing. An empty list shows a toast
            // instead.
            if(!mLoading.isShown()){
                if(videoList.isEmpty()){
                    MyToast.getToast(getActivity(), getString(R.string.video_history_empty)).show();
                }else{
                    setEditStates(true);
                    isEdit = true;
                    // Redraws so that each item receives the new isEdit through setVideo.
                    adapter.notifyDataSetChanged();
                    ((BackKeyDownDelegate)getActivity()).addBackKeyDownListener(onBackKeyDownListener);
                }
            }
        }else if(v==finishButton||v==finishText){
            setEditStates(false);
            isEdit = false;
            adapter.notifyDataSetChanged();
            ((BackKeyDownDelegate)getActivity()).removeBackKeyDownListener(onBackKeyDownListener);
        }else if(v==deleteAllButton||v==deleteAllText){
            // Clears both stored and in-memory history, then reuses the finish branch to leave
            // edit mode and redraw the grid.
            MediaManager.getInstance().deleteAllVideoHistory();
            videoList.clear();
            onClick(finishButton);
            showEmpty();
        }
    }

    @Override
    public void initFragmentView(View view) {
        mLoading.setTip(R.string.tip_resource_video);
        // Screen width minus 22 pixels, split three ways. Example: a width of 1080 gives (1080 −
        // 22) / 3 = 352 after integer division.
        itemW = (getResources().getDisplayMetrics().widthPixels-22)/3;
        editButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        deleteAllButton.setOnClickListener(this);
        editText.setOnClickListener(this);
        finishText.setOnClickListener(this);
        deleteAllText.setOnClickListener(this);
        // The fragment always starts in the normal, non-edit state.
        setEditStates(false);
        adapter = new VideoAdapter();
        historyGrid.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and again in getVideoHistory. The registration is removed in onDestroy.
        MediaManager.getInstance().addObserver(this);
        this.setContentView(R.layout.video_history_fragment);
    }

    @Override
    public void onDestroy() {
        MediaManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }
    
    private class VideoAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return videoList.size();
        }

        @Override
        public Object getItem(int position) {
            return videoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the convertView as a VideoItem. The position given to the constructor is
            // fixed when the view is created, so the current position is written to the tag on
            // each bind. The listener reads the tag when it deletes an entry.
            VideoItem vi;
            if(convertView==null){
                vi = new VideoItem(getActivity(), itemW, position, VideoHistoryFragment.this);
            }else{
                vi = (VideoItem) convertView;
            }
            vi.setTag(position);
            // A new listener replaces the previous one on every bind, so it always closes over the
            // current entry.
            vi.setVideoCategoryListener(new OnVideoCategoryListener() {
				
				@Override
				public void onCategoryVideoListener(VideoItem item, Video video) {
					//判断有没有数据流量
					if(NetworkManager.getInstance().isDifiNetwork()){
	                    // Opens the detail screen only when the network check passes and the video
	                    // still exists. Otherwise the entry is removed from history at the index
	                    // stored in the tag.
	                    boolean isExist = MediaManager.getInstance().checkIsVideoAvailiable(video.videoID);
	                    if(isExist){
	                        Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
	                        intent.putExtra("video", video);
	                        startActivity(intent);
	                        //关闭所有没有网的提示
	                        if(haveNoDifi){
	                        	// Clears the no-network mark on every entry, not only the one just
	                        	// opened.
	                        	for(int i=0;i<videoList.size();i++){
	                        		videoList.get(i).showNoDifi=false;
	                        	}
	                        	
		                		//0.5秒后刷新
		    					final Timer Timer = new Timer();
		    					TimerTask TimerTask = new TimerTask() {
		    						
		    						@Override
		    						public void run() {
		    							// The timer cancels itself after its single run. The
		    							// redraw is posted to the UI thread because TimerTask runs
		    							// on the timer's own thread.
		    							Timer.cancel();
		    							//刷新列表
		    							getActivity().runOnUiThread(new Runnable() {
		    								
		    								@Override
		    								public void run() {
		    									adapter.notifyDataSetChanged();
		    								}
		    							});
		    						}
		    					};
		    					Timer.schedule(TimerTask, 500);
		    					haveNoDifi =false;
	                        }
	                        
	                    }else{
	                        MyToast.getToast(getActivity(), getString(R.string.tip_video_invalid)).show();
	                        int index=(Integer) item.getTag();
	                        onVideoItemDelete(index);
	                    }
					}else{
						// Marks only this video and its view, and remembers that a mark exists so
						// a later successful open clears it.
						video.showNoDifi=true;
						haveNoDifi=true;
						item.setNoDifiShow(video.showNoDifi);
					}
                    
				}
				
				@Override
				public void onCategoryClick(VideoCategoryItem item,VideoCategory category) {
					
				}
			});
            // Binds the entry at this position together with the current edit state.
            vi.setVideo(videoList.get(position), isEdit);
            return vi;
        }
        
    }
  
}
