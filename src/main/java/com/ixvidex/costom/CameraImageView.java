/*
 * Sizes an ImageView from the screen rather than from its layout's measure specs: height is the
 * display height minus the title bar dimension, and width follows at 640:480.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.ixvidex.talk1.R;

public class CameraImageView extends ImageView {

    public CameraImageView(Context context) {
        super(context);
    }

    public CameraImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels - (int) getResources().getDimension(R.dimen.TITLE_HEIGHT);
        // For example, a 1920 px display minus a 96 px title gives height 1824 and width 2432.
        int width = height * 640 / 480;
        setMeasuredDimension(width, height);
    }
}
