/*
 * Builds its view in code: a vertical, centred layout with an indeterminate ProgressBar above a
 * white percentage TextView that starts hidden. showDialog, cancelDialog and showPercent only
 * change the visibility of these two views, and setPercent only changes the text. Showing or
 * dismissing the window itself is left to Dialog's own show and dismiss, and the label is seen
 * only after showPercent(true).
 */
package com.ixvidex.mechat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Borderless spinner shown while a request runs, with an optional percentage under it.
 */
public class LoadingDialog extends Dialog {

	private ProgressBar pbLoading;

	private TextView tvPercent;

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		pbLoading = new ProgressBar(context);
		pbLoading.setIndeterminate(true);
		layout.addView(pbLoading);
		tvPercent = new TextView(context);
		tvPercent.setTextColor(Color.WHITE);
		tvPercent.setGravity(Gravity.CENTER);
		tvPercent.setVisibility(View.GONE);
		layout.addView(tvPercent);
		setContentView(layout);
		// A transparent window background drops the default dialog frame, so only the spinner and
		// its label show.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// A touch outside does not close the dialog. Cancelable is left unchanged, so the back key
		// still can.
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Starts the spinner, without a percentage.
	 */
	public void showDialog() {
		tvPercent.setVisibility(View.GONE);
		pbLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * Stops the spinner before the dialog goes away.
	 */
	public void cancelDialog() {
		pbLoading.setVisibility(View.GONE);
	}

	public void showPercent(boolean bShow) {
		tvPercent.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	public void setPercent(int iPercent) {
		// For example, 42 is shown as "42%". There is no range check, so values outside 0 to 100
		// appear as given.
		tvPercent.setText(iPercent + "%");
	}
}
