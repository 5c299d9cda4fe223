// Stand-in for the SlidingMenu library: a FrameLayout that takes over an activity's content and slides it aside to show a menu behind.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	private final FrameLayout menuFrame;
	private final FrameLayout contentFrame;
	private int mode = LEFT;
	private int behindOffset;
	private boolean menuShowing;
	private OnOpenedListener onOpenedListener;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		menuFrame = new FrameLayout(context);
		menuFrame.setVisibility(GONE);
		contentFrame = new FrameLayout(context);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		this.mode = mode;
		layoutMenu();
	}

	// Only the margin touch mode is offered, and it opens nothing by itself: the menu opens through showMenu.
	public void setTouchModeAbove(int touchMode) {
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		layoutMenu();
	}

	// The menu is not faded.
	public void setFadeDegree(float degree) {
	}

	public void setMenu(int layoutRes) {
		menuFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, menuFrame, true);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	/** Moves the activity's content view into this layout and puts this layout in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		if (content != null) {
			parent.removeView(content);
			contentFrame.addView(content);
		}
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void showMenu() {
		menuShowing = true;
		menuFrame.setVisibility(VISIBLE);
		int width = getWidth() - behindOffset;
		contentFrame.setTranslationX(mode == RIGHT ? -width : width);
		if (onOpenedListener != null) {
			onOpenedListener.onOpened();
		}
	}

	public void showContent() {
		menuShowing = false;
		contentFrame.setTranslationX(0);
		menuFrame.setVisibility(GONE);
	}

	private void layoutMenu() {
		LayoutParams lp = (LayoutParams) menuFrame.getLayoutParams();
		lp.leftMargin = mode == RIGHT ? behindOffset : 0;
		lp.rightMargin = mode == RIGHT ? 0 : behindOffset;
		menuFrame.setLayoutParams(lp);
	}

	// A touch on the part of the content still in view closes the menu.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (menuShowing && event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			boolean onContent = mode == RIGHT ? x < behindOffset : x > getWidth() - behindOffset;
			if (onContent) {
				showContent();
				return true;
			}
		}
		return false;
	}
}
