package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid cell image of a gather page. It takes the size of its bitmap, which the adapters build at
 * the cell size (square for backgrounds, 2:3 for ringtones).
 */
public class GifGatherImageView extends recycleCbImageView {

    /**
     * Spacing in dp the adapters take off the screen width before dividing it into three cells.
     */
    public static int iSpage = 12;

    public GifGatherImageView(Context context) {
        super(context);
    }

    public GifGatherImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
