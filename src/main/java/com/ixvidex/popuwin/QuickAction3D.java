package com.ixvidex.popuwin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup menu of ActionItems (title, with its icon above when it has one) shown over its anchor
 * view, or below it when there is no room above. A click closes it unless the item is sticky.
 */
public class QuickAction3D extends QuickActionBase {
	private static final int COLOR_BACKGROUND = 0xE6333333;
	private static final int COLOR_TEXT = Color.WHITE;

	private final LinearLayout mTrack;
	private final ArrayList<ActionItem> lsActionItem = new ArrayList<ActionItem>();
	private final ArrayList<View> lsItemView = new ArrayList<View>();

	/**
	 * @param orientation LinearLayout.HORIZONTAL (0) puts the items in a row, VERTICAL in a column
	 */
	public QuickAction3D(Context context, int orientation) {
		super(context);
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation);
		GradientDrawable background = new GradientDrawable();
		background.setColor(COLOR_BACKGROUND);
		background.setCornerRadius(dp(6));
		mTrack.setBackground(background);
		setContentView(mTrack);
		mWindow.setAnimationStyle(android.R.style.Animation_Dialog);
	}

	public void AddActionItem(final ActionItem action) {
		final int position = lsActionItem.size();
		lsActionItem.add(action);

		TextView item = new TextView(mContext);
		item.setText(action.getTitle());
		item.setTextColor(COLOR_TEXT);
		item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		item.setGravity(Gravity.CENTER);
		int iPad = dp(12);
		item.setPadding(iPad, iPad, iPad, iPad);
		if (action.getIcon() != null)
			item.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
		item.setSelected(action.getSelected());
		item.setClickable(true);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!action.getSticky())
					dismiss();
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickAction3D.this, position, action.getActionId());
			}
		});
		lsItemView.add(item);
		mTrack.addView(item);
	}

	/**
	 * Shows or hides the items with this action id; an id that no item has changes nothing.
	 */
	public void setVisible(int iActionId, boolean bVisible) {
		for (int i = 0; i < lsActionItem.size(); i++) {
			if (lsActionItem.get(i).getActionId() == iActionId)
				lsItemView.get(i).setVisibility(bVisible ? View.VISIBLE : View.GONE);
		}
	}

	public void Show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		mTrack.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int iWidth = mTrack.getMeasuredWidth();
		int iHeight = mTrack.getMeasuredHeight();
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

		int x = anchorRect.centerX() - iWidth / 2;
		x = Math.max(0, Math.min(x, dm.widthPixels - iWidth));
		int y = anchorRect.top - iHeight;
		if (y < 0)
			y = anchorRect.bottom;
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	private int dp(int iDp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iDp,
				mContext.getResources().getDisplayMetrics());
	}
}
