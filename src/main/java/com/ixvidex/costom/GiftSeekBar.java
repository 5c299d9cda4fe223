/*
 * A view that shows a download as one of three images: an init image, a progress image revealed
 * from the bottom by percent, or a finish image. Its four bitmaps are static fields decoded once
 * from application resources on first construction and shared by all instances; the static setters
 * replace one and recycle the previous bitmap. setStatus() and setProgress() store values and post
 * a redraw, and onDraw stretches the chosen bitmaps over the whole view. setProgress() expects 0
 * to 100, and nothing here clamps a larger value.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixvidex.talk1.R;

public class GiftSeekBar extends View{
	public static final int STATE_DOWNLOAD_INIT = 0; 		//初始
	public static final int STATE_DOWNLOAD_ING  = 1; 		//正在下载
	public static final int STATE_DOWNLOAD_FINISH	= 2; 	//下载完成
	
	/**
	 * Static, so every instance draws the same bitmaps and a setter call affects all of them at
	 * once.
	 */
	private static Bitmap bmpPrecentBg=null;
	private static Bitmap bmpPrecent=null;
	private static Bitmap bmpInit=null;
	private static Bitmap bmpFinish=null;
	
	private Rect rectSrc;			// Bitmap原始尺寸
	private Rect rectDes;			// Bitmap将要绘制到屏幕的尺寸
	
	private int iStatus;
	private int iPercent;
	
	
	public GiftSeekBar(Context context) {
		this(context, null);
	}
	
	public GiftSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * 构造
	 * @param ctx
	 * @param attrs
	 * @param defStyle
	 */
	public GiftSeekBar(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	
		init();
	}
	
	private void init() {
		iStatus   = STATE_DOWNLOAD_INIT;
		iPercent  = 0;
		
		rectSrc = new Rect(); 
		rectDes = new Rect(); 
		
		if (null == bmpPrecentBg) 
			bmpPrecentBg = BitmapFactory.decodeResource(getContext().getApplicationContext().getResources(),R.drawable.icon_freegift_loading);
		if (null == bmpPrecent) 
			bmpPrecent = BitmapFactory.decodeResource(getContext().getApplicationContext().getResources(),R.drawable.icon_freegift_highlight);
		if (null == bmpInit) 
			bmpInit = BitmapFactory.decodeResource(getContext().getApplicationContext().getResources(),R.drawable.icon_freegift_download);
		if (null == bmpFinish) 
			bmpFinish = BitmapFactory.decodeResource(getContext().getApplicationContext().getResources(),R.drawable.icon_freegift_set);
	}
	
	/**
	 * 设置下载状态
	 * @param iState
	 */
	public void setStatus(int iState) {
		iStatus = iState;
		// postInvalidate() lets a non-UI thread request the redraw that applies the new state.
		postInvalidate();
	}
	
	/**
	 * 获取当前下载状态
	 * @return
	 */
	public int getStatus() {
		return iStatus;
	}
	
	/**
	 * 设置进度条背景图
	 * @param bmp
	 */
	public static void setPrecentBgImage(Bitmap bmp) {
		Bitmap bmpOld = bmpPrecentBg;
		
		bmpPrecentBg = bmp;
		
		// The old bitmap is recycled after the field already points at the new one, so later draws
		// never pick up the recycled image.
		if (null!=bmpOld && !bmpOld.isRecycled())
			bmpOld.recycle();
	}
	
	/**
	 * 设置进度图
	 * @param bmp
	 */
	public static void setPrecentImage(Bitmap bmp) {
		Bitmap bmpOld = bmpPrecent;
		
		bmpPrecent = bmp;
		
		if (null!=bmpOld && !bmpOld.isRecycled())
			bmpOld.recycle();
	}
	
	/**
	 * 设置初始图
	 * @param bmp
	 */
	public static void setInitImage(Bitmap bmp) {
		Bitmap bmpOld = bmpInit;
		
		bmpInit = bmp;
		
		if (null!=bmpOld && !bmpOld.isRecycled())
			bmpOld.recycle();
	}
	
	/**
	 * 设置完成图
	 * @param bmp
	 */
	public static void setFinishImage(Bitmap bmp) {
		Bitmap bmpOld = bmpFinish;
		
		bmpFinish = bmp;
		
		if (null!=bmpOld && !bmpOld.isRecycled())
			bmpOld.recycle();
	}
	
	/**
	 * 设置当前进度
	 * @param iPercent
	 */
	public void setProgress(int iPercent) {
		// Progress is accepted only while downloading and only when it changes; calls made in the
		// init state are lost rather than kept for later.
		if (iStatus!=STATE_DOWNLOAD_ING || this.iPercent==iPercent)
			return;
		
		this.iPercent = iPercent;
		postInvalidate();
	}
	
	/**
	 * 绘制
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0x00000000);
		
		switch(iStatus) {
		case STATE_DOWNLOAD_ING:
			if (null!=bmpPrecentBg) {
				rectSrc.set(0, 0, bmpPrecentBg.getWidth(), bmpPrecentBg.getHeight());
				rectDes.set(0, 0, getWidth(), getHeight());
				
				canvas.drawBitmap(bmpPrecentBg, rectSrc, rectDes, null);
			}
			
			if (null!=bmpPrecent) {
				// A zero percent becomes 1 so some highlight is visible; because the field itself
				// changes, a later setProgress(1) is skipped as unchanged.
				if (iPercent==0)
					iPercent=1;
				
				float w  = bmpPrecent.getWidth();
				float h  = bmpPrecent.getHeight();
				
				// 只显示进度图底部 iPercent 的部分
				rectSrc.set(0, (int)(h - h * iPercent / 100f), (int)w, (int)h);
				// Example: view height 200 and iPercent 30 give a destination top of 200 - 60 =
				// 140; a highlight 100 px high gives a source top of 70, so its bottom 30 px fill
				// the bottom 60 px of the view.
				rectDes.set(0, getHeight() - (getHeight() * iPercent /100), getWidth(), getHeight());
				
				canvas.drawBitmap(bmpPrecent, rectSrc, rectDes, null);
			}
			
			break;
			
		case STATE_DOWNLOAD_FINISH:
			if (null!=bmpFinish) {
				rectSrc.set(0, 0, bmpFinish.getWidth(), bmpFinish.getHeight());
				rectDes.set(0, 0, getWidth(), getHeight());
				
				canvas.drawBitmap(bmpFinish, rectSrc, rectDes, null);
			}
			
			break;
			
		case STATE_DOWNLOAD_INIT:
		// Unknown status values draw the init image as well.
		default:
			if (null!=bmpInit) {
				rectSrc.set(0, 0, bmpInit.getWidth(), bmpInit.getHeight());
				rectDes.set(0, 0, getWidth(), getHeight());
				
				canvas.drawBitmap(bmpInit, rectSrc, rectDes, null);
			}
			
			break;
		}
	}
}
