/*
 * Turns each bitmap Picasso loads into the circular avatar made by
 * CircleImageView.createOvalBitmap, cached under the key "circle".
 */
package com.ixvidex.costom;

import android.graphics.Bitmap;

import com.ixvidex.mechat.MeChatApp;
import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap bmp = CircleImageView.createOvalBitmap(MeChatApp.mInstance.getApplicationContext(), source);
        // The source is recycled only when a new bitmap has replaced it.
        if (bmp != null) {
            source.recycle();
        }
        return bmp;
    }

    @Override
    public String key() {
        return "circle";
    }
}
