/*
 * FragmentActivity version of the same binding scheme. Every setContentView overload delegates to
 * the superclass and then binds ViewInject fields and their listeners against the activity's
 * layout. Teardown closes the TaskHandler and nulls the injected fields before the superclass
 * onDestroy runs. Resume and pause are forwarded to the Umeng agent before the superclass
 * handlers, and onCreate initialises the shared image loader.
 */
package com.pelneren.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.pelneren.happybus.message.MessageProcessor;
import com.pelneren.happybus.message.TaskHandler;
import com.pelneren.happybus.util.ImageHelper;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

public abstract class BaseFragmentActivity extends FragmentActivity implements MessageProcessor{
	/**
	 * A field initializer, so the handler is ready before any lifecycle callback and is never null
	 * by onDestroy.
	 */
	protected TaskHandler mHandler = new TaskHandler(this);
	
	
	/** Binds @ViewInject fields and their listeners by reflection. */
	private void initView(){
		
		// Only the runtime class's own fields are scanned; annotated fields inherited from an
		// intermediate superclass stay unset.
		Field[] fields = getClass().getDeclaredFields();
		if(fields != null && fields.length > 0){
			for (Field f: fields){
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if(vi != null){
					int id = vi.id();
					try {
						f.setAccessible(true);
						// The field is set first so that the listener helpers, which read it back,
						// see the found view. A missing id leaves null, and those helpers then do
						// nothing. Any exception is logged and the loop moves on to the next
						// field.
						f.set(this, findViewById(id));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					String m = vi.click();
					// TextUtils.isEmpty treats null and an unset name alike, so such an annotation
					// entry adds no listener.
					if(!TextUtils.isEmpty(m)){
						setViewClickListener(f, m);
					}
					
					m = vi.longClick();
					if(!TextUtils.isEmpty(m)){
						setViewLongClickListener(f, m);
					}
					
					m = vi.itemClick();
					if(!TextUtils.isEmpty(m)){
						setItemClickListener(f, m);
					}
					
					m = vi.itemLongClick();
					if(!TextUtils.isEmpty(m)){
						setItemLongClickListener(f, m);
					}
				}
			}
		}
	}
	
	
	private void setViewClickListener(Field f, String method){
		try {
			Object obj = f.get(this);
			if(obj instanceof View){
				View v = (View)obj;
				v.setOnClickListener(new EventListener(this).click(method));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void setViewLongClickListener(Field f, String method){
		try {
			Object obj = f.get(this);
			if(obj instanceof View){
				View v = (View)obj;
				v.setOnLongClickListener(new EventListener(this).longClick(method));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void setItemClickListener(Field f, String method){
		try {
			Object obj = f.get(this);
			// Item listeners need an AbsListView; other views are skipped without notice.
			if(obj instanceof AbsListView){
				AbsListView v = (AbsListView)obj;
				v.setOnItemClickListener(new EventListener(this).itemClick(method));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	private void setItemLongClickListener(Field f, String method){
		try {
			Object obj = f.get(this);
			if(obj instanceof AbsListView){
				AbsListView v = (AbsListView)obj;
				v.setOnItemLongClickListener(new EventListener(this).itemLongClick(method));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void setViewSelectListener(Field f, String selectMethod, String noSelectMethod){
		try {
			Object obj = f.get(this);
			if(obj instanceof View){
				AbsListView v = (AbsListView)obj;
				v.setOnItemSelectedListener(new EventListener(this).select(selectMethod).noSelect(noSelectMethod));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void releaseView(){
		Field[] fields = getClass().getDeclaredFields();
		if(fields != null && fields.length > 0){
			for (Field f: fields){
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if(vi != null){
					try {
						f.setAccessible(true);
						// A primitive field cannot take null; the resulting exception is only
						// logged.
						f.set(this, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		//setup the image loader
		ImageHelper.initImageLoader(this);
	}

	@Override
	protected void onDestroy() {
		mHandler.close();
		releaseView();
		super.onDestroy();
	}
	
	protected void onPause() {
	    MobclickAgent.onPause(this);
		super.onPause();
	}

	protected void onResume() {
	    MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection must follow super.setContentView, otherwise the lookups would find none of the
		// layout's views.
		initView();
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initView();
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initView();
	}
}
