package com.ixvidex.costom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixvidex.more.InterfaceImageViewRecycleCb;

/**
 * ImageView that never draws a recycled bitmap. When its bitmap has been recycled (for example
 * evicted from a memory cache), the frame is skipped and the recycle callback is asked to supply a
 * new image; without a callback the default drawable, if any, is drawn instead.
 */
public class recycleCbImageView extends ImageView {

    private InterfaceImageViewRecycleCb interfaceImageViewRecycleCb;
    private Drawable defaultDraw;
    /**
     * The bitmap given through setBitmap. The view owns it and recycles it when replaced.
     */
    private Bitmap bitmapOwn;

    public recycleCbImageView(Context context) {
        super(context);
    }

    public recycleCbImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public recycleCbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRecycleCb(InterfaceImageViewRecycleCb interfaceImageViewRecycleCb) {
        this.interfaceImageViewRecycleCb = interfaceImageViewRecycleCb;
    }

    public void setDefaultDraw(Drawable defaultDraw) {
        this.defaultDraw = defaultDraw;
    }

    /**
     * Shows bmp and takes it over; the bitmap set by the previous call is recycled.
     */
    public void setBitmap(Bitmap bmp) {
        Bitmap bOld = bitmapOwn;
        bitmapOwn = bmp;
        setImageBitmap(bmp);
        if (bOld != null && bOld != bmp && !bOld.isRecycled()) {
            bOld.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && bitmap.isRecycled()) {
                if (interfaceImageViewRecycleCb != null) {
                    interfaceImageViewRecycleCb.recycleCb(this);
                } else if (defaultDraw != null) {
                    defaultDraw.setBounds(0, 0, getWidth(), getHeight());
                    defaultDraw.draw(canvas);
                }
                return;
            }
        }
        super.onDraw(canvas);
    }
}
