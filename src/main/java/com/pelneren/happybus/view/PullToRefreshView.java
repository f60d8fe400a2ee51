/*
 * Moves the content and its header and footer through one value, the header's top margin. At
 * -headerHeight everything is at rest, 0 shows the whole header, and -(headerHeight+footerHeight)
 * shows the whole footer. onInterceptTouchEvent takes a vertical drag past the touch slop at an
 * edge of the child, onTouchEvent feeds half of each move to pullBy, and release() either parks
 * the margin and calls a listener or springs back. Header and footer states are kept apart.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelneren.happybus.R;

/**
 * Vertical layout around one scrolling child (e.g. a ListView). Pulling down while the child is
 * at its top shows the header; released far enough it refreshes and calls the header listener.
 * Pulling up at the bottom does the same with the footer. The owner ends a refresh with
 * onHeaderRefreshComplete / onFooterRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * These states reuse numbers from the pull directions below, but the two are never compared
	 * with each other.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private static final int PULL_NONE = 0, PULL_DOWN = 1, PULL_UP = 2;
	/** Only this share of the finger's travel moves the views. */
	private static final float PULL_RATIO = 0.5f;

	private View mHeaderView, mFooterView;
	private int mHeaderHeight, mFooterHeight;
	private int mHeaderState = PULL_TO_REFRESH, mFooterState = PULL_TO_REFRESH;
	private int mPullDirection = PULL_NONE;
	private float mLastY;
	private final int mTouchSlop;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		mHeaderHeight = measureHeight(mHeaderView);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		// The header sits above the top edge; moving its margin moves everything below it.
		lp.topMargin = -mHeaderHeight;
		addView(mHeaderView, 0, lp);
		setHeaderState(PULL_TO_REFRESH);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The XML children are already added by now, so appending puts the footer last, after the
		// content at index 1.
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterHeight = measureHeight(mFooterView);
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
		setFooterState(PULL_TO_REFRESH);
	}

	private static int measureHeight(View view) {
		// UNSPECIFIED lets the view report its natural height before any layout pass. That height
		// sets the view's size and every margin limit.
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view.getMeasuredHeight();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/**
	 * 2: idle or pulling, 3: released now it would refresh, 4: refreshing.
	 */
	public int getHeadFreshState() {
		return mHeaderState;
	}

	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-mHeaderHeight);
		setHeaderState(PULL_TO_REFRESH);
	}

	public void onFooterRefreshComplete() {
		setHeaderTopMargin(-mHeaderHeight);
		setFooterState(PULL_TO_REFRESH);
	}

	/**
	 * Decides the pull direction; no new pull starts while either end is refreshing.
	 */
	private boolean startPull(float dy) {
		// Index 1 is the content child. When it is the footer, the layout has no content and no
		// pull starts.
		View content = getChildAt(1);
		if (content == mFooterView || mHeaderState == REFRESHING || mFooterState == REFRESHING) {
			return false;
		}
		// canScrollVertically(-1) returning false means the child is at its top, and a positive dy
		// is a downward drag. If the child can still scroll that way, the direction stays
		// PULL_NONE and the child keeps the gesture.
		if (dy > 0 && !content.canScrollVertically(-1)) {
			mPullDirection = PULL_DOWN;
		} else if (dy < 0 && !content.canScrollVertically(1)) {
			mPullDirection = PULL_UP;
		}
		return mPullDirection != PULL_NONE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float y = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			mPullDirection = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the gesture from the child. Resetting mLastY makes the first
			// pull step start at the slop point instead of jumping by the slop.
			if (Math.abs(y - mLastY) > mTouchSlop && startPull(y - mLastY)) {
				mLastY = y;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			float dy = y - mLastY;
			mLastY = y;
			// The direction is set once per gesture and cleared only on DOWN, UP or CANCEL.
			// Reversing mid-drag therefore moves the margin back rather than switching ends.
			if (mPullDirection != PULL_NONE || startPull(dy)) {
				pullBy(dy * PULL_RATIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			release();
			mPullDirection = PULL_NONE;
			break;
		}
		return true;
	}

	private void pullBy(float dy) {
		// Example with a 60 px header and a 50 px footer: pulling down from -60, 120 px of finger
		// travel adds 60 and reaches 0, which is RELEASE_TO_REFRESH. Pulling up, 100 px takes the
		// margin to -110, the footer's release point.
		int top = (int) (getHeaderTopMargin() + dy);
		if (mPullDirection == PULL_DOWN) {
			// This clamp stops a down pull from pushing the content above its rest position; the
			// up branch likewise stops it from dropping below rest.
			top = Math.max(top, -mHeaderHeight);
			setHeaderTopMargin(top);
			setHeaderState(top >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
		} else if (mPullDirection == PULL_UP) {
			top = Math.min(top, -mHeaderHeight);
			setHeaderTopMargin(top);
			setFooterState(-top >= mHeaderHeight + mFooterHeight ? RELEASE_TO_REFRESH
					: PULL_TO_REFRESH);
		}
	}

	private void release() {
		if (mPullDirection == PULL_DOWN && mHeaderState == RELEASE_TO_REFRESH) {
			setHeaderTopMargin(0);
			setHeaderState(REFRESHING);
			if (mOnHeaderRefreshListener != null) {
				mOnHeaderRefreshListener.onHeaderRefresh(this);
			}
		} else if (mPullDirection == PULL_UP && mFooterState == RELEASE_TO_REFRESH) {
			// Parks the content pushed up by the footer height, so the footer stays in view while
			// it loads.
			setHeaderTopMargin(-(mHeaderHeight + mFooterHeight));
			setFooterState(REFRESHING);
			if (mOnFooterRefreshListener != null) {
				mOnFooterRefreshListener.onFooterRefresh(this);
			}
		} else if (mPullDirection != PULL_NONE) {
			// Released short of the threshold, so the content springs back to rest. A gesture that
			// never pulled leaves the margin alone.
			setHeaderTopMargin(-mHeaderHeight);
		}
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int top) {
		// Setting the params again requests a new layout; changing topMargin alone would not move
		// anything.
		LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
		lp.topMargin = top;
		mHeaderView.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		mHeaderState = state;
		showState(mHeaderView, R.id.pull_to_refresh_text, R.id.pull_to_refresh_progress, state,
				R.string.pull_to_refresh_pull_label_text,
				R.string.pull_to_refresh_release_label_text,
				R.string.pull_to_refresh_refreshing_label_text);
	}

	private void setFooterState(int state) {
		mFooterState = state;
		showState(mFooterView, R.id.pull_to_load_text, R.id.pull_to_load_progress, state,
				R.string.pull_to_refresh_footer_pull_label,
				R.string.pull_to_refresh_footer_release_label,
				R.string.pull_to_refresh_footer_refreshing_label);
	}

	private static void showState(View view, int textId, int progressId, int state, int pullText,
			int releaseText, int refreshingText) {
		((TextView) view.findViewById(textId)).setText(state == PULL_TO_REFRESH ? pullText
				: state == RELEASE_TO_REFRESH ? releaseText : refreshingText);
		view.findViewById(progressId).setVisibility(state == REFRESHING ? VISIBLE : GONE);
	}
}
