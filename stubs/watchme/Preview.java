// Stand-in for the camera-streaming sample's Preview: a SurfaceView that says when its surface exists.
package watchme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	public SurfaceHolder surfaceHolder;
	public boolean bCreate = false;

	public Preview(Context context) {
		this(context, null);
	}

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		bCreate = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		bCreate = false;
	}
}
