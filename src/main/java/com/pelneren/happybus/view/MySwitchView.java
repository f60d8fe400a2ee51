/*
 * A two-state slide switch: it inflates my_switch_view into itself and moves an ImageButton cursor
 * across a RelativeLayout container that holds an on label and an off label. A tap on the whole
 * view toggles the state through changeChecked, which animates the cursor to an edge and, when the
 * animation ends, pins it there with a left margin and tells the listener. Dragging the cursor
 * moves it directly, and on release calculateIscheck picks the state from where the cursor
 * stopped. onLayout refreshes the cached container and cursor bounds that every path reads and
 * rewrites, while setChecked jumps the cursor without animation.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelneren.happybus.R;

public class MySwitchView extends LinearLayout implements View.OnClickListener {

    private final static int HANDLE_LAYOUT_CURSOR = 100;// 调整开关的位置
    private final static int FLAG_MOVE_LEFT = 1;// 向左移动
    private final static int FLAG_MOVE_RIGHT = 2;// 向右移动

    private RelativeLayout rootView;// 容器控制器
    private ImageButton cursorView;// 游标控制器

    private TextView mOnText;// 打开状态messg
    private TextView mOffText;// 关闭状态 messg

    /**
     * Cached bounds of the container and the cursor in their parent's coordinates; refreshed in
     * onLayout and rewritten by every drag, animation end and layoutCursor, then used to clamp and
     * place the cursor.
     */
    private int rootLeft;
    private int rootRight;
    private int cursorLeft;
    private int cursorRight;
    private int cursorTop;
    private int cursorBottom;

    /**
     * Checked means the cursor rests at the container's left edge: changeChecked maps true to
     * FLAG_MOVE_LEFT and false to FLAG_MOVE_RIGHT.
     */
    private boolean isChecked = true;

    /**
     * Read again in the animation end handler, so it decides which edge the cursor is snapped to
     * after the move.
     */
    private int currentFlag = FLAG_MOVE_LEFT;

    private OnCheckedChangeListener onCheckedChangeListener;

    private Animation animation;

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(View buttonView, boolean isChecked);
    }


    /**
     * Null or empty text is ignored, so the label keeps its current text.
     */
    public void setmTextOn(String mTextOn) {
        if (!TextUtils.isEmpty(mTextOn)) {
            this.mOnText.setText(mTextOn);
        }
    }

    public void setmTextOff(String mTextOff) {
        if (!TextUtils.isEmpty(mTextOff)) {
            this.mOffText.setText(mTextOff);
        }
    }

    
    public TextView getmOffText() {
        return mOffText;
    }

    public TextView getmOnText() {
        return mOnText;
    }


    public boolean isChecked() {
        return isChecked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public MySwitchView(Context context) {
        this(context, null);
    }

    public MySwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSwitchView(context);
    }

    /**
     * 初始化 属性
     * 
     * @param context
     */
    private void initSwitchView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout under this LinearLayout and returns
        // this view, so the click listener covers the whole switch and onClick recognises it with
        // v == this.
        View view = layoutInflater.inflate(R.layout.my_switch_view, this);

        view.setOnClickListener(this);
        rootView = (RelativeLayout) view.findViewById(R.id.sv_container);
        mOnText = (TextView) view.findViewById(R.id.switch_text_on);
        mOffText = (TextView) view.findViewById(R.id.switch_text_off);

        cursorView = (ImageButton) view.findViewById(R.id.my_switch_cursor);
        // The touch listener returns true for every event, so touches that start on the cursor are
        // consumed there and never reach this view's click handling.
        cursorView.setClickable(false);
        cursorView.setOnTouchListener(cursorListener);
    }

    /**
     * 设置开关的位置
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Re-read after every layout pass, which overwrites any cursor bounds left by a drag or an
        // animation.
        rootLeft = rootView.getLeft();
        rootRight = rootView.getRight();

        cursorLeft = cursorView.getLeft();
        cursorTop = cursorView.getTop();
        cursorRight = cursorView.getRight();
        cursorBottom = cursorView.getBottom();
        // Sizes the cursor to the on label's current width on each layout pass.
        android.view.ViewGroup.LayoutParams lp = cursorView.getLayoutParams();
        lp.width = mOnText.getWidth();
        cursorView.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        if (v == this) {
            boolean checked = !isChecked;
            changeChecked(checked);
        }
    }

    /**
     * 根据cursor的位置换状态
     */
    private void calculateIscheck() {
        // Worked case: container 0..200 gives a midpoint of 100; a cursor at 120..180 has its
        // center at 150, so the state becomes unchecked and the cursor goes right, while a cursor
        // at 10..70 (center 40) becomes checked.
        float x = (float) ((rootRight - rootLeft) / 2.0);// 控件中心位置
        float x1 = (float) ((cursorRight - cursorLeft) / 2.0) + cursorLeft;// 游标中心位置
        if (x1 > x) {
            changeChecked(false);
        } else {
            changeChecked(true);
        }

    }

    /**
     * The state is stored at once, but the listener hears of it only when the move animation ends.
     */
    private void changeChecked(boolean flag) {
        this.isChecked = flag;

        if (isChecked) {
            currentFlag = FLAG_MOVE_LEFT;
        } else {
            currentFlag = FLAG_MOVE_RIGHT;
        }

        cursorMove();
    }

    private void cursorMove() {

        animation = null;

        int distance;

        if (currentFlag == FLAG_MOVE_LEFT) {
            // Distance is the gap to the target edge. With the container at 0..200 and the cursor
            // at 140..200, a move left translates by -140; a move right uses rootRight -
            // cursorRight instead.
            distance = (cursorLeft - rootLeft);
            animation = new TranslateAnimation(0, -distance, 0, 0);
        } else {

            distance = rootRight - cursorRight;
            animation = new TranslateAnimation(0, distance, 0, 0);
        }

        // add animation time
        animation.setDuration(200);
        animation.setInterpolator(new LinearInterpolator());
        // Held for the end handler: on a left move it sets cursorLeft to cursorLeft - (cursorLeft
        // - rootLeft), which is rootLeft, e.g. 140 - 140 = 0.
        final int toX = distance;
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (currentFlag == FLAG_MOVE_LEFT) {
                    cursorLeft = cursorLeft - toX;
                    cursorRight = cursorLeft + cursorView.getWidth();
                } else {

                    cursorRight = rootRight;
                    cursorLeft = cursorRight - cursorView.getWidth();
                }

                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(MySwitchView.this, isChecked);
                }

                // A TranslateAnimation only shifts the drawing, not the view's bounds, so after
                // clearing it the cursor must be placed at the new position or it would snap back.
                cursorView.clearAnimation();

                // New RelativeLayout params keep the cursor's size and carry the offset from the
                // container's left edge as a left margin, so the position survives later layout
                // passes; the layout() call applies it immediately.
                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
                        cursorView.getLayoutParams());
                margin.setMargins(cursorLeft - rootLeft, 0, 0, 0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
                cursorView.setLayoutParams(layoutParams);

                cursorView.layout(cursorLeft, cursorTop, cursorRight, cursorBottom);
            }
        });

        cursorView.startAnimation(animation);
    }

    /**
     * Places the cursor straight at the edge for the current state, with no animation and no
     * listener call.
     */
    private void layoutCursor() {
        if (isChecked) {
            cursorLeft = rootLeft;
            cursorRight = rootLeft + cursorView.getWidth();
        } else {
            cursorLeft = rootRight - cursorView.getWidth();
            cursorRight = rootRight;

        }

        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
                cursorView.getLayoutParams());
        margin.setMargins(cursorLeft - rootLeft, 0, 0, 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        cursorView.setLayoutParams(layoutParams);

        cursorView.layout(cursorLeft, cursorTop, cursorRight, cursorBottom);
    }

    public void setChecked(boolean isChecked) {
        // Acts only on a real change, and unlike changeChecked it calls the listener before the
        // cursor is moved.
        if (this.isChecked != isChecked) {
            this.isChecked = isChecked;
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(MySwitchView.this, isChecked);
            }
            layoutCursor();
        }
    }

    /**
     * Last raw screen X seen, so each MOVE shifts the cursor by the finger's travel since the
     * previous event, independent of the cursor's own moving position.
     */
    int lastX;
    View.OnTouchListener cursorListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // requestDisallowInterceptTouchEvent 通知父view 不拦截事件
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
                cursorLeft = v.getLeft();
                cursorTop = v.getTop();
                cursorRight = v.getRight();
                cursorBottom = v.getBottom();
                break;
            case MotionEvent.ACTION_MOVE:
                // requestDisallowInterceptTouchEvent 通知父view 不拦截事件
                getParent().requestDisallowInterceptTouchEvent(true);
                int dx = (int) event.getRawX() - lastX;

                cursorLeft = v.getLeft() + dx;
                cursorRight = v.getRight() + dx;
                // Clamped to the container: with the container at 0..200 and a cursor 60 wide, a
                // drag to a left of -15 becomes 0..60, and one to a right of 215 becomes 140..200.
                if (cursorLeft <= rootLeft) {
                    cursorLeft = rootLeft;
                    cursorRight = cursorLeft + v.getWidth();
                }

                if (cursorRight >= rootRight) {
                    cursorRight = rootRight;
                    cursorLeft = cursorRight - v.getWidth();
                }

                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
                        cursorView.getLayoutParams());
                margin.setMargins(cursorLeft - rootLeft, 0, 0, 0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
                cursorView.setLayoutParams(layoutParams);

                v.layout(cursorLeft, cursorTop, cursorRight, cursorBottom);
                lastX = (int) event.getRawX();
                break;
            // On release or cancel the state is chosen from where the cursor stopped, and
            // changeChecked then animates the cursor the rest of the way to that edge.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 根据控件位置改变checked
                calculateIscheck();

                // requestDisallowInterceptTouchEvent 通知父view 可以拦截事件
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
            return true;
        }
    };

}
