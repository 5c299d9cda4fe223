/*
 * Subclass of recycleCbImageView that only forwards the three standard view constructors, passing
 * a zero style from the two-argument form.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;

public class PersonAvaterImageView extends recycleCbImageView {

    public PersonAvaterImageView(Context context) {
        super(context);
    }

    public PersonAvaterImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PersonAvaterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
