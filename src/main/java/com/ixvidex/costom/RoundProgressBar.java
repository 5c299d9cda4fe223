/*
 * Draws a round progress indicator in the largest square centred in the view: a translucent white
 * ring, a white arc from the top sized by the progress, and the percentage as centred text.
 * setProgress clamps the value and posts a redraw. onDraw works out all geometry from the current
 * size each time, reusing one Paint and one RectF.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a faint ring, an arc over it growing clockwise from the top with the
 * progress (0 to 100), and the percentage in the middle.
 */
public class RoundProgressBar extends View {

    private static final int MAX = 100;

    private Paint paint;
    private RectF oval = new RectF();
    private int iProgress = 0;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * Values outside 0..100 are clamped. Safe to call from any thread.
     */
    public void setProgress(int iProgress) {
        if (iProgress < 0) {
            iProgress = 0;
        }
        if (iProgress > MAX) {
            iProgress = MAX;
        }
        this.iProgress = iProgress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float size = Math.min(width, height);
        // Ring thickness is a twelfth of the shorter side, at least 1; a 120x96 view gives size
        // 96, stroke 8, radius 44.
        float stroke = Math.max(size / 12, 1);
        float radius = size / 2 - stroke / 2;
        float cx = width / 2f;
        float cy = height / 2f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x55FFFFFF);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(Color.WHITE);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The start angle of -90 is the top of the circle; progress 25 sweeps 90 degrees.
        canvas.drawArc(oval, -90, 360f * iProgress / MAX, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 4);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Offsetting by half of ascent plus descent puts the middle of the glyphs on cy instead of
        // the baseline.
        canvas.drawText(iProgress + "%", cx, cy - (fm.ascent + fm.descent) / 2, paint);
    }
}
