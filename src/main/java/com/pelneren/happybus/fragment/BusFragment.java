package com.pelneren.happybus.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.view.ImageResourceTabBar;

/**
 * <pre>
 * 功能说明：公交首页
 * </pre>
 */
public class BusFragment extends BaseFragment implements View.OnClickListener,
        ImageResourceTabBar.OnResourceTabBarItemSelectedListener {

    private static final String TAB_HISTORY = "tab_history";

    private static final String TAB_CLOCK = "tab_clock";

    private static final String TAB_SEARCH = "tab_search";
    
    @ViewInject(id = R.id.bus_qidai)
    ImageView qidaiImage;
    
    /**
     * Index 0 is used for city id "0571" and index 1 for "025".
     */
    int[] imgIds = {R.drawable.qidai_hz,R.drawable.qidai_nj};

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onResourceItemSelectedListener(int tag) {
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
    }
    
    public void addSearchFunFragment() {
    }

    @Override
    public void process(Message msg) {
    }

}
