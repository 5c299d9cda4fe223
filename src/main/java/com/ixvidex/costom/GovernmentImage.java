package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Channel profile picture, square so the circle its callers cut from the icon stays round.
 */
public class GovernmentImage extends ImageView {

    public GovernmentImage(Context context) {
        super(context);
    }

    public GovernmentImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (side == 0) {
            side = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(side, side);
    }
}
