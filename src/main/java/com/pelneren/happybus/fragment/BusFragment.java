/*
 * Bus home page. It switches a three-tab bar between history, nearby search and reminder pages,
 * all held as child fragments in rl_bus_fragment_main, and shows a city-dependent image.
 * initFragmentView builds the tabs and opens tab 1 by calling the selection handler directly.
 * addSearchFunFragment can lay the search function page over the current one.
 */
package com.pelneren.happybus.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.view.ImageResourceTabBar;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * 功能说明：公交首页
 * </pre>
 */
public class BusFragment extends BaseFragment implements View.OnClickListener,
        ImageResourceTabBar.OnResourceTabBarItemSelectedListener {

    /**
     * The three keys index fmMap and also serve as the child fragments' tags.
     */
    private static final String TAB_HISTORY = "tab_history";

    private static final String TAB_CLOCK = "tab_clock";

    private static final String TAB_SEARCH = "tab_search";
    
    @ViewInject(id = R.id.bus_qidai)
    ImageView qidaiImage;

    @ViewInject(id = R.id.bus_tab_bar)
    ImageResourceTabBar mTabBar;

    private Map<String, BaseFragment> fmMap = new HashMap<String, BaseFragment>();

    BaseFragment mCurrentFm;
    
    /**
     * Index 0 is used for city id "0571" and index 1 for "025". Any other city id leaves the image
     * as it is.
     */
    int[] imgIds = {R.drawable.qidai_hz,R.drawable.qidai_nj};

    @Override
    public void onClick(View v) {
    }

    /**
     * Tab 0 is the history, 1 (the search image) the nearby lines and stops, 2 the reminders. Each
     * page is created once, kept in fmMap and shown over the others in rl_bus_fragment_main.
     */
    @Override
    public void onResourceItemSelectedListener(int tag) {
        String key = tag == 0 ? TAB_HISTORY : tag == 1 ? TAB_SEARCH : TAB_CLOCK;
        BaseFragment fm = fmMap.get(key);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (mCurrentFm != null) {
            ft.hide(mCurrentFm);
        }
        // A page is added the first time its tab is chosen, and later selections only show the
        // page again. The previous page is hidden, not removed, so each page keeps its state.
        if (fm == null) {
            fm = tag == 0 ? new BusHistoryFragment() : tag == 1 ? new BusSearchFragment() : new BusClockFragment();
            fmMap.put(key, fm);
            ft.add(R.id.rl_bus_fragment_main, fm, key);
        } else {
            ft.show(fm);
        }
        ft.commit();
        // Runs the transaction now, so a newly added page is attached before setUserVisibleHint is
        // called on it.
        getChildFragmentManager().executePendingTransactions();
        mCurrentFm = fm;
        // The history and the reminders load when they are told they are visible.
        fm.setUserVisibleHint(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_fragment);
    }

    @Override
    public void initFragmentView(View rootView) {
        //显示启待图
        if(ClientManager.getInstance().getCityId().equals("0571")) {
            qidaiImage.setImageResource(imgIds[0]);
        }else if(ClientManager.getInstance().getCityId().equals("025")){
            qidaiImage.setImageResource(imgIds[1]);
        }
        // The middle title is empty, since tab 1 is shown by its image.
        mTabBar.createItems(new String[] { getString(R.string.bus_history), "", getString(R.string.bus_clock) });
        mTabBar.setOnResourceTabBarItemSeclectedListener(this);
        mTabBar.setItemSelected(1);
        mTabBar.setTabBarTagSlide(1, 0);
        // Called directly so that the search page is loaded at start-up.
        onResourceItemSelectedListener(1);
    }
    
    /** Opens the line and stop search over the current page; its back key removes it. */
    public void addSearchFunFragment() {
        getChildFragmentManager().beginTransaction()
                .add(R.id.rl_bus_fragment_main, new BusSearchFunctionFragment()).commit();
    }

    @Override
    public void process(Message msg) {
    }

}
