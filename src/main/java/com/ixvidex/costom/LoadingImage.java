/*
 * An ImageView that can swap its image for a spinning loading icon and back. The icon bitmap is
 * static and shared, and loadingCount counts the instances currently in loading mode; when a view
 * detaches it leaves that count, and once the count reaches zero the shared icon is recycled and
 * cleared. Setting any real bitmap ends loading mode, and onDraw skips drawing when the current
 * bitmap is missing or recycled.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixvidex.talk1.R;

public class LoadingImage extends ImageView {

    private Animation animation;
    private ImageView.ScaleType oldScaleType = ImageView.ScaleType.FIT_XY;
    private static Bitmap bitmap;
    /**
     * Shared across all instances: incremented and decremented only by showLoading() state changes
     * and by detaching while loading.
     */
    private static int loadingCount = 0;
    private boolean bLoading = false;

    public LoadingImage(Context context) {
        super(context);
        init(context);
    }

    public LoadingImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        // The animation is per instance and loaded once; the bitmap is static and decoded only
        // when no instance has it.
        if (null == animation)
            animation = AnimationUtils.loadAnimation(context, R.anim.mechat_loading);
        if (null == bitmap) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_loading);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        clearAnimation();
        super.onDetachedFromWindow();
        // Dropping the animation here is why showLoading(true) reloads it before starting.
        animation = null;
        // Recycles and clears the shared icon once no instance is still loading; the next init() or
        // showLoading(true) decodes it again.
        if (bLoading) {
            loadingCount--;
        }
        if (loadingCount <= 0) {
            loadingCount = 0;
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
        bLoading = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap makes Canvas throw, which can happen after another instance's
        // detach recycled the shared icon; skipping super.onDraw then leaves this view blank
        // instead.
        BitmapDrawable bitDrawable = (BitmapDrawable) getDrawable();
        Bitmap iBitmap = null;
        if (bitDrawable != null) {
            iBitmap = bitDrawable.getBitmap();
        }
        if (iBitmap != null && !iBitmap.isRecycled()) {
            super.onDraw(canvas);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A real image ends loading mode first; the shared icon itself (set by showLoading(true))
        // and null (set by showLoading(false)) pass straight through, so the two methods never
        // call each other in a loop.
        if (null != bm && bm != bitmap) {
            showLoading(false);
        }
        super.setImageBitmap(bm);
    }

    /**
     * 设置Loading状态
     *
     * @param bShow
     */
    public void showLoading(boolean bShow) {
        // A repeated call with the current state does nothing, which keeps loadingCount from being
        // counted twice for one view.
        if (bShow != bLoading) {
            if (bShow) {
                // The caller's scale type is saved for restoring later, and CENTER shows the icon
                // at its own size.
                oldScaleType = getScaleType();
                setScaleType(ImageView.ScaleType.CENTER);
                // init() runs again because a detach may have cleared both the animation and the
                // shared icon.
                init(getContext());
                if (null == bitmap)
                    bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_loading);
                if (null == animation)
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.mechat_loading);
                setImageBitmap(bitmap);
                startAnimation(animation);
            } else {
                setScaleType(oldScaleType);
                setImageBitmap(null);
                clearAnimation();
            }
            bLoading = bShow;
            // The counter follows bLoading, so it equals the number of instances in loading mode.
            loadingCount += bShow ? 1 : -1;
        }
    }

}
