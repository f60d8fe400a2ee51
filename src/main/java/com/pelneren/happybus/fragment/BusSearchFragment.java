/*
 * Hosts two pages, nearby lines and nearby stops, in a pager with a tab bar and a sliding
 * indicator, plus a search bar that hands off to the parent BusFragment. The pager adapter gets
 * its pages from instantiateFragment(), which builds each page once and caches it in fmNearByMap.
 * Each page change moves the indicator by one tab width per page. While resumed, the fragment
 * keeps ClientManager's location circle flag on.
 */
package com.pelneren.happybus.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.view.ResourceViewPager;
import com.pelneren.trace.Logger;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class BusSearchFragment extends BaseFragment implements View.OnClickListener  {
    // 更多线路和更多站点
    private static final String TAB_STOP = "tab_nearby_stop";
    /**
     * Keys for fmNearByMap: position 0 maps to TAB_LINE and position 1 maps to TAB_STOP.
     */
    private static final String TAB_LINE = "tab_nearby_line";
    // 工具栏
    @ViewInject(click = "onClick", id = R.id.bus_tab_bar_nearby_line)
    TextView mTabBarNearByLine;
    @ViewInject(click = "onClick", id = R.id.bus_tab_bar_nearby_stop)
    TextView mTabBarNearByStop;
    
    @ViewInject(id = R.id.bus_nearby_tab_bar_tag)
    View mTabBarNearByTag;
    
    @ViewInject(id = R.id.bus_nearby_fragment_pager)
    ResourceViewPager mPager;
    
	//搜索栏
    @ViewInject(click = "onClick", id = R.id.et_bus_search_page_search_keyword)
	TextView mEtKeyWord;
    @ViewInject(id = R.id.rl_search_bar)
    View mRlSearchBar;
    @ViewInject(id = R.id.mask_line)
    View mMaskLine;
	@ViewInject(click = "onClick",id = R.id.iv_bus_search_page_search_and_clean)
	ImageView mIVSearchBtn;
    
    /**
     * Width of the tab indicator in pixels, half of 200dp; it is also how far the indicator's left
     * margin moves for each page.
     */
    int tabWidth;
    /**
     * Pages built so far, keyed by tab. initNearByView() creates this map, so onDestroy() relies
     * on initFragmentView() having run first.
     */
    private Map<String, BaseFragment> fmNearByMap;
    @Override
    public void initFragmentView(View view) {
        initNearByView();
        
        // Tapping the keyword field does not start typing here; it asks the parent to open the
        // search screen, so this fragment must be nested in a BusFragment.
        mEtKeyWord.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BusFragment)getParentFragment()).addSearchFunFragment();
			}
		});
        
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	mMaskLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
    /**
     * Changing the page fires onPageSelected, which moves the indicator as well.
     */
    private void setCurrentItem(int index) {
        if (mPager != null) {
            mPager.setCurrentItem(index);
        }
    }
    
    /*
     * onDestroy时删除比较大的对象
     */
    @Override
    public void onDestroy() {
        if (mPager != null) {
            mPager.removeAllViews();
        }
        fmNearByMap.clear();
        super.onDestroy();
    }
      
        

    @Override
    public void onClick(View view) {
        Logger.logI(getTag(), "", "enter onClick");
        if (view == mTabBarNearByLine) {
            setCurrentItem(0);
        } else if (view == mTabBarNearByStop) {
            setCurrentItem(1);
        } else if(view == mIVSearchBtn){
    		((BusFragment)getParentFragment()).addSearchFunFragment();
		}
    }

    /**
     * Returns the cached page for the position, or creates it and caches it. Any position other
     * than 0 or 1 returns null, and getCount() of 2 keeps positions in range.
     */
    private Fragment instantiateFragment(int position) {
        Fragment fragment = null;
        switch (position) {
        case 0:
            fragment = fmNearByMap.get(TAB_LINE);
            if (null == fragment) {
                BusNearByLineFragment nearByLineFragment = new BusNearByLineFragment();
                fmNearByMap.put(TAB_LINE, nearByLineFragment);
                fragment = nearByLineFragment;
            }
            break;
        case 1:
            fragment = fmNearByMap.get(TAB_STOP);
            if (null == fragment) {
            	BusNearByStopFragment nearByStopFragment = new BusNearByStopFragment();
                fmNearByMap.put(TAB_STOP, nearByStopFragment);
                fragment = nearByStopFragment;
            }
            break;
        }

        return fragment;
    }

    private void initNearByView() {
    	//设置刻度尺宽度 200dp/2 
        ViewGroup.LayoutParams lp = mTabBarNearByTag.getLayoutParams();
        // Example: at density 2.0, dip2px(200) is 400 pixels, so each tab is 200 pixels wide and
        // page 1 places the indicator 200 pixels from the left.
        tabWidth = dip2px(200) / 2;
        lp.width = tabWidth;
        mTabBarNearByTag.setLayoutParams(lp);

        fmNearByMap = new HashMap<String, BaseFragment>();
        // Uses the child fragment manager because the pages are nested inside this fragment.
        mPager.setAdapter(new BusNearByFragmetAdapter(getChildFragmentManager()));
        mPager.setOnPageChangeListener(new OnBusNearByPageChangeListener());

        // 默认选择更多线路
        mPager.setCurrentItem(0);
        // The indicator is placed for page 0 directly, since selecting the page that is already
        // current does not fire onPageSelected.
        setSlideOffX(tabWidth * 0);
    }

    /**
     * 设置滑块位置
     */
    private void setSlideOffX(int offset) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)
                mTabBarNearByTag.getLayoutParams();
        // Only the left margin moves the indicator; the right margin is reset to 0, and the top
        // and bottom margins are kept.
        p.setMargins(offset, p.topMargin, 0, p.bottomMargin);
        // The existing params are updated in place, so layout rules from the parent are kept.
        mTabBarNearByTag.setLayoutParams(p);
    }

    class BusNearByFragmetAdapter extends FragmentPagerAdapter {
        public BusNearByFragmetAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return instantiateFragment(position);
        }
    }

    class OnBusNearByPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int id) {
            
            // Page index times tab width gives the indicator offset: 0 for lines and tabWidth for
            // stops.
            setSlideOffX(tabWidth * id);
        }
      
       
    }

    public int dip2px(float dipValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 101dp at density 1.5 is
        // 151.5, plus 0.5 gives 152.
        return (int) (dipValue * scale + 0.5f);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_search_page);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	
	@Override
	public void onPause() {
		// The flag goes off here and back on in onResume(), so it is on only while this fragment
		// is resumed.
		ClientManager.getInstance().setLocationIsCircle(false);
		Logger.logI(getTag(), "BusSearchFragment", "enter onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		ClientManager.getInstance().setLocationIsCircle(true);
		Logger.logI(getTag(), "BusSearchFragment", "enter onResume");
		super.onResume();
	}

	@Override
	public void process(Message msg) {
		// Messages are only logged; this fragment acts on none of them.
		Logger.logI(getTag(), "", "BusSearchFragment return msg:" + msg.what);
	}
}
