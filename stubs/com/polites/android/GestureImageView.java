// Stand-in for the GestureImageView library: a plain ImageView (no pinch zoom) with the reload calls the code uses.
package com.polites.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	public GestureImageView(Context context) {
		super(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void reload(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	public void reload(Drawable drawable) {
		setImageDrawable(drawable);
	}

	// This view never recycles the bitmaps it shows, so there is nothing to switch off.
	public void setRecycle(boolean recycle) {
	}
}
