/*
 * A view that draws a three-state download indicator: an init image, a progress image that fills
 * from the bottom, or a finish image. The four bitmaps are static, decoded once on the first
 * construction and shared by every instance; the static setters swap one in and recycle the old
 * one, which changes what all instances draw. setStatus() and setProgress() only store values and
 * post a redraw, and onDraw picks the bitmaps from the stored status and percent. Each image is
 * stretched to the view's full width and height.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixvidex.talk1.R;

public class GifProgressBar extends View {
    public static final int STATE_DOWNLOAD_INIT = 0;        //初始
    public static final int STATE_DOWNLOAD_ING = 1;        //正在下载
    public static final int STATE_DOWNLOAD_FINISH = 2;    //下载完成

    /**
     * Static, so one decoded copy serves every instance and survives until a setter replaces it.
     */
    private static Bitmap bmpPrecentBg = null;
    private static Bitmap bmpPrecent = null;
    private static Bitmap bmpInit = null;
    private static Bitmap bmpFinish = null;

    private Rect rectSrc;            // 图片原尺寸
    private Rect rectDes;            // 将要绘制到屏幕的图片尺寸

    /**
     * Holds one of the STATE_DOWNLOAD_ constants; onDraw treats any other value like
     * STATE_DOWNLOAD_INIT.
     */
    private int iStatus;
    private int iPercent;


    public GifProgressBar(Context context) {
        this(context, null);
    }

    public GifProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 构造
     *
     * @param ctx
     * @param attrs
     * @param defStyle
     */
    public GifProgressBar(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);

        init();
    }

    private void init() {
        iStatus = STATE_DOWNLOAD_INIT;
        iPercent = 0;

        rectSrc = new Rect();
        rectDes = new Rect();

        if (null == bmpPrecentBg) {
            bmpPrecentBg = BitmapFactory.decodeResource(getContext().getApplicationContext().getResources(), R.drawable.icon_freegift_loading);
        }
        if (null == bmpPrecent) {
            bmpPrecent = BitmapFactory.decodeResource(getContext().getApplicationContext().getResources(), R.drawable.icon_freegift_highlight);
        }
        if (null == bmpInit) {
            bmpInit = BitmapFactory.decodeResource(getContext().getApplicationContext().getResources(), R.drawable.icon_freegift_download);
        }
        if (null == bmpFinish) {
            bmpFinish = BitmapFactory.decodeResource(getContext().getApplicationContext().getResources(), R.drawable.icon_freegift_set);
        }
    }

    /**
     * set download state
     *
     * @param iState
     */
    public void setStatus(int iState) {
        iStatus = iState;
        // postInvalidate() can be called from any thread, so a download callback off the UI thread
        // can update the state directly.
        postInvalidate();
    }

    /**
     * get download state
     *
     * @return
     */
    public int getStatus() {
        return iStatus;
    }

    /**
     * set precent Background Image
     *
     * @param bmp
     */
    public static void setPrecentBgImage(Bitmap bmp) {
        Bitmap bmpOld = bmpPrecentBg;

        bmpPrecentBg = bmp;

        // The previous bitmap is recycled only after the new one is installed, so the next draw of
        // any instance uses the new image.
        if (null != bmpOld && !bmpOld.isRecycled())
            bmpOld.recycle();
    }

    /**
     * set precent Image
     *
     * @param bmp
     */
    public static void setPrecentImage(Bitmap bmp) {
        Bitmap bmpOld = bmpPrecent;

        bmpPrecent = bmp;

        if (null != bmpOld && !bmpOld.isRecycled())
            bmpOld.recycle();
    }

    /**
     * set init Image
     *
     * @param bmp
     */
    public static void setInitImage(Bitmap bmp) {
        Bitmap bmpOld = bmpInit;

        bmpInit = bmp;

        if (null != bmpOld && !bmpOld.isRecycled())
            bmpOld.recycle();
    }

    /**
     * set finish Image
     *
     * @param bmp
     */
    public static void setFinishImage(Bitmap bmp) {
        Bitmap bmpOld = bmpFinish;

        bmpFinish = bmp;

        if (null != bmpOld && !bmpOld.isRecycled())
            bmpOld.recycle();
    }

    /**
     * set download finish precent
     *
     * @param iPercent
     */
    public void setProgress(int iPercent) {
        // Progress is ignored unless the status is STATE_DOWNLOAD_ING, so setStatus() must come
        // first, and an unchanged value skips the redraw; the percent is not reset when the status
        // changes.
        if (iStatus != STATE_DOWNLOAD_ING || this.iPercent == iPercent)
            return;

        this.iPercent = iPercent;
        postInvalidate();
    }

    /**
     * draw
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0x00000000);

        switch (iStatus) {
            case STATE_DOWNLOAD_ING:
                if (null != bmpPrecentBg) {
                    rectSrc.set(0, 0, bmpPrecentBg.getWidth(), bmpPrecentBg.getHeight());
                    rectDes.set(0, 0, getWidth(), getHeight());

                    canvas.drawBitmap(bmpPrecentBg, rectSrc, rectDes, null);
                }

                if (null != bmpPrecent) {
                    // Zero is raised to 1 so a sliver shows as soon as the download starts; this
                    // writes the field, so a following setProgress(1) counts as unchanged and is
                    // skipped.
                    if (iPercent == 0)
                        iPercent = 1;

                    float w = bmpPrecent.getWidth();
                    float h = bmpPrecent.getHeight();

                    // Values over 100 are stored back as 100, so the fill never exceeds the full
                    // image.
                    if (iPercent > 100) {
                        iPercent = 100;
                    }

                    // reveal the bottom iPercent of the highlight image
                    rectSrc.set(0, (int) (h - h * iPercent / 100f), (int) w, (int) h);
                    // The destination top uses integer math: with a view height of 150 and
                    // iPercent 33, 150 * 33 / 100 = 49, so the fill covers rows 101 to 150 while
                    // the source keeps its float offset.
                    rectDes.set(0, getHeight() - (getHeight() * iPercent / 100), getWidth(), getHeight());

                    canvas.drawBitmap(bmpPrecent, rectSrc, rectDes, null);
                }

                break;

            case STATE_DOWNLOAD_FINISH:
                if (null != bmpFinish) {
                    rectSrc.set(0, 0, bmpFinish.getWidth(), bmpFinish.getHeight());
                    rectDes.set(0, 0, getWidth(), getHeight());

                    canvas.drawBitmap(bmpFinish, rectSrc, rectDes, null);
                }

                break;

            case STATE_DOWNLOAD_INIT:
            // Any status other than the two above falls through to the init image.
            default:
                if (null != bmpInit) {
                    rectSrc.set(0, 0, bmpInit.getWidth(), bmpInit.getHeight());
                    rectDes.set(0, 0, getWidth(), getHeight());

                    canvas.drawBitmap(bmpInit, rectSrc, rectDes, null);
                }

                break;
        }
    }
}
