/*
 * Shows a row of equal-width text tabs with a sliding indicator view underneath, built from a
 * string array by createItems. The tab width is measured once, at the first global layout, and
 * divided by the tab count. setTabBarTagSlide turns an index plus a fractional offset into the
 * indicator's left margin, so a pager can drive it while swiping. A click on a tab moves the
 * indicator, updates the selected state of every tab and reports the index to the registered
 * listener.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;

public class ResourceTabBar extends BaseView implements View.OnClickListener {
	@ViewInject(id = R.id.resource_tab_bar)
	private LinearLayout tabBar;
	@ViewInject(id = R.id.resource_tab_bar_tag)
	private View tabBarTag;
	/**
	 * Tab clicks only take effect while this is set; onClick ignores clicks when it is null.
	 */
	OnResourceTabBarItemSelectedListener onResourceTabBarItemSeclectedListener;
	/**
	 * Holds the full bar width right after the first layout, then the width of one tab once it is
	 * divided by count; it is 0 until layout runs.
	 */
	int tabBarWidth;
	int mIndex;
	private Context mContext;
	@Override
	public void onClick(View view) {
			if (ResourceItem.class.isInstance(view) && onResourceTabBarItemSeclectedListener != null) {
				int index = ((ResourceItem)view).getIndex();
				// The indicator is placed before the listener runs, with zero offset so it sits
				// exactly under the tapped tab.
				setTabBarTagSlide(index, 0.0f);
				setItemSelected(index);
				onResourceTabBarItemSeclectedListener.onResourceItemSelectedListener(index);
			}
	}

	public void createItems(String[] tabs,int tabTagSize) {
		if (tabs != null && tabs.length != 0) {
			for (int i = 0; i < tabs.length; i++) {
				ResourceItem rItem = new ResourceItem(mContext, i);
				rItem.setItemName(tabs[i]);
				rItem.setItemTagSize(tabTagSize);
				addResoureItem(rItem, i);
			}
			count = tabs.length;
			// If layout has not run yet, tabBarWidth is still 0 and stays 0 here. The layout
			// listener later redoes the division using count, which is why count is set first.
			// Example: a 720 px bar with 3 tabs gives 240 px per tab.
			tabBarWidth = tabBarWidth / tabs.length;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabBarTag.getLayoutParams();
			lp.width = tabBarWidth;
			tabBarTag.setLayoutParams(lp);

			// The first tab starts selected, and mIndex becomes 0, so a later layout pass puts the
			// indicator under it.
			setItemSelected(0);
		}
	}

	public void setItemSelected(int position) {
		mIndex = position;
		// Every child is cast to ResourceItem, so the bar must hold only items added by
		// createItems. A position that matches no index leaves all tabs unselected.
		int len = tabBar.getChildCount();
		for (int i = 0; i < len; i++) {
			ResourceItem rItem = (ResourceItem) tabBar.getChildAt(i);
			if (position == rItem.getIndex()) {
				rItem.setItemSelected(true);
			} else {
				rItem.setItemSelected(false);
			}	
		}
	}

	public void setItemTag(int index, int tag, boolean showTag) {
		// An index past the last tab is ignored.
		if (index < tabBar.getChildCount()) {
			ResourceItem rItem = (ResourceItem) tabBar.getChildAt(index);
			rItem.setItemTag(tag,showTag);
		}
	}

	public ResourceTabBar(Context context, AttributeSet attrs) {
		super(context,attrs, R.layout.resource_tab_bar);
		mContext = context;
		// Runs once. After the first layout it reads the real bar width, resizes the indicator to
		// one tab if tabs exist, re-places it under mIndex, and then unregisters itself.
		tabBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				tabBarWidth = tabBar.getWidth();
				if (count != 0) {
					tabBarWidth = tabBarWidth/count;
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabBarTag.getLayoutParams();
					lp.width = tabBarWidth;
					tabBarTag.setLayoutParams(lp);
					setTabBarTagSlide(mIndex, 0.0f);
				}
				tabBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	private void addResoureItem(ResourceItem rItem, int index) {
		// A weight of 1 gives each tab an equal share of the bar, which matches the tabBarWidth /
		// count width of the indicator.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		tabBar.addView(rItem,index,linearLayoutParams);
		rItem.setOnClickListener(this);
	}

	public void setOnResourceTabBarItemSeclectedListener(OnResourceTabBarItemSelectedListener onResourceTabBarItemSeclectedListener) {
		this.onResourceTabBarItemSeclectedListener = onResourceTabBarItemSeclectedListener;
	}

	public interface OnResourceTabBarItemSelectedListener {
		public void onResourceItemSelectedListener(int index);
	}

	public void setTabBarTagSlide(int currentIndex, float slideOffset) {
		// Example: with a tab width of 240, currentIndex 1 and slideOffset 0.5 give 240 + 120 =
		// 360 px of left margin, halfway between tabs 1 and 2.
		int margin = tabBarWidth * currentIndex + (int)(tabBarWidth * slideOffset);
		// The copy keeps the indicator's width, height and vertical margins. The right margin is
		// forced to 0, and the bottom rule is reapplied because fresh RelativeLayout params carry
		// no rules.
		ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(tabBarTag.getLayoutParams());
		marginLayoutParams.setMargins(margin, marginLayoutParams.topMargin, 0, marginLayoutParams.bottomMargin);
		RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(marginLayoutParams);
		linearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		tabBarTag.setLayoutParams(linearLayoutParams);
	}

	/**
	 * Number of tabs from the last createItems call; while it is 0 the layout listener leaves the
	 * indicator alone.
	 */
	int count;
	private class ResourceItem extends BaseView {
		@ViewInject(id = R.id.resource_item_text_tip)
		private TextView itemTag;
		@ViewInject(id = R.id.resource_item_text)
		private TextView itemName;
		private int index;
		public ResourceItem(Context context, int index) {
			this(context, null, R.layout.resourse_item);
			// The index is fixed here, and it is the value that setItemSelected and onClick
			// compare against.
			this.index = index;
			setItemSelected(false);
		}

		public ResourceItem(Context context, AttributeSet attrs, int resourceId) {
			super(context, attrs, resourceId);
		}

		public int getIndex(){
			return this.index;
		}

		public void setItemName(String name){
			itemName.setText(name);
		}

		public void setItemSelected(boolean isSelected) {
			if (itemName != null) {
				itemName.setSelected(isSelected);
			}
		}

		/**
		 * A positive tag shows the badge, but its text changes only when isShowTag is true;
		 * otherwise the previous text stays. A tag of zero or below hides the badge.
		 */
		public void setItemTag(int tag,boolean isShowTag) {
			if (itemTag != null) {
				if (tag > 0) {
					itemTag.setVisibility(View.VISIBLE);
					if (isShowTag) {
						itemTag.setText(String.valueOf(tag));
					}
				} else {
					itemTag.setVisibility(View.GONE);
				}
			}
		}

		public void setItemTagSize(int itemTagSize) {
			// 0 keeps the size from the layout. Any other value is in dp: 16 at density 2.0
			// becomes 32 px, used for both width and height.
			if (itemTagSize != 0) {
				itemTagSize = (int) TypedValue.applyDimension(
				       TypedValue.COMPLEX_UNIT_DIP, itemTagSize,
				       getResources().getDisplayMetrics());
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) itemTag.getLayoutParams();
				lp.width = itemTagSize;
				lp.height = itemTagSize;
				itemTag.setLayoutParams(lp);
			}
		}
	};
}
