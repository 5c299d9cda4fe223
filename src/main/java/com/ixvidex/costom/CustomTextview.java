package com.ixvidex.costom;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView that records when the current press began, so a link span can tell a long press
 * (held over 500 ms) from a tap.
 */
public class CustomTextview extends TextView {

    /**
     * SystemClock.elapsedRealtime() of the last ACTION_DOWN.
     */
    public long iDownTime = 0;

    public CustomTextview(Context context) {
        super(context);
    }

    public CustomTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            iDownTime = SystemClock.elapsedRealtime();
        }
        return super.onTouchEvent(event);
    }
}
