/*
 * Plain mutable data holders for ad content, click targets, ad configuration and timing, with no
 * logic of their own; DealAdInfo pairs an AdJsonInfo with an untyped object and a numeric id.
 */
package com.ixvidex.ad;

public class AdGather
{
  public static class AdClickInfo
  {
    public int iType;
    public String sUri;
  }
  
  public static class AdJsonInfo
  {
    public AdGather.AdClickInfo adClick;
    public String sText;
    public String sTitle;
    public String sIcon;
    public String sDownloadUrl;
    public String sCallBackUrl;
    public int iType;
  }
  
  public static class DealAdInfo
  {
    public Object object;
    public AdGather.AdJsonInfo adJsonInfo;
    public int iId;
  }
  
  public static class AdConfigInfo
  {
    public boolean bCanshow;
    public long iStartTime;
    public long iInterval;
  }
  
  public static class AdInterval
  {
    public long iStartTick;
    public long iInterval;
  }
}
