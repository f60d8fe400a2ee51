/*
 * Shows one video's name and description, taken from the Video passed to the constructor, in a
 * fixed layout.
 */
package com.pelneren.happybus.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.Video;

public class VideoInfoDescrptionFragment extends BaseFragment {

    @ViewInject(id=R.id.video_info_description)
    TextView mVideoDes;
    @ViewInject(id=R.id.video_info_title)
    TextView mVideoTitle;
    @ViewInject(id=R.id.separation_line)
    TextView mSeparationLine;
    Video mVideo;
    public VideoInfoDescrptionFragment(Video mVideo) {
        super();
        this.mVideo = mVideo;
    }

    @Override
    public void process(Message msg) {

    }

    @Override
    public void initFragmentView(View view) {
        // A null video leaves both text views as the layout defines them.
        if(mVideo!=null){
            mVideoDes.setText(mVideo.des);
            mVideoTitle.setText(mVideo.name);
        }
        // The separator is drawn with a software layer only on API 11 and above, where
        // setLayerType exists.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        mSeparationLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.video_info_description);
    }

    
}
