package com.ixvidex.popuwin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup window that closes on a touch outside it and reports a chosen action to an
 * OnActionItemClickListener. The caller can hang one object on it (setTag) to read back in the
 * listener.
 */
public abstract class QuickActionBase {
	protected final Context mContext;
	protected final PopupWindow mWindow;
	protected OnActionItemClickListener mItemClickListener;
	private Object mTag;

	public QuickActionBase(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// a background is what lets a touch outside close the window
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	protected void setContentView(View root) {
		mWindow.setContentView(root);
	}

	protected void dismiss() {
		mWindow.dismiss();
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}

	public interface OnActionItemClickListener {
		/**
		 * @param position index of the item in the order it was added
		 */
		void onItemClick(QuickActionBase source, int position, int iActionItemID);
	}
}
