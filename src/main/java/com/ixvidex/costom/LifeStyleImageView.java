package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Banner of a life-style notice: its height is its width divided by 1.7, the shape the banner
 * bitmaps are sampled to.
 */
public class LifeStyleImageView extends recycleCbImageView {

    public LifeStyleImageView(Context context) {
        super(context);
    }

    public LifeStyleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, (int) (width / 1.7));
    }
}
