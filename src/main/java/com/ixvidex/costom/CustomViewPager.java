package com.ixvidex.costom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; pages can then change only through setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

    private boolean bPagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean bEnabled) {
        this.bPagingEnabled = bEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return bPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return bPagingEnabled && super.onTouchEvent(event);
    }
}
