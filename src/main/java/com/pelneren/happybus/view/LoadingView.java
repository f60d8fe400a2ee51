/*
 * A waiting view whose text shows a tip. setVisible hides the view with GONE, so it takes no
 * layout space.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;

public class LoadingView extends BaseView{
	@ViewInject(id=R.id.resource_watting_text)
	TextView mTip;
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.resource_waitting);
	}
	public void setVisible(boolean visable){
		setVisibility(visable?VISIBLE:GONE);
	}
	
	/**
	 * Resolves the string resource and passes it to setTip(String), which ignores null and
	 * otherwise replaces the text.
	 */
	public void setTip(int resourceId ){
		setTip(getResources().getString(resourceId).toString()) ;
	}
	public void setTip(String text){
		if(text!=null){
			mTip.setText(""+text);
		}
	}
}
