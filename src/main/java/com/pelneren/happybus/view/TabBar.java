/*
 * Hosts a horizontal row of TabItemView children and keeps one of them selected. Items are added
 * with equal weights through addTabItem, which also makes the bar their click listener. A click or
 * a call to setCurrentItem marks that index selected and reports the item and index to the
 * registered listener.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;

public class TabBar extends BaseView implements View.OnClickListener {
	@ViewInject(id = R.id.main_tab_bar_view)
	LinearLayout layTabContainer;
	OnTabBarItemSelectedListener onTabBarItemSelectedListener;
	/**
	 * 设置Current Item
	 */
	public void setCurrentItem(int index){
		// An index equal to the child count passes this check, but getChildAt then returns null,
		// so the null test below skips it.
		if(index > layTabContainer.getChildCount()){
			return;
		}
		TabItemView tItem = (TabItemView) layTabContainer.getChildAt(index);
		if(tItem != null){
			setItemSelected(index);
			if(onTabBarItemSelectedListener != null){
				onTabBarItemSelectedListener.onTabItemSelected(tItem,index);
			}
		}
	}
	/**
	 * 动态改变selet
	 * @param index
	 */
	void setItemSelected(int index){
		// Selection goes by child position, while onClick passes the item's own index, so the two
		// agree only when items were added at positions equal to their indices.
		for(int i = 0; i < layTabContainer.getChildCount(); i++){
			TabItemView tItem = (TabItemView) layTabContainer.getChildAt(i);
			if(i == index) {
				tItem.setSelected(true);
			}else{
				tItem.setSelected(false);
			}
		}
	}
	/**
	 * 设置图标
	 * @param index
	 * @param drawable
	 */
	public void setItemTagDrawable(int index,Drawable drawable) {
		if (index < layTabContainer.getChildCount()) {
			TabItemView tabBar = (TabItemView) layTabContainer.getChildAt(index);
			if (tabBar != null) {
				tabBar.setImageTagDrawable(drawable);
			}
		}
	}
	@Override
	public void onClick(View view) {
			// TabItemView forwards clicks on its root with itself as the view. While no listener
			// is set, clicks change nothing, unlike setCurrentItem.
			if(onTabBarItemSelectedListener != null && view instanceof TabItemView){
				TabItemView tItem = (TabItemView) view;
				setItemSelected(tItem.getIndex());
				onTabBarItemSelectedListener.onTabItemSelected(tItem,tItem.getIndex());
			}
	}
	public TabBar(Context context, AttributeSet attrs) {
	    super(context, attrs, R.layout.main_tab_view);
    }
	/**
	 * 添加TabItem
	 * @param tItem
	 * @param index
	 */
	public void addTabItem(TabItemView tItem,int index){
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1);
		layTabContainer.addView(tItem,index,linearLayoutParams);
		// TabItemView overrides setOnClickListener, so this registers the bar for clicks on the
		// item's root view.
		tItem.setOnClickListener(this);
	}
	public interface OnTabBarItemSelectedListener{
		public void onTabItemSelected(TabItemView tabItem, int tabIndex);
	}
	public OnTabBarItemSelectedListener getOnTabBarItemSelectedListener() {
		return onTabBarItemSelectedListener;
	}
	public void setOnTabBarItemSelectedListener(OnTabBarItemSelectedListener onTabBarItemSelectedListener) {
		this.onTabBarItemSelectedListener = onTabBarItemSelectedListener;
	}

}
