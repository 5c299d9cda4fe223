/*
 * An ImageView that shows a banner bitmap read from a per-view folder under the ad directory,
 * sized to the full screen width at a 320:50 ratio. When attached, it registers a receiver for the
 * finish broadcast, loads any banner already on disk, and broadcasts a start intent carrying its
 * view id. When a finish broadcast arrives, the banner is reloaded from the same folder. Taps
 * broadcast a click intent with the id. Detaching unregisters the receiver and broadcasts a stop
 * intent.
 */
package com.ixvidex.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.ixvidex.mechat.Common;

import java.io.File;
import java.io.IOException;

public class AdView
  extends ImageView
{
  private int iAdWidth = 0;
  private int iAdHeight = 0;
  /**
   * Captured once in the constructor and used for the folder name and the broadcast extras, so a
   * later setId does not change either.
   */
  private int iAdViewId = 0;
  public static String ACTION_AD_FINISH = "com.maxitech.ad.finish";
  public static String ACTION_AD_STOP = "com.maxitech.ad.stop";
  public static String ACTION_AD_START = "com.maxtiech.ad.start";
  public static String ACTION_AD_CLICK = "com.maxtiech.ad.click";
  private AdReceiver adReceiver;
  
  private class AdReceiver
    extends BroadcastReceiver
  {
    private AdReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      if (intent == null) {
        return;
      }
      String sAction = intent.getAction();
      Common.LogEx("[AdReceiver]sAction:" + sAction);
      if ((sAction != null) && (sAction.equals(AdView.ACTION_AD_FINISH))) {
        // Reloads on any finish broadcast, whichever view it concerns; the folder is "/<id>/"
        // under the ad directory.
        AdView.this.loadBannerPic("/" + iAdViewId + "/");
      }
    }
  }
  
  public AdView(Context context)
  {
    this(context, null);
  }
  
  public AdView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AdView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    DisplayMetrics dm = getResources().getDisplayMetrics();
    iAdWidth = dm.widthPixels;
    // Integer arithmetic: a 1080 px wide screen gives 1080*50/320 = 168 px, since 168.75 is
    // truncated.
    iAdHeight = (dm.widthPixels * 50 / 320);
    
    iAdViewId = getId();
    Common.LogEx("[AdView]id:" + getId());
    
    setScaleType(ImageView.ScaleType.FIT_XY);
    
    setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent intent = new Intent();
        intent.setAction(AdView.ACTION_AD_CLICK);
        intent.putExtra("id", iAdViewId);
        getContext().sendBroadcast(intent);
      }
    });
  }
  
  private void regeditAdCallback(Context context)
  {
    adReceiver = new AdReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_AD_FINISH);
    // The largest int value, so this filter ranks first among receivers ordered by priority.
    filter.setPriority(2147483647);
    context.registerReceiver(adReceiver, filter);
  }
  
  private void loadBannerPic(String banDir)
  {
    // Does nothing when the file is absent, so the previous image, if any, stays visible.
    File file = new File(AdMain.getAdDir() + banDir, "banner_pic.dat");
    if (file.exists())
    {
      Common.LogEx("[loadBannerPic]2");
      try
      {
        Common.LogEx("[loadBannerPic]iAdWidth:" + iAdWidth + " iAdHeight:" + iAdHeight);
        // Decoded to fit the banner size; on an IOException the trace is printed and the current
        // image is kept.
        Bitmap bitmap = Common.LoadBitmapSample(file, iAdWidth, iAdHeight);
        setImageBitmap(bitmap);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Replaces the size computed by the superclass, so layout params and measure specs never
    // change the banner size.
    setMeasuredDimension(iAdWidth, iAdHeight);
  }
  
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // Only unregistered when an attach registered it; a detach without a prior attach skips this.
    if (adReceiver != null) {
      getContext().unregisterReceiver(adReceiver);
    }
    Intent intent = new Intent();
    intent.setAction(ACTION_AD_STOP);
    getContext().sendBroadcast(intent);
  }
  
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    
    // Each attach creates and registers a new receiver, which the next detach unregisters; the
    // receiver has to be in place before the load so a later finish broadcast can refresh the
    // image.
    regeditAdCallback(getContext());
    loadBannerPic("/" + iAdViewId + "/");
    
    Intent intent = new Intent();
    intent.setAction(ACTION_AD_START);
    intent.putExtra("id", iAdViewId);
    getContext().sendBroadcast(intent);
    
    Common.LogEx("[onAttachedToWindow]");
  }
}
