/*
 * A vertical ScrollView that lets its children keep gestures that travel more sideways than up and
 * down. The decision uses the total path travelled on each axis since the last ACTION_DOWN.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView{
	/**
	 * The distances are sums of absolute steps, reset on every down. xLast and yLast hold the
	 * previous pointer position.
	 */
	private float xDistance, yDistance, xLast, yLast;
	public CustomScrollView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        switch (ev.getAction()){
        case MotionEvent.ACTION_DOWN:
           xDistance = yDistance = 0;
           xLast = ev.getX();
           yLast = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            final float curX = ev.getX();
            final float curY = ev.getY();
            // Summing absolute steps means a sideways wiggle still adds up: +10 then -10 gives
            // xDistance 20 even though the net movement is 0.
            xDistance += Math.abs(curX - xLast);
            yDistance += Math.abs(curY - yLast);
            xLast = curX;
            yLast = curY;
            // mostly horizontal movement: leave the event to the children
            if(xDistance > yDistance){
                return false;
            }
        }
        // Down events and vertical-leaning moves fall through to ScrollView's own slop-based
        // interception.
        return super.onInterceptTouchEvent(ev);
    } 
}
