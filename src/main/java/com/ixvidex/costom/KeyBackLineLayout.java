package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout for a window added through the WindowManager, which has no activity to receive the
 * back key: releasing back tells the WinQuit listener to close the window.
 */
public class KeyBackLineLayout extends LinearLayout {

    public interface WinQuit {
        void quit();
    }

    private WinQuit winQuit;

    public KeyBackLineLayout(Context context) {
        super(context);
    }

    public KeyBackLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnWinQuitListen(WinQuit winQuit) {
        this.winQuit = winQuit;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && winQuit != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                winQuit.quit();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
