/*
 * Shows the video_info_save layout. It handles no messages and binds nothing, so the screen is
 * exactly what that layout defines.
 */
package com.pelneren.happybus.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.pelneren.base.BaseFragment;
import com.pelneren.happybus.R;

public class VideoInfoSaveFragment extends BaseFragment {

    @Override
    public void process(Message msg) {

    }

    @Override
    public void initFragmentView(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.video_info_save);
    }

}
