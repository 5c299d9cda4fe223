/*
 * Custom view that stores a content string and a time string set from outside. onDraw draws
 * nothing and both size setters do nothing, so the view shows no content of its own.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CostomText extends View{
	public CostomText(Context context) {
		super(context);
	}

	public CostomText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CostomText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private TextView textView;
	private String sContent;
	private String sTime;
	@Override
	public void onDraw(Canvas canvas) {
	}
	public void setContent(String sContent)
	{
		this.sContent = sContent;
	}
	public void setContentSize(float fSize)
	{
		
	}
	public void setTimeSize(float fSize)
	{
		
	}
	public void setTime(String sTime)
	{
		this.sTime = sTime;
	}
}
