package com.ixvidex.costom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays an animated GIF with android.graphics.Movie, scaled to fit the view and centred. The
 * movie is dropped when the view leaves the window; when it is drawn again, the interfaceSetGif
 * listener is asked to set it anew.
 */
public class GifMovieView extends View {

    public interface interfaceSetGif {
        void addGif(View v);
    }

    /**
     * Frame time used for a GIF that reports no duration.
     */
    private static final int DEFAULT_DURATION = 1000;

    private Movie movie;
    private long lStart = 0;
    /**
     * Position in the movie, in ms, while paused.
     */
    private int iCurrentTime = 0;
    private boolean bPaused = false;
    private boolean bReleased = false;
    private interfaceSetGif inSetGif;

    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterfaceSetGif(interfaceSetGif inSetGif) {
        this.inSetGif = inSetGif;
    }

    /**
     * Plays a GIF resource, e.g. a drawable .gif.
     */
    public void setMovieResource(int resId) {
        InputStream is = getResources().openRawResource(resId);
        setMovie(Movie.decodeStream(is));
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the GIF file at sPath.
     */
    public void setMovieStream(String sPath) {
        setMovie(Movie.decodeFile(sPath));
    }

    private void setMovie(Movie movie) {
        this.movie = movie;
        bReleased = false;
        lStart = 0;
        iCurrentTime = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Paused, the current frame stays; resumed, playback goes on from it.
     */
    public void setPaused(boolean bPaused) {
        if (this.bPaused == bPaused) {
            return;
        }
        this.bPaused = bPaused;
        if (!bPaused) {
            lStart = SystemClock.uptimeMillis() - iCurrentTime;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
                resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (movie != null) {
            movie = null;
            bReleased = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            if (bReleased && inSetGif != null) {
                bReleased = false;
                inSetGif.addGif(this);
            }
            return;
        }
        int duration = movie.duration();
        if (duration <= 0) {
            duration = DEFAULT_DURATION;
        }
        if (!bPaused) {
            long now = SystemClock.uptimeMillis();
            if (lStart == 0) {
                lStart = now;
            }
            iCurrentTime = (int) ((now - lStart) % duration);
        }
        movie.setTime(iCurrentTime);

        int mw = movie.width();
        int mh = movie.height();
        if (mw > 0 && mh > 0) {
            float scale = Math.min((float) getWidth() / mw, (float) getHeight() / mh);
            canvas.save();
            canvas.translate((getWidth() - mw * scale) / 2, (getHeight() - mh * scale) / 2);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
        }
        if (!bPaused) {
            postInvalidateOnAnimation();
        }
    }
}
