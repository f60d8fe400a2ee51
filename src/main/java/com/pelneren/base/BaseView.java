/*
 * RelativeLayout base that inflates a given layout into itself in the constructor. It then fills
 * its ViewInject fields from that inflated tree and adds the click, long-click and list-item
 * listeners that each annotation names. Unlike the activity and fragment bases, it holds no
 * handler and never releases the fields.
 */
package com.pelneren.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;

public class BaseView extends RelativeLayout{
	
	/** Binds @ViewInject fields and their listeners by reflection. */
	private void initView(){
		
		Field[] fields = getClass().getDeclaredFields();
		if(fields != null && fields.length > 0){
			for (Field f: fields){
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if(vi != null){
					int id = vi.id();
					try {
						f.setAccessible(true);
						// Searches this view's own subtree. An id that is missing from the
						// inflated layout leaves the field null, so no listener is attached to it.
						f.set(this, findViewById(id));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					String m = vi.click();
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
			// Item listeners are attached only to AbsListView fields.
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
	
	public BaseView(Context context, AttributeSet attrs, int layoutId) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children directly to this RelativeLayout,
		// so findViewById in initView can reach them.
		inflater.inflate(layoutId, this);
		// Runs inside the base constructor, before a subclass's field initializers. An annotated
		// subclass field with an explicit initializer would be overwritten after injection, so
		// such fields must be declared without one.
		initView();
	}
	
}
