package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid cell image half again as high as it is wide (2:3), as the adapters size its bitmaps.
 */
public class HalfImageView extends recycleCbImageView {

    /**
     * Spacing in dp the adapters take off the screen width before dividing it into three cells.
     */
    public static int iSpage = 12;

    public HalfImageView(Context context) {
        super(context);
    }

    public HalfImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width * 3 / 2);
    }
}
