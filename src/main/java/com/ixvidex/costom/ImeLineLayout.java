package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells a listener when the soft keyboard opens or closes, seen as the layout
 * shrinking or growing in height while its width stays the same.
 */
public class ImeLineLayout extends LinearLayout {

    public interface ImeChangeListen {
        void imeChange(boolean bShow);
    }

    private ImeChangeListen imeChangeListen;

    public ImeLineLayout(Context context) {
        super(context);
    }

    public ImeLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImeChangeListen(ImeChangeListen imeChangeListen) {
        this.imeChangeListen = imeChangeListen;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (oldh 0) and rotations are not keyboard changes.
        if (oldh == 0 || w != oldw || h == oldh || imeChangeListen == null) {
            return;
        }
        imeChangeListen.imeChange(h < oldh);
    }
}
