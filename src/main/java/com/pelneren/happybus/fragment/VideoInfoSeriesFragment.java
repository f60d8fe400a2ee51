/*
 * Lists the episodes in a video's collocations, or shows a no-series message when there are none.
 * Each row shows the episode index and the video name followed by that index padded to two digits.
 * The row at the listener's current series is highlighted. Tapping another row asks the listener
 * to switch series and redraws the list so the highlight moves.
 */
package com.pelneren.happybus.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.BaseHolder;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.OnSelectSeriesListener;
import com.pelneren.happybus.data.Video;

public class VideoInfoSeriesFragment extends BaseFragment {

    @ViewInject(id=R.id.video_info_series_list)
    ListView mListView;
    @ViewInject(id=R.id.video_info_series_empty)
    TextView mEmpty;
    Video mVideo;
    /**
     * Supplies the current series position and receives selections. When it is null, rows are
     * never recoloured and taps do nothing.
     */
    OnSelectSeriesListener mOnSelectSeriesListener;
    

    public VideoInfoSeriesFragment(Video mVideo,
            OnSelectSeriesListener mOnSelectSeriesListener) {
        super();
        this.mVideo = mVideo;
        this.mOnSelectSeriesListener = mOnSelectSeriesListener;
    }

    @Override
    public void process(Message msg) {

    }

    @Override
    public void initFragmentView(View view) {
        // mVideo must be non-null here. A null or empty collocations list never sets an adapter,
        // so the list view stays blank under the message.
        if(mVideo.collocations==null||mVideo.collocations.size()==0){
            mEmpty.setVisibility(View.VISIBLE);
            mEmpty.setText(R.string.tip_no_video_series);
        }else{
            mListView.setAdapter(new MyAdapter());
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Tapping the row that is already current does nothing. Selection and
                    // highlight compare list positions, not the collocation's index field.
                    if(mOnSelectSeriesListener!=null&&position!=mOnSelectSeriesListener.getCurSeries()){
                        mOnSelectSeriesListener.onSelectSeries(position);
                        ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.video_info_series);
    }

    class MyAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mVideo.collocations.size();
        }

        @Override
        public Object getItem(int position) {
            return mVideo.collocations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A position past the end gets null instead of a row.
            if(position>=mVideo.collocations.size())return null;
            Holder holder;
            if(view!=null){
                holder = (Holder) view.getTag();
            }else{
                view = LayoutInflater.from(getActivity()).inflate(R.layout.video_info_series_item, null);
                holder =  new Holder(view);
                view.setTag(holder);
            }
            // Example: name "Show" with index 7 gives the title "Show07" and the label "7、". Index
            // 12 gives "Show12".
            int index = mVideo.collocations.get(position).index;
            holder.mIndex.setText(index+"、");
            
            String title = mVideo.name;
            if(index<10){
                title+=("0"+index);
            }else{
                title+=index;
            }
            holder.mTitle.setText(title);
            
            // Both colours are set explicitly because rows are recycled. With a null listener, a
            // recycled row keeps its last colour.
            if(mOnSelectSeriesListener!=null){
                if(position==mOnSelectSeriesListener.getCurSeries()){
                    holder.mTitle.setTextColor(0xff00aeef);
                }else{
                    holder.mTitle.setTextColor(0xff54667f);
                }
            }
            
            
            return view;
        }
        
        /**
         * Stored as the row's tag, so a recycled row reuses its text views.
         */
        class Holder extends BaseHolder{
            
            @ViewInject(id=R.id.video_info_series_title)
            TextView mTitle;
            @ViewInject(id=R.id.video_info_series_index)
            TextView mIndex;
            
            public Holder(View v) {
                super(v);
            }
        }
    }
}
