/*
 * Shows an image as a circle in one of two modes and renders circular, bordered copies of bitmaps
 * for other code. In the default style the ImageView draws the bitmap itself; this class only
 * skips frames whose bitmap has been recycled and reports them through a callback. With the
 * default style off, onDraw paints bitmapSrc through an oval mask, caches the result in mask and
 * strokes a border circle over it. setCircleImage hands the previous bitmap to the app's
 * RecycleBitmap, while setImageKeepOld leaves it with the caller.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatService;
import com.ixvidex.more.InterfaceImageViewRecycleCb;
import com.ixvidex.talk1.R;

public class CircleImageView extends ImageView {
    private Paint paint;
    /**
     * Cached oval rendering of bitmapSrc; it is cleared to null whenever bitmapSrc changes, so the
     * next onDraw rebuilds it.
     */
    private Bitmap mask;
    /**
     * SRC_IN keeps source pixels only where the destination already has alpha, so a bitmap drawn
     * over an opaque oval is cut to that oval.
     */
    private static final Xfermode MASK_XFERMODE;
    private int mBorderWidth = 2;
    private int mBorderColor = Color.parseColor("#ffffff");
    /**
     * The bitmap drawn in the custom mode, and the one given up for recycling when it is replaced
     * or the view is detached.
     */
    private Bitmap bitmapSrc = null;
    private boolean useDefaultStyle = true;
    private InterfaceImageViewRecycleCb interfaceImageViewRecycleCb;

    static {
        PorterDuff.Mode localMode = PorterDuff.Mode.SRC_IN;
        MASK_XFERMODE = new PorterDuffXfermode(localMode);
    }

    /**
     * This form reads no XML attributes, so the border stays 2 px and white.
     */
    public CircleImageView(Context context) {
        super(context);
    }

    /**
     * When this is set, detaching the view clears the image and recycles bitmapSrc, unless it is
     * one of the shared default bitmaps. The reference is dropped on detach either way.
     */
    private boolean bReclye = false;

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularImage);
        // Index 1 of the styleable is the border colour and index 0 its width; the width defaults
        // to 2 dp rounded, e.g. density 3.0 gives 6.5, so 6 px.
        mBorderColor = typedArray.getColor(1, mBorderColor);
        int defalut = (int) (2.0f * context.getResources().getDisplayMetrics().density + 0.5f);
        mBorderWidth = typedArray.getDimensionPixelOffset(0, defalut);
        typedArray.recycle();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setRecycleCb(InterfaceImageViewRecycleCb interfaceImageViewRecycleCb) {
        this.interfaceImageViewRecycleCb = interfaceImageViewRecycleCb;
    }

    public void setUseDefaultStyle(boolean useDefaultStyle) {
        this.useDefaultStyle = useDefaultStyle;
    }

    public void setIsReclye(boolean bReclye) {
        this.bReclye = bReclye;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (bReclye) {
            // The ImageView drops its reference before the bitmap is recycled, so it never draws a
            // recycled bitmap.
            setImageBitmap(null);
            if (bitmapSrc != null && !bitmapSrc.isRecycled() && !isSharedDefault(bitmapSrc)) {
                bitmapSrc.recycle();
            }
        }

        bitmapSrc = null;
    }

    protected void onDraw(Canvas canvas) {
        if (useDefaultStyle) {
            Drawable locDrawable = getDrawable();
            if (locDrawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) locDrawable;
                Bitmap bitmap = bd.getBitmap();
                // Drawing a recycled bitmap throws, so the frame is skipped and the callback is
                // left to supply a fresh image.
                if (bitmap == null || bitmap.isRecycled()) {
                    if (interfaceImageViewRecycleCb != null) {
                        interfaceImageViewRecycleCb.recycleCb(this);
                    }
                    return;
                }
            }
            super.onDraw(canvas);
            return;
        } else {
            Drawable localDrawable = getDrawable();
            if (localDrawable == null) return;
            if (localDrawable instanceof NinePatchDrawable) return;
            // fall back to a small size before the view has been laid out
            int width = getWidth();
            int height = getHeight();
            if (width == 0) width = 32;
            if (height == 0) height = 32;
            if (this.paint == null) {
                Paint localPaint = new Paint();
                localPaint.setFilterBitmap(false);
                localPaint.setAntiAlias(true);
                this.paint = localPaint;
            }
            // The mask is built once at the current size; if building fails it stays null, nothing
            // is drawn this frame, and the next draw tries again.
            if (mask == null || mask.isRecycled()) {
                mask = createOvalBitmap(width, height);
                if (mask != null) {
                    canvas.drawBitmap(this.mask, 0.0F, 0.0F, this.paint);
                    drawBorder(canvas, width, height);
                }
            } else {
                canvas.drawBitmap(this.mask, 0.0F, 0.0F, this.paint);
                drawBorder(canvas, width, height);
            }
        }
    }

    /**
     * The radius uses the width only and subtracts the stroke, which is centred on the path, so
     * the stroke stays inside: width 100 and border 6 give radius 47, reaching out to 50.
     */
    private void drawBorder(Canvas canvas, int width, int height) {
        if (this.mBorderWidth == 0) return;
        if (canvas == null) return;
        Paint mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(this.mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        canvas.drawCircle(width >> 1, height >> 1, (width - mBorderWidth) >> 1, mBorderPaint);
    }

    /**
     * Paints an opaque oval with a default paint, then draws bitmapSrc scaled into the same
     * rectangle through SRC_IN, so only the oval's pixels survive; any exception is logged and
     * null returned.
     */
    public Bitmap createOvalBitmap(int width, int height) {
        try {
            Bitmap localBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas localCanvas = new Canvas(localBitmap);
            Paint localPaint = new Paint();
            // The oval is inset by the border width minus 3, at least 1: a border of 6 gives 3,
            // and a border of 2 gives 1.
            int offset = mBorderWidth - 3 > 0 ? mBorderWidth - 3 : 1;
            RectF localRectF = new RectF(offset, offset, width - offset, height - offset);
            localCanvas.drawOval(localRectF, localPaint);
            localPaint.setXfermode(MASK_XFERMODE);
            localCanvas.drawBitmap(bitmapSrc, null, localRectF, localPaint);
            return localBitmap;
        } catch (Exception e) {

            String log = "createOvalBitmap:" + e.getClass();
            Log.i("B4A", log);
            log = "createOvalBitmap:" + e.getMessage();
            Log.i("B4A", log);
        }
        return null;
    }

    /** The app-wide default bitmaps that many views show at once. */
    private static boolean isSharedDefault(Bitmap bitmap) {
        // Compared by reference, so only these exact instances count as shared.
        return bitmap == MeChatApp.mInstance.getFriendDefaultBg()
                || bitmap == MeChatApp.mInstance.getGroupDefaultBg()
                || bitmap == MeChatApp.mInstance.getMusicEventBg();
    }

    /**
     * The new bitmap is put in place before the old one goes to RecycleBitmap, so the view does
     * not keep it; postInvalidate schedules the redraw and may be called off the UI thread.
     */
    public void setCircleImage(Bitmap bmp) {
        Common.LogEx("setCircleImage " + getClass().getSimpleName());

        Bitmap bOld = null;
        // The shared default bitmaps, and a bitmap set again, are never passed to RecycleBitmap,
        // since views may still be showing them.
        if (bitmapSrc != bmp && !isSharedDefault(bitmapSrc)) {
            bOld = bitmapSrc;
        }
        if (useDefaultStyle) {
            bitmapSrc = bmp;
            setImageBitmap(bmp);
            MeChatApp.mInstance.RecycleBitmap(bOld);
        } else {
            if (bmp != bitmapSrc) {
                mask = null;
            }
            bitmapSrc = bmp;
            MeChatApp.mInstance.RecycleBitmap(bOld);
            postInvalidate();
        }
    }

    /**
     * Swaps in the bitmap like setCircleImage but never recycles the previous one, leaving it to
     * the caller.
     */
    public void setImageKeepOld(Bitmap bmp) {
        if (useDefaultStyle) {
            bitmapSrc = bmp;
            setImageBitmap(bmp);
        } else {
            if (bmp != bitmapSrc) {
                mask = null;
            }
            bitmapSrc = bmp;
            postInvalidate();
        }
    }

    /**
     * Static form of the border drawing used by the static renderers: always white, with the width
     * given by the caller.
     */
    private static void drawBorder(Canvas canvas, int width, int height, int mBorderWidth) {
        int mBorderColor = Color.parseColor("#ffffff");
        if (mBorderWidth == 0) return;
        if (canvas == null) return;
        Paint mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        canvas.drawCircle(width >> 1, height >> 1, (width - mBorderWidth) >> 1, mBorderPaint);
    }

    /**
     * Renders any bitmap as a circle of the given size, with a border whose width comes from a
     * dimension resource, and returns null if anything throws. With bResize the source is first
     * centre-cropped to the target's aspect ratio; otherwise it is stretched to fit.
     */
    public static Bitmap createOvalBitmap(Context ctx, Bitmap bitmap, int width, int height, boolean bResize) {
        int mBorderWidth = ctx.getResources().getDimensionPixelOffset(R.dimen.NORAML_ICON_BORDER);
        try {
            Bitmap localBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas localCanvas = new Canvas(localBitmap);
            Paint localPaint = new Paint();

            int offset = mBorderWidth - 3 > 0 ? mBorderWidth - 3 : 1;

            RectF localRectF = new RectF(offset, offset, width - offset, height - offset);
            localCanvas.drawOval(localRectF, localPaint);
            localPaint.setXfermode(MASK_XFERMODE);
            if (bResize) {
                int iOldHeight = bitmap.getHeight();
                int iOldWidht = bitmap.getWidth();

                int iNewHeight = iOldHeight;
                int iNewWidht = iOldWidht;

                if (height != 0 && bitmap.getHeight() != 0) {
                    // A negative result means the source is wider than the target: a 200x100
                    // source for a 100x100 target keeps width 100 and crops to (50,0,150,100),
                    // while a 100x200 source keeps height 100 and crops to (0,50,100,150); with a
                    // zero height the full bitmap is used.
                    double dResult = width * 1.0 / height - bitmap.getWidth() * 1.0 / bitmap.getHeight();
                    if (dResult < 0) {
                        iNewWidht = (int) (iOldHeight * width * 1.0 / height);
                    } else if (dResult > 0) {
                        iNewHeight = (int) (iOldWidht / (width * 1.0 / height));
                    }
                }
                Rect SrcRect = new Rect((iOldWidht - iNewWidht) / 2,
                        (iOldHeight - iNewHeight) / 2,
                        (iOldWidht + iNewWidht) / 2,
                        (iOldHeight + iNewHeight) / 2);
                localCanvas.drawBitmap(bitmap, SrcRect, localRectF, localPaint);
            } else {
                localCanvas.drawBitmap(bitmap, null, localRectF, localPaint);
            }
            // Unlike the instance renderer, this one bakes the border into the returned bitmap.
            drawBorder(localCanvas, width, height, mBorderWidth);
            return localBitmap;
        } catch (Exception e) {
            String log = "createOvalBitmap:" + e.getClass();
            Log.i("B4A", log);
            log = "createOvalBitmap:" + e.getMessage();
            Log.i("B4A", log);
        }
        return null;
    }

    public static Bitmap createOvalBitmap(Context ctx, Bitmap bitmap) {
        // Sized to the service's maximum avatar dimensions and stretched, not cropped.
        return createOvalBitmap(ctx, bitmap, MechatService.getMaxAvatarWidth(ctx), MechatService.getMaxAvatarHeight(ctx), false);
    }

    public static Bitmap createOvalBitmapEx(Context ctx, Bitmap bitmapSrc) {
        // Same target size, but centre-cropped.
        return createOvalBitmap(ctx, bitmapSrc, MechatService.getMaxAvatarWidth(ctx), MechatService.getMaxAvatarHeight(ctx), true);
    }

    public static Bitmap createOvalBitmapKeep(Context ctx, Bitmap bitmapSrc) {
        // Keeps the source's own size; a null source gives null.
        if (bitmapSrc == null) {
            return null;
        }
        return createOvalBitmap(ctx, bitmapSrc, bitmapSrc.getWidth(), bitmapSrc.getHeight(), false);
    }
}
