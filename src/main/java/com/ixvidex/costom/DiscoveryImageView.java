package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Discovery banner image: as wide as it is given (the screen width when unbounded) and half as
 * high, the 2:1 shape its callers load the banners in.
 */
public class DiscoveryImageView extends recycleCbImageView {

    public DiscoveryImageView(Context context) {
        super(context);
    }

    public DiscoveryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        setMeasuredDimension(width, width / 2);
    }
}
