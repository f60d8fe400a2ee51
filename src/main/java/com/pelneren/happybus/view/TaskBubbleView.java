/*
 * A notice bubble holding a NoticeView, a background view and a row of arrow views. It must be
 * created with a MainActivity as its context, which becomes the notice click listener. destroy
 * detaches that listener, calls closeRegister and drops the NoticeView, after which fetchNotice
 * does nothing.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.MainActivity;

public class TaskBubbleView extends BaseView {
	final static String TAG = TaskBubbleView.class.getSimpleName();
	@ViewInject(id = R.id.my_taks_bubble_arrows)
	LinearLayout arraws;
    @ViewInject(id = R.id.notice_bg_view)
    View mNoticeBg;
	@ViewInject(id = R.id.notice_view)
	NoticeView mNoticeView;
	public void destroy() {
		if (mNoticeView !=  null) {
			mNoticeView.setClickListener(null);
			mNoticeView.closeRegister();
		}
		mNoticeView = null;
	}

	public void fetchNotice() {
		if (mNoticeView != null) {
			mNoticeView.getNotice();
		}
	}
	public void showArraw(int index,boolean isShowing) {
		// Out-of-range indices are ignored. Hidden arrows are set INVISIBLE, so they still keep
		// their space in the row.
		if (arraws == null || index >= arraws.getChildCount()) {
			return;
		}
		arraws.getChildAt(index).setVisibility(isShowing ? View.VISIBLE : View.INVISIBLE);
	}
	public TaskBubbleView(Context context) {
        this(context, null);
    }

    public TaskBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.my_task_bubble_view);
        mNoticeBg.setVisibility(View.GONE);
		mNoticeView.setClickListener((MainActivity)getContext());
		mNoticeView.setParent(this);
		setClickable(false);
    }
    /**
     * Showing or hiding toggles the whole view and its background together, and it always makes
     * the first arrow visible.
     */
    public void setShwoNotice(boolean isShow) {
        setVisibility(isShow ? View.VISIBLE : View.GONE);
        mNoticeBg.setVisibility(isShow ? View.VISIBLE : View.GONE);
        showArraw(0, true);
    }
}
