package com.ixvidex.costom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for a banner inside a vertically scrolling container: once a drag runs more sideways
 * than up or down, the parents are asked to leave the gesture to the pager, so the swipe turns the
 * page instead of scrolling them.
 */
public class DeViewPager extends ViewPager {

    private float fDownX;
    private float fDownY;

    public DeViewPager(Context context) {
        super(context);
    }

    public DeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            fDownX = ev.getX();
            fDownY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (getParent() != null
                    && Math.abs(ev.getX() - fDownX) > Math.abs(ev.getY() - fDownY)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
