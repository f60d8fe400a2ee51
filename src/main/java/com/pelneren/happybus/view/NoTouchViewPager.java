/*
 * A ViewPager that never pages from touch. onInterceptTouchEvent returns false, so child views
 * still get their touches, and onTouchEvent consumes every event without passing it to ViewPager,
 * so swipes do nothing and pages change only from code. dispatchTouchEvent first hands each event
 * to an optional listener, which lets a caller watch touches the pager ignores.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoTouchViewPager extends ViewPager {
    public  static interface OnNoTouchViewPagerListener{
        public void onTouchEvent(MotionEvent event);
    }
    
    OnNoTouchViewPagerListener noTouchViewPagerListener;
    public NoTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NoTouchViewPager(Context context) {
        super(context);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true without calling super, so drags that reach the pager are swallowed instead
        // of scrolling it.
        return true;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The listener sees every event before normal dispatch, including the ones children
        // consume.
        if(noTouchViewPagerListener != null){
            noTouchViewPagerListener.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }
    
    public void setNoTouchViewPagerListener(
            OnNoTouchViewPagerListener noTouchViewPagerListener) {
        this.noTouchViewPagerListener = noTouchViewPagerListener;
    }
}
