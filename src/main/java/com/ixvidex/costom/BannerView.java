package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Group or channel banner: as wide as it is given (the screen width when unbounded, as when the
 * screen measures it before layout) and half as high, matching the 640x320 banners.
 */
public class BannerView extends ImageView {

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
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
