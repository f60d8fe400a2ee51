/*
 * Hosts three tabs (videos, favorites and playback history) in a ViewPager kept in step with a
 * ResourceTabBar. Tapping a tab moves the pager, and a page change moves the tab highlight. Page
 * fragments are created on first request by position and cached in fmMap under fixed keys, so each
 * tab has one instance while the map lives. A second-level category screen can be pushed on top
 * through the child fragment manager, guarded by a flag so that only one is added at a time.
 */
package com.pelneren.happybus.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.VideoCategory;
import com.pelneren.happybus.view.ResourceTabBar;

import java.util.HashMap;
import java.util.Map;

public class VideoPageFragmet extends BaseFragment implements ResourceTabBar.OnResourceTabBarItemSelectedListener {

    private static final String TAB_VIDEO = "tab_video";
    private static final String TAB_VIDEO_FAVORITE = "tab_video_favorite";
    private static final String TAB_VIDEO_HISTORY = "tab_video_history";
    /**
     * Tab labels in pager order. Positions 0, 1 and 2 match the cases in instantiateFragment.
     */
    private String[] itemNames = new String[]{"视频","我的收藏","播放记录"};
    private Map<String, BaseFragment> fmMap;
    @ViewInject(id = R.id.video_page_fragment_tab_bar)
    ResourceTabBar mTabBar;
    @ViewInject(id = R.id.video_page_fragment_pager)
    ViewPager mPager;
    //是否是视频分类界面
    private boolean isVideoCategory=false;
    
    @Override
    public void process(Message msg) {

    }
    
    /**
     * Returns the cached fragment for the position, or creates and caches it. Any position other
     * than 0–2 returns null.
     */
    private Fragment instantiateFragment(int position){
        BaseFragment fm = null;
        switch (position) {
        case 0:
            fm = fmMap.get(TAB_VIDEO);
            if(fm==null){
                fm = new VideoFragment();
                fmMap.put(TAB_VIDEO, fm);
            }
            break;
        case 1:
            fm = fmMap.get(TAB_VIDEO_FAVORITE);
            if(fm==null){
                fm = new VideoFavoriteFragment();
                fmMap.put(TAB_VIDEO_FAVORITE, fm);
            }
            break;
        case 2:
            fm = fmMap.get(TAB_VIDEO_HISTORY);
            if(fm==null){
                fm = new VideoHistoryFragment();
                fmMap.put(TAB_VIDEO_HISTORY, fm);
            }
            break;

        default:
            break;
        }
        return fm;
    }
    
  //视频二级分类
    public void gotoVideoCategoryFragment(VideoCategory category){
    	 // The flag blocks a second add until the pushed fragment reports OnCategoryFinish, so two
    	 // quick taps add only one category screen.
    	 if(!isVideoCategory){
    		 isVideoCategory=true;
         	VideoCategoryFragment videoCategoryFragment = new VideoCategoryFragment(category);
         	videoCategoryFragment.setVideoCategoryCallback(new VideoCategoryFragment.VideoCategoryCallback() {
				
				@Override
				public void OnCategoryFinish() {
					isVideoCategory=false;
				}
			});
         	// Added over the root container with a back-stack entry, so popping the child back
         	// stack removes it.
         	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
             ft.add(R.id.video_page_fragment_root, videoCategoryFragment, "VideoCategoryFragment");
             ft.addToBackStack(null);
             ft.commit();
         }
    }
    
    
    @Override
    public void initFragmentView(View view) {
        initResourceView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.video_page_fragment);
    }

    @Override
    public void onDestroy() {
        // Clears the views and the fragment cache. mTabBar is set to null so that the null checks
        // in the page listener ignore later events.
        mPager.removeAllViews();
        mTabBar.removeAllViews();
        fmMap.clear();
        mTabBar = null;
        super.onDestroy();
    }

    
    private void initResourceView(){
        fmMap = new HashMap<String, BaseFragment>();
        // The tab bar starts with item 0 selected, matching the pager's first page.
        mTabBar.createItems(itemNames, 0);
        mTabBar.setOnResourceTabBarItemSeclectedListener(this);
        mPager.setAdapter(new VideoPageFragmetAdapter(getChildFragmentManager()));
        mPager.setOnPageChangeListener(new OnVideoPageChangeListener());
    }
    
    class VideoPageFragmetAdapter extends FragmentPagerAdapter{

        public VideoPageFragmetAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at three to match itemNames and the cases in instantiateFragment.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            return instantiateFragment(position);
        }

        
    }
    
    class OnVideoPageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrollStateChanged(int state) {
            
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
            if(mTabBar!=null){
            }
            
        }

        @Override
        public void onPageSelected(int position) {
            // Moves both the selected item and the tab slider to the new page. The call is skipped
            // once onDestroy has cleared mTabBar.
            if(mTabBar!=null){
                mTabBar.setItemSelected(position);
                mTabBar.setTabBarTagSlide(position, 0);
            }
        }
        
    }

    @Override
    public void onResourceItemSelectedListener(int position) {
        // A tab tap only moves the pager, and the pager's onPageSelected then updates the tab bar,
        // so both stay in step from a single source.
        mPager.setCurrentItem(position);
    }


    
}
