/*
 * A row of tabs built from a string array, with an indicator view sized to one tab's share of the
 * screen width. createItems must run first: it adds the items, sets tabBarWidth and selects index
 * 0. setTabBarTagSlide then places the indicator through its left margin. A tap on an item moves
 * the indicator, marks exactly that item as selected through View.setSelected on its image and
 * text, and reports the index to the listener.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;

public class ImageResourceTabBar extends BaseView implements View.OnClickListener {

	@ViewInject(id = R.id.resource_tab_bar)
	private LinearLayout tabBar;// R.layout.resource_tab_bar 必须横向排布

	@ViewInject(id = R.id.resource_tab_bar_tag)
	private View tabBarTag;
 
	/**
	 * The width of one tab in pixels, equal to the screen width divided by the item count. It
	 * stays 0 until createItems runs, so an earlier slide leaves the indicator at margin 0.
	 */
	int tabBarWidth;
	private Context mContext;

	public ImageResourceTabBar(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.resource_tab_bar);
		this.mContext = context;
	}

	/**
	 * Null or empty input changes nothing. The item at index 1 shows a drawable instead of its
	 * string; every other item shows text. For example, 4 items on a 1080 px wide screen give
	 * tabBarWidth 270.
	 */
	public void createItems(String [] items) {
		if(items==null || items.length==0){
			return ;
		}
		for (int i = 0; i < items.length; i++) {
			ResourceItem item = new ResourceItem(mContext,i);
			if (i == 1) {
				item.setItemRes(R.drawable.bus_search_tab_btn_selector);
			} else {
				item.setItemName(items[i]);
			}
			addResoureItem(item, i);
		}
		tabBarWidth = getResources().getDisplayMetrics().widthPixels
				/ items.length; 
	 
		// The cast requires the indicator's parent to be a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabBarTag
				.getLayoutParams();
		params.width = tabBarWidth;
		tabBarTag.setLayoutParams(params);
		
		setItemSelected(0);
	}

	/**
	 * Every item gets weight 1, so the items share the row evenly. Inserting at the item's index
	 * keeps child order equal to item index. The bar registers itself as each item's click
	 * listener.
	 */
	private void addResoureItem(ResourceItem view, int index) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		tabBar.addView(view, index, param);// add with layoutParams
		view.setOnClickListener(this);
	}

	/**
	 * Moves the tab bar tag to the given tab, shifted by a fraction of a tab width.
	 * @param position index of the tab
	 * @param positionOffset fraction of a tab width to add
	 */
	public void setTabBarTagSlide(int position, float positionOffset) { 
		// For example, tabBarWidth 270, position 1 and offset 0.5 give 135 + 270 = 405 px. The new
		// RelativeLayout params copy only size and margins, so ALIGN_PARENT_BOTTOM has to be added
		// again.
		int X= (int) (tabBarWidth * positionOffset )+tabBarWidth*position;
		ViewGroup.MarginLayoutParams temp = new ViewGroup.MarginLayoutParams(
				tabBarTag.getLayoutParams()); 
		temp.setMargins(X, temp.topMargin, 0, temp.bottomMargin);
		RelativeLayout.LayoutParams margins = new RelativeLayout.LayoutParams(
				temp);
		margins.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		tabBarTag.setLayoutParams(margins);
	}

	/**
	 * While this is null, onClick does nothing at all, not even moving the indicator.
	 */
	OnResourceTabBarItemSelectedListener onResourceTabBarItemSeclectedListener;

	public interface OnResourceTabBarItemSelectedListener {
		void onResourceItemSelectedListener(int index);
	}

	public void setOnResourceTabBarItemSeclectedListener(
			OnResourceTabBarItemSelectedListener onResourceTabBarItemSeclectedListener) {
		this.onResourceTabBarItemSeclectedListener = onResourceTabBarItemSeclectedListener;
	}

	@Override
	public void onClick(View v) {
		if (ResourceItem.class.isInstance(v)
				&& onResourceTabBarItemSeclectedListener != null) {
			int index = ((ResourceItem) v).getIndex();
			setTabBarTagSlide(index, 0);  
			setItemSelected(index);
			onResourceTabBarItemSeclectedListener
					.onResourceItemSelectedListener(index);
		}
	}
	/**
	 * Every child is cast to ResourceItem, so tabBar may hold only items added by createItems.
	 * Items are matched by their stored index, not by child position.
	 */
	public void setItemSelected(int index){
		int count=tabBar.getChildCount();
		for(int i=0;i<count;i++){
			ResourceItem iv= (ResourceItem) tabBar.getChildAt(i);
			if(index==iv.getIndex()){
				iv.setItemSelected(true);
			}else{
				iv.setItemSelected(false);
			}
		}
	}

	/**
	 * One tab, inflated from a layout that holds an image and a text. setItemName hides the image;
	 * setItemRes hides the text.
	 */
	private class ResourceItem extends BaseView{

		@ViewInject(id = R.id.resource_image_or_text_item_img)
		private ImageView itemImage;

		@ViewInject(id = R.id.resource_image_or_text_item_text)
		private TextView itemName;
		
		private int index;

		
		public ResourceItem(Context context, AttributeSet attrs ,int layout) {
			super(context, attrs, layout);
		}
		/**
		 * Each new item starts unselected.
		 */
		public ResourceItem(Context context, int index) {
			this(context,null, R.layout.resourse_image_or_text_item);
			this.index = index;
			setItemSelected(false);
		}

		public int getIndex() {
			return index;
		}

		public void setItemName(String name) {
			itemImage.setVisibility(View.GONE);
			itemName.setText(name);
		}

		public void setItemRes(int resId) {
			itemImage.setVisibility(View.VISIBLE);
			itemImage.setImageResource(resId);
			itemName.setVisibility(View.GONE);
		}
		public void setItemSelected(boolean flag){
			if(itemName!=null ){
				itemName.setSelected(flag);
			}
			if(itemImage!=null){
				itemImage.setSelected(flag);
			}
		}
	}

}
