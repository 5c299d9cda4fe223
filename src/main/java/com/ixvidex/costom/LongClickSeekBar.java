package com.ixvidex.costom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * SeekBar that reports a press held for 500 ms as a long click, and passes seek events on to an
 * onChange listener typed to this class.
 */
public class LongClickSeekBar extends SeekBar implements android.view.View.OnTouchListener {
    private Handler handler = new Handler();
    private OnLong longClick;
    private onChange SeekBarChange;
    private boolean isShowLong = false;
    
    /**
     * Runs 500 ms after ACTION_DOWN unless ACTION_UP removes it first. It sets isShowLong so that
     * the following ACTION_UP is consumed and reaches the SeekBar as a cancel. The boolean
     * returned by OnLong is ignored.
     */
    private Runnable runable = new Runnable() {
        
        @Override
        public void run() {
            if (longClick != null) {
                longClick.onLongClickBar(LongClickSeekBar.this);
            }
            isShowLong = true;
        }
    };
    
    public LongClickSeekBar(Context context) {
        this(context, null);
    }
    
    public LongClickSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        // This constructor takes the seek listener slot, so callers register through
        // setOnSeekBarChange. Calling setOnSeekBarChangeListener again would replace this
        // forwarding.
        this.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (SeekBarChange != null) {
                    SeekBarChange.onStopTrackingTouch(LongClickSeekBar.this);
                }
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (SeekBarChange != null) {
                    SeekBarChange.onStartTrackingTouch(LongClickSeekBar.this);
                }
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (SeekBarChange != null) {
                    SeekBarChange.onProgressChanged(LongClickSeekBar.this, progress, fromUser);
                }
            }
        });
    }
    
    public void setOnLongSeekBarClick(OnLong longClick) {
        this.longClick = longClick;
    }
    
    public void setOnSeekBarChange(onChange seekBarchange) {
        this.SeekBarChange = seekBarchange;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Each press clears the flag and re-arms the timer, so an earlier press leaves neither
            // a set flag nor a pending callback.
            isShowLong = false;
            handler.removeCallbacks(runable);
            handler.postDelayed(runable, 500);
            break;
        // Only DOWN, CANCEL and UP are handled, so a drag held past 500 ms still fires the long click.
        case MotionEvent.ACTION_CANCEL:
            handler.removeCallbacks(runable);
            break;
        case MotionEvent.ACTION_UP:
            handler.removeCallbacks(runable);
            // Returns true only after a long press; otherwise false lets SeekBar handle the touch
            // as usual. A consumed release still ends the SeekBar's tracking, as a cancel.
            if (isShowLong) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                onTouchEvent(cancel);
                cancel.recycle();
            }
            result = isShowLong ? true : false;
            break;
        }
        return result;
    }
    
    public interface OnLong {
        
        boolean onLongClickBar(View v);
    }
    
    public interface onChange {
        
        void onStopTrackingTouch(LongClickSeekBar seekbar);
        
        void onStartTrackingTouch(LongClickSeekBar seekbar);
        
        void onProgressChanged(LongClickSeekBar seekbar, int progress, boolean fromUser);
    }
}
