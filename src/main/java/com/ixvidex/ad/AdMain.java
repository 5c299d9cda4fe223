/*
 * Runs banner ads in an Android app. A broadcast receiver reacts to start, stop and click events
 * from AdView. A Handler timer decides when to fetch new ad data, and small Properties files under
 * the external-storage CustomPush directory keep the first-show gate, each banner's request
 * interval and the current ad across restarts. Network fetches go to an AdCallback as a directory,
 * file name and URL, and ParseAd, parsePic and parseConfig take the downloaded results. A fetched
 * ad is written to temporary files first, and parsePic moves them to the live files and broadcasts
 * ACTION_AD_FINISH.
 */
package com.ixvidex.ad;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.DateTime;
import com.ixvidex.region.SaxParserEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * One instance owns the timer, the receivers and the shared fields below, so the timer, the
 * receiver and the parse methods all read and change the same state.
 */
public class AdMain {
	public static final String AD_DIR = "CustomPush";
	private static final String BANNER_AD_CONFIG = "banner_config.dat";//广告启动时间
	public static final String BANNER_AD_NAME = "banner_ad.dat";//广告信息
	private static final String BANNER_AD_DATA = "banner_data.dat";//广告数据
	private static final String BANNER_AD_DATA_TMP = "banner_data_tmp.dat";//广告数据临时文件
	private static final String BANNER_AD_CONFIG_DOWNLOAD = "banner_config_download.dat";//广告启动时间下载临时文件
	private static final String BANNER_AD_INTERVAL = "banner_interval.dat";//广告请求间隔
	private static final String BANNER_AD_INTERVAL_TMP = "banner_interval_tmp.dat";//广告请求间隔临时文件
	public static final String BANNER_PIC_NAME = "banner_pic.dat";//广告图片
	
	/**
	 * Values of adClick.iType that the click handler understands; any other value makes a click do
	 * nothing.
	 */
	private static final int DEAL_CLICK_BROWSER = 0;
	private static final int DEAL_CLICK_APPLICATION = 1;
	private static final int DEAL_CLICK_DOWNLOAD = 2;
	
	/**
	 * The class only supplies the target directory, file name and URL for each fetch; fetching and
	 * passing the result back are up to the implementation.
	 */
	public interface AdCallback {//广告回调接口
		public void download(String sDir, String sName, String sUrl);
		
		public void downloadPic(String sDir, String sName, String sUrl);
		
		public void downloadConfig(String sDir, String sName, String sUrl);
	}
	
	private Context context;//上下文
	/**
	 * Every timestamp written to the config and interval files comes from getNow on this object,
	 * so stored ticks and current time use the same clock.
	 */
	private DateTime dtTime;//本地时间
	private String sAdDir;//广告相关文件存放的目录
	/**
	 * Null until a config file exists and holds all three keys; while it is null the timer body
	 * does nothing and does not reschedule itself.
	 */
	private AdGather.AdConfigInfo adConfigInfo = null;//广告启动时间信息
	/**
	 * Null until the first start or click broadcast loads it from the banner directory; a null
	 * value also stops the timer from rescheduling.
	 */
	private AdGather.AdInterval adInterval = null;//广告间隔信息
	private AdCallback adCallback;//广告回调接口指针
	
	private Handler handler = new Handler();
	/**
	 * Poll period of the timer: 2 × 60 × 1000 = 120,000 ms.
	 */
	private long iAdDownloadTick = 1000 * 60 * 2;//每隔2分钟检查1次
	
	private AdMainReceiver adMainReceiver;
	private AdGather.AdJsonInfo currJson = null;//记录当前广告信息
	/**
	 * Fallback request interval when a banner has no interval file: 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms.
	 */
	private long iAdInterval = 1000 * 60 * 60 * 24;//默认1天请求1次广告
	/**
	 * Set by the start broadcast and cleared by stop; parsePic only restarts the timer while it is
	 * true.
	 */
	private boolean bStart = false;
	/**
	 * Takes the form "/<id>/" and is appended to sAdDir, so banner 7 lives in .../CustomPush/7/;
	 * start and click broadcasts both overwrite it, and the timer uses whatever value came last.
	 */
	private String sBanDir;//下载的广告保存目录
	
	private DownloadManager downloadManager;
	/**
	 * Stays null until the first APK download; that null check is also what makes rbDownLoad
	 * register only once.
	 */
	private ArrayList<Long> lsDownLoad; //下载ID 
	
	public AdMain(Context ctx) {
		context = ctx;
		dtTime = new DateTime();
		// Must be set before readFirstShowTime, which builds its file path from sAdDir.
		sAdDir = getAdDir();
		adConfigInfo = readFirstShowTime();
		adMainReceiver = new AdMainReceiver();
		//注册广播事件
		IntentFilter filter = new IntentFilter();
		filter.addAction(AdView.ACTION_AD_CLICK);
		filter.addAction(AdView.ACTION_AD_FINISH);
		filter.addAction(AdView.ACTION_AD_START);
		filter.addAction(AdView.ACTION_AD_STOP);
		//优先级
		filter.setPriority(Integer.MAX_VALUE);
		// With the highest priority, this receiver is ordered before lower-priority receivers of
		// the same actions.
		context.registerReceiver(adMainReceiver, filter);
	}
	
	private void openBrowser(String sUrl) {
		// A null or empty URL is ignored; a malformed one makes startActivity throw, which is
		// logged and swallowed.
		if ((null == sUrl) || (sUrl.length() == 0)) return;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(sUrl)); 
			// NEW_TASK is needed because the context that starts the activity may not be an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void entryApplication(String sPkgName) {
		if ((null == sPkgName) || (sPkgName.length() == 0)) return;
		try {
			// If the package is not installed, this returns null and startActivity throws; the
			// catch only logs it.
			Intent i = context.getPackageManager().getLaunchIntentForPackage(sPkgName);
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the current millisecond time as the file name, e.g. 1700000000000.apk, so downloads
	 * started in different milliseconds do not collide.
	 */
	private String getApkName() {
		long iTick = System.currentTimeMillis();
		String s = iTick + ".apk";
		return s;
	}
	
	
	/**
	 * Queues the download with DownloadManager and records its ID; rbDownLoad later matches
	 * completions against that ID list.
	 */
	private void downApk(String sTitle, String sUrl) {
		// The path is built before the URL check, but the file name is only used when a request is
		// actually queued.
		String sFilePath = getAdDir() + "/" + getApkName();
		if((null == sUrl) || (sUrl.length() < 1)) return;
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sUrl)); 
		request.addRequestHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");   
        request.addRequestHeader("Accept-Language", "en-us,en;q=0.5");   
        request.addRequestHeader("Accept-Encoding","gzip, deflate");   
        request.addRequestHeader("Accept-Charset","ISO-8859-1,utf-8;q=0.7,*;q=0.7");   
        request.addRequestHeader("Cache-Control", "max-age=0");
        request.setTitle(sTitle);   
        //创建文件夹文件
        File file = new File(sFilePath);
        // Deletes any file already at that exact path.
        if(file.exists()){
        	file.delete();
        }
        request.setDestinationUri(Uri.fromFile(file));
        IntentFilter intentFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        //广播优先级
        intentFilter.setPriority(Integer.MAX_VALUE); 
        // Registers the completion receiver once per instance; later downloads only add their IDs
        // to the existing list.
        if (null == lsDownLoad) {
        	context.registerReceiver(rbDownLoad, intentFilter);
        	lsDownLoad = new ArrayList<Long>(); 
        }
        downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);  
        // enqueue returns at once; completion arrives later as the DOWNLOAD_COMPLETE broadcast.
        long id = downloadManager.enqueue(request); //将下载请求放入队列
        lsDownLoad.add(id);
	}
		    /**  
	     * 广播监听下载  
	     * 广播监听下载结束后动作  
	     */  
	    BroadcastReceiver rbDownLoad = new BroadcastReceiver() { 
			// Completion broadcasts for every download on the device arrive here; only IDs that
			// downApk queued are handled, and only a successful status opens the installer.
			public void onReceive(Context context, Intent intent) {
	             String action = intent.getAction();
	             if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
	            	 // If the extra is missing, the ID defaults to 0, which never matches a queued
	            	 // ID.
	            	 long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	            	 if(isExistId(downLoadId)){
							DownloadManager.Query query = new DownloadManager.Query();   
							query.setFilterById(downLoadId);  
							Cursor cur = null;
							try {
								cur = downloadManager.query(query);  
								// Returning inside the try still runs the finally block, so the
								// cursor is closed.
								if((null == cur) || (cur.getCount() < 1)) return;//没有找到下载文件，直接返回      
								cur.moveToFirst();  
								int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);   
								//文件下载成功
								if(DownloadManager.STATUS_SUCCESSFUL == cur.getInt(columnIndex)){  
									//获得文件名   
									String sFileName = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_TITLE));
									//下载到SD卡路径  
									String sDownLoadFile = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		                            // COLUMN_LOCAL_URI is a file URI string, which DownLoadFinish
		                            // parses back into a Uri.
		                            DownLoadFinish(sDownLoadFile, sFileName);//处理下载完毕
		                           } 
							} catch (Exception e) {
								e.printStackTrace();
							} finally{
								if(null != cur) cur.close();
							}
	            	 }
	             }
	        }
	    };
	    
	    /**  
	     * 判断ID存不存在，存在则从列表中移除  
	     */  
	    private boolean isExistId(long id){
	        // Consumes the ID, so a repeated broadcast for the same download is ignored: with list
	        // [5, 9] and id 9, it returns true and leaves [5].
	        boolean flag = false;
	        for(int i=0;i<lsDownLoad.size();i++){
	            if(id == lsDownLoad.get(i)){
	                flag = true;
	                lsDownLoad.remove(i);
	                break;
	            }
	        } 
	        return flag;
	    } 
	    
	    //安装APK
	    @SuppressLint("NewApi")
		private void DownLoadFinish(String sUri, String sTitle){  
	        Intent intent = new Intent(Intent.ACTION_VIEW);  
	        Uri uri = Uri.parse(sUri);
	        intent.setDataAndType(uri, "application/vnd.android.package-archive");
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(intent);
	    }
	
	/**
	 * mkdirs also creates missing parent directories; a failure is not reported.
	 */
	public void createAdDir() {//创建根目录
       File file = new File(sAdDir);
       if (!file.exists()) file.mkdirs();
	}
	
	public void createBannerDir(String sBanDir) {//创建子目录
		// sBanDir already starts with "/", so the plain concatenation forms a valid path.
		File file = new File(sAdDir + sBanDir);
		if (!file.exists()) file.mkdirs();
	}
	
	/**
	 * Static, so it can be called before any instance exists; it always points at the root of
	 * external storage, not at app-private storage.
	 */
	public static String getAdDir() {//获取广告根目录
		StringBuilder sbTmp = new StringBuilder();
		sbTmp.append(Environment.getExternalStorageDirectory().toString()).append("/").append(AD_DIR);   
        return sbTmp.toString();
	}
	
	/**
	 * Returns null if the file is missing or the read fails, and "" for an empty file, because a
	 * length of 0 makes the first read return 0 and the loop stop at once.
	 */
	public String readFileString(File file) {//读取文件字符串
		String sRet = null;
		InputStream inStream = null;
		if(file.exists()) {
			try {
				// The int cast assumes the file is under 2 GB.
				int iLen = (int)file.length();
				int byteread = 0;
				int haveread = 0;
				inStream = new FileInputStream(file);
				byte[] buffer = new byte[iLen];
				// Keeps reading until the buffer is full or the stream ends; for a 10-byte file
				// read as 6 then 4 bytes, haveread reaches 10 and the loop breaks.
				while((byteread = inStream.read(buffer, haveread, iLen - haveread)) != -1) {
					haveread += byteread; 
					if (haveread == iLen) break;
				}
				// Decodes with the platform default charset.
				sRet = new String(buffer);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return sRet;
	}
	
	/**
	 * Also replaces the in-memory config, so the next timer run sees the new values without
	 * reading the file again.
	 */
	public void writeFirstShowTime(AdGather.AdConfigInfo firstShowTimeInfo) {//写第一次启动信息
		//先更新内存中的实例
		adConfigInfo = firstShowTimeInfo;
		//创建文件夹
		createAdDir();
		//创建文件
        File file = new File(sAdDir, BANNER_AD_CONFIG);
        // The old file is deleted first so a failed write never leaves stale values behind, at the
        // cost of leaving no file at all.
        if (file.exists()) {//先删除文件，如果存在
        	file.delete();
        }
        OutputStream out = null;
    	try {
    		out = new FileOutputStream(file);
    		Properties p = new Properties(); 
    		// Keys must match those that readFirstShowTime checks, or the config will read back as
    		// null.
    		p.setProperty("starttime", String.valueOf(firstShowTimeInfo.iStartTime));//启动时间
    		p.setProperty("interval", String.valueOf(firstShowTimeInfo.iInterval));//间隔时间
    		p.setProperty("canshow", String.valueOf(firstShowTimeInfo.bCanshow));//是否可以显示
    		p.store(out, null);
    	} catch(FileNotFoundException e) {
    		e.printStackTrace();
    	} catch(IOException e) {
    		e.printStackTrace();
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
	}

	/**
	 * Returns null when the file is missing, when any of starttime, interval or canshow is absent,
	 * or when a value fails to parse.
	 */
	public AdGather.AdConfigInfo readFirstShowTime() {//读取第一次启动信息
		AdGather.AdConfigInfo adConfigInfo = null;
		InputStream inStream = null;
		//创建文件
        File file = new File(sAdDir, BANNER_AD_CONFIG);
        // Uses the field sAdDir, so the constructor must set it before calling this method.
        if (!file.exists()) return null;
    	try {
    		inStream = new FileInputStream(file);
    		Properties p = new Properties(); 
    		p.load(inStream);
    		adConfigInfo = new AdGather.AdConfigInfo();
    		// Each early return still runs the finally block, so the stream is closed.
    		if (p.containsKey("starttime")) {
    			adConfigInfo.iStartTime = Long.parseLong(p.getProperty("starttime"));
    		} else {
    			return null;
    		}
    		if (p.containsKey("interval")) {
    			adConfigInfo.iInterval = Long.parseLong(p.getProperty("interval"));
    		} else {
    			return null;
    		}
    		if (p.containsKey("canshow")) {
    			adConfigInfo.bCanshow = Boolean.parseBoolean(p.getProperty("canshow"));
    		} else {
    			return null;
    		}
    	} catch(FileNotFoundException e) {
    		// Any failure after the object was created resets the result to null, so callers never
    		// get a half-filled config.
    		adConfigInfo = null;
    		e.printStackTrace();
    	} catch(IOException e) {
    		adConfigInfo = null;
    		e.printStackTrace();
    	} catch(Exception e) {
    		adConfigInfo = null;
    		e.printStackTrace();
    	} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    	return adConfigInfo;
	}
	
	/**
	 * Overwrites the ad file in the banner directory after creating the directories; null strings
	 * are stored as the text "null".
	 */
	public void writeAdJsonInfo(AdGather.AdJsonInfo adJsonInfo, String sBanDir, String sJsonName) {
		//创建文件夹
		createAdDir();
		createBannerDir(sBanDir);
		//创建文件
        File file = new File(sAdDir + sBanDir, sJsonName);
        if (file.exists()) {//先删除文件，如果存在
        	file.delete();
        }
        OutputStream out = null;
    	try {
    		out = new FileOutputStream(file);
    		Properties p = new Properties(); 
    		// If adJsonInfo.adClick is null, reading clk_type throws before store, the generic
    		// catch logs it, and the freshly opened file is left empty.
    		p.setProperty("type", String.valueOf(adJsonInfo.iType));//广告类型
    		p.setProperty("text", String.valueOf(adJsonInfo.sText));//广告说明
    		p.setProperty("title", String.valueOf(adJsonInfo.sTitle));//广告标题
    		p.setProperty("icon", String.valueOf(adJsonInfo.sIcon));//广告图片
    		p.setProperty("cb_url", String.valueOf(adJsonInfo.sCallBackUrl));//广告回调url
    		p.setProperty("dwl_url", String.valueOf(adJsonInfo.sDownloadUrl));//广告下载url
    		p.setProperty("clk_type", String.valueOf(adJsonInfo.adClick.iType));//点击广告行为类型
    		p.setProperty("clk_uri", String.valueOf(adJsonInfo.adClick.sUri));//点击广告对应uri
    		p.store(out, null);
    	} catch(FileNotFoundException e) {
    		e.printStackTrace();
    	} catch(IOException e) {
    		e.printStackTrace();
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
	}
	
	/**
	 * Missing keys keep AdJsonInfo's defaults instead of failing, so an empty file yields a
	 * default object with a non-null adClick; a bad number turns the whole result into null.
	 */
	public AdGather.AdJsonInfo readAdJsonInfo(String sBanDir, String sJsonName) {
		AdGather.AdJsonInfo adJsonInfo = null;
		InputStream inStream = null;
		//创建文件
        File file = new File(sAdDir + sBanDir, sJsonName);
        if (!file.exists()) return null;
    	try {
    		inStream = new FileInputStream(file);
    		Properties p = new Properties(); 
    		p.load(inStream);
    		// adClick is created before any key is read, so click handling never sees a null
    		// adClick from this method.
    		adJsonInfo = new AdGather.AdJsonInfo();
    		AdGather.AdClickInfo adClickInfo = new AdGather.AdClickInfo();
    		adJsonInfo.adClick = adClickInfo;
    		if (p.containsKey("type")) {
    			adJsonInfo.iType = Integer.parseInt(p.getProperty("type"));
    		}
    		if (p.containsKey("text")) {
    			adJsonInfo.sText = p.getProperty("text");
    		}
    		if (p.containsKey("title")) {
    			adJsonInfo.sTitle = p.getProperty("title");
    		}
    		if (p.containsKey("icon")) {
    			adJsonInfo.sIcon = p.getProperty("icon");
    		}
    		if (p.containsKey("cb_url")) {
    			adJsonInfo.sCallBackUrl = p.getProperty("cb_url");
    		}
    		if (p.containsKey("dwl_url")) {
    			adJsonInfo.sDownloadUrl = p.getProperty("dwl_url");
    		}
    		if (p.containsKey("clk_type")) {
    			adJsonInfo.adClick.iType = Integer.parseInt(p.getProperty("clk_type"));
    		}
    		if (p.containsKey("clk_uri")) {
    			// A URI saved from a null value reads back as the four-letter string "null", not
    			// as null.
    			adJsonInfo.adClick.sUri = p.getProperty("clk_uri");
    		}
    	} catch(FileNotFoundException e) {
    		adJsonInfo = null;
    		e.printStackTrace();
    	} catch(IOException e) {
    		adJsonInfo = null;
    		e.printStackTrace();
    	} catch(Exception e) {
    		adJsonInfo = null;
    		e.printStackTrace();
    	} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    	return adJsonInfo;
	}
	
	/**
	 * Unlike the other writers, this one only catches IO exceptions, so a null info propagates to
	 * the caller.
	 */
	public void writeAdInterval(AdGather.AdInterval info, String sBanDir, String sIntervalName) {
		//创建文件夹
		createAdDir();
		createBannerDir(sBanDir);
		//创建文件
        File file = new File(sAdDir + sBanDir, sIntervalName);
        if (file.exists()) {//先删除文件，如果存在
        	file.delete();
        }
        OutputStream out = null;
    	try {
    		out = new FileOutputStream(file);
    		Properties p = new Properties(); 
    		p.setProperty("interval", String.valueOf(info.iInterval));//间隔时间
    		p.setProperty("starttick", String.valueOf(info.iStartTick));//启动时间
    		p.store(out, null);
    	} catch(FileNotFoundException e) {
    		e.printStackTrace();
    	} catch(IOException e) {
    		e.printStackTrace();
    	} finally {
    		if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
	}
	
	/**
	 * Always returns an object: with no file it gives the one-day default and start tick 0, and
	 * with tick 0 the timer sees the interval as already elapsed and requests at once.
	 */
	public AdGather.AdInterval readAdInterval(String sBanDir, String sIntervalName) {
		AdGather.AdInterval adInterval = new AdGather.AdInterval();
		adInterval.iInterval = iAdInterval;//默认为一天一次广告
		adInterval.iStartTick = 0;
		InputStream inStream = null;
		//创建文件
        File file = new File(sAdDir + sBanDir, sIntervalName);
        if (!file.exists()) return adInterval;
    	try {
    		inStream = new FileInputStream(file);
    		Properties p = new Properties(); 
    		p.load(inStream);
    		// If parsing fails, the values parsed before the failure are kept and the rest stay at
    		// their defaults.
    		if (p.containsKey("interval")) {
    			adInterval.iInterval = Long.parseLong(p.getProperty("interval"));
    		}
    		if (p.containsKey("starttick")) {
    			adInterval.iStartTick = Long.parseLong(p.getProperty("starttick"));
    		}
    	} catch(FileNotFoundException e) {
    		e.printStackTrace();
    	} catch(IOException e) {
    		e.printStackTrace();
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    	return adInterval;
	}
	
	//内部广播类
	private class AdMainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches the four registered actions; ACTION_AD_FINISH is registered but has no
			// branch here, so it is ignored.
			if (null == intent) return;
			String sAction = intent.getAction();
			if (null == sAction) return;
			if (sAction.equals(AdView.ACTION_AD_CLICK)) {
				//广告被点击
				sBanDir = "/" + String.valueOf(intent.getIntExtra("id", 0)) + "/";
				// Clicks reload the ad from disk instead of trusting currJson, so they act on the
				// last promoted ad of that banner.
				adInterval = readAdInterval(sBanDir, BANNER_AD_INTERVAL);
				currJson = readAdJsonInfo(sBanDir, BANNER_AD_DATA);
				if ((currJson != null)) {
					if (null == currJson.adClick) return;
					// Dispatch by click type: 0 opens the URI in a browser, 1 launches it as a
					// package name, and 2 downloads it as an APK titled with the ad title.
					if(currJson.adClick.iType == DEAL_CLICK_BROWSER) {
						openBrowser(currJson.adClick.sUri);
					} else if (currJson.adClick.iType == DEAL_CLICK_APPLICATION) {
						entryApplication(currJson.adClick.sUri);
					} else if (currJson.adClick.iType == DEAL_CLICK_DOWNLOAD) {
						downApk(currJson.sTitle, currJson.adClick.sUri);
					}
				}
			} else if (sAction.equals(AdView.ACTION_AD_START)) {
				//启动广告获取
				sBanDir = "/" + String.valueOf(intent.getIntExtra("id", 0)) + "/";
				adInterval = readAdInterval(sBanDir, BANNER_AD_INTERVAL);
				currJson = readAdJsonInfo(sBanDir, BANNER_AD_DATA);
				// The first check runs after 100 ms; later runs are spaced by iAdDownloadTick.
				handler.postDelayed(runnable, 100);
				
				bStart = true;
			} else if (sAction.equals(AdView.ACTION_AD_STOP)) {
				//停止广告获取（停止下载）
				handler.removeCallbacks(runnable);
				// Removing the pending runnable stops the timer unless a download or parse later
				// posts it again, and parsePic only does that while bStart is true.
				bStart = false;
			}
		}
	};
	
	/**
	 * Polling step: first wait out the first-show delay from the config, then request a new ad
	 * whenever the banner's interval has passed, and reschedule after each check.
	 */
	private Runnable runnable = new Runnable(){
        @Override
        public void run() {
        	//判断广告是否可以获取
        	if (adConfigInfo != null) {
        		// Until canshow turns true, ads wait for the configured delay measured from the
        		// recorded start time.
        		if (!adConfigInfo.bCanshow) {//需要判断目前是否是第一次启动
        			long iNow = dtTime.getNow();
        			// The config interval is in hours; for example, 2 becomes 2 × 3,600,000 =
        			// 7,200,000 ms.
        			long iIntervalMist = adConfigInfo.iInterval * 60 * 60 * 1000;//间隔时间(毫秒)
        			long iStartTick = adConfigInfo.iStartTime;//第一次的启动时间
        			long iChat = 0;
        			// The gap is taken as an absolute value, so a clock set back before the start
        			// still counts as distance: now 10,000 and start 12,000 give a gap of 2,000.
        			if (iNow > iStartTick) {
        				iChat = iNow - iStartTick;
        			} else {
        				iChat = iStartTick - iNow;
        			}
        			if (iChat < iIntervalMist) {//广告还不能显示
        				//再重新定时检查
        				handler.postDelayed(runnable, iAdDownloadTick);
        				return;
        			} else {//将会显示了，记录目前的显示状态
        				// The flag is written to disk at once so the delay is not applied again
        				// after a restart.
        				adConfigInfo.bCanshow = true;
        				writeFirstShowTime(adConfigInfo);//写入本地
        			}
        		}
        		
        		//广告是可以显示
        		if (adInterval != null) {//间隔是否存在
        			//判断间隔条件是否满足
        			long iNow = dtTime.getNow();
        			// Unlike the config interval, this value is already in milliseconds, as stored
        			// by readAdInterval or by ParseAd from TimeTick.
        			long iIntervalMist = adInterval.iInterval;//间隔时间(毫秒)
        			long iStartTick = adInterval.iStartTick;//请求的启动时间
        			long iChat = 0;
        			if (iNow > iStartTick) {
        				iChat = iNow - iStartTick;
        			} else {
        				iChat = iStartTick - iNow;
        			}
        			// For example, with the one-day default and a start tick of 0, any current
        			// time passes this check.
        			if (iChat >= iIntervalMist) {//间隔已过，可以直接请求广告
        				// The new tick is saved before the request is sent, so a failed fetch
        				// still waits a full interval before the next try.
        				adInterval.iStartTick = dtTime.getNow();//重置最新的时间
        				writeAdInterval(adInterval, sBanDir, BANNER_AD_INTERVAL);//写入文件，更新时间
        				AdRequest(sBanDir);
        			}
        			// Reschedules whether or not a request was sent, so the timer keeps polling
        			// while started.
        			handler.postDelayed(runnable, iAdDownloadTick);//定时器继续
        		}
        	}
        }
    };
    
    /**
     * Does nothing without a callback; otherwise it makes sure the banner directory exists and
     * asks the callback to fetch ad data into banner_ad.dat there.
     */
    public void AdRequest(String sBanDir) {
    	if (adCallback != null) {
    		// Common.GetFullUrl builds the final request URL from the context and this base.
    		String sUrl = Common.GetFullUrl(context, "http://ad.vendor.example/zippiad?");
    		createAdDir();
    		createBannerDir(sBanDir);
    		Common.LogEx("[AdRequest]surl=" + sUrl);
    		adCallback.download(sAdDir + sBanDir, "banner_ad.dat", sUrl);
    	}
    }
    
    /**
     * Takes the fetched ad data for a banner directory. Only the first Filter entry is used; it is
     * saved to the temporary ad file, an optional TimeTick is saved as the new interval, and the
     * picture fetch is started.
     */
    public void ParseAd(File file, String sBanDir) {
    	String sData = readFileString(file);
    	if (null == sData) {
    		//返回为空，则这次定时任务过去
    		handler.postDelayed(runnable, iAdDownloadTick);
    		return;
    	}
    	// An empty file also counts as no answer: the timer is reposted and nothing is parsed.
    	if (sData.length() < 1) {
    		//返回为空，则这次定时任务过去
    		handler.postDelayed(runnable, iAdDownloadTick);
    		return;
    	}
    	Common.LogEx("[ParseAd]sData:" + sData);
    	long iTick = 0;
		try {
			JSONObject jsonObject = new JSONObject(sData);
			// A missing or non-positive TimeTick leaves the stored interval unchanged.
			if (jsonObject.has("TimeTick")) iTick = jsonObject.getLong("TimeTick");
			if (jsonObject.has("Filter")) {
				JSONArray jsonArray = jsonObject.getJSONArray("Filter");
				if (jsonArray.length() < 1) {//没有广告
					Common.LogEx("no banner ads");
					return;
				}
				// Later entries in Filter are ignored.
				jsonObject =jsonArray.getJSONObject(0);
				AdGather.AdJsonInfo adJsonInfo = new AdGather.AdJsonInfo();
				// These fields are required: if one is missing, getInt or getString throws, and
				// nothing is written or downloaded.
				adJsonInfo.iType = jsonObject.getInt("type");
				adJsonInfo.sIcon = jsonObject.getString("icon");
				adJsonInfo.sText = jsonObject.getString("text");
				adJsonInfo.sTitle = jsonObject.getString("title");
				adJsonInfo.sCallBackUrl = jsonObject.getString("cb_url");
				adJsonInfo.sDownloadUrl = jsonObject.getString("dwl_url");
				// c_url is optional, so adClick stays as AdGather's default when it is absent.
				if (jsonObject.has("c_url")) {//点击url 
					adJsonInfo.adClick = new AdGather.AdClickInfo();
					jsonObject = jsonObject.getJSONObject("c_url");
					if (jsonObject.has("type")) adJsonInfo.adClick.iType = jsonObject.getInt("type");
					if (jsonObject.has("param")) adJsonInfo.adClick.sUri = jsonObject.getString("param");
				}
				// currJson is updated before the picture is fetched, while the live ad file is
				// still the old one until parsePic runs.
				this.currJson = adJsonInfo;
				//写入临时文件
				writeAdJsonInfo(adJsonInfo, sBanDir, BANNER_AD_DATA_TMP);
				//判断iTick是否合理
				if (iTick > 0) {
					AdGather.AdInterval info = readAdInterval(sBanDir, BANNER_AD_INTERVAL);
					info.iInterval = iTick;
					//写时间临时文件
					writeAdInterval(info, sBanDir, BANNER_AD_INTERVAL_TMP);
				}
				// Uses currJson, which was just set to the new ad, so the picture URL is the one
				// from this answer.
				downloadPic(currJson, sBanDir);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Moves the temporary ad and interval files to the live names, then broadcasts
     * ACTION_AD_FINISH so that listeners reload the banner.
     */
    public void parsePic(String sBanDir) {
    	//将文件内容挪到正式文件下
    	AdGather.AdJsonInfo adJsonInfo = readAdJsonInfo(sBanDir, BANNER_AD_DATA_TMP);
    	// If the temporary ad file is missing, readAdJsonInfo returns null.
    	writeAdJsonInfo(adJsonInfo, sBanDir, BANNER_AD_DATA);
    	File fIntervalTmp = new File(sAdDir + sBanDir, BANNER_AD_INTERVAL_TMP);
    	// The temporary interval file exists only when the last answer carried a positive
    	// TimeTick; deleting it keeps a later ad without TimeTick from reusing the old value.
    	if (fIntervalTmp.exists()) {
    		AdGather.AdInterval adInterval = readAdInterval(sBanDir, BANNER_AD_INTERVAL_TMP);
    		writeAdInterval(adInterval, sBanDir, BANNER_AD_INTERVAL);
    		fIntervalTmp.delete();
    	}
    	Intent intent = new Intent();
    	intent.setAction(AdView.ACTION_AD_FINISH);
    	context.sendBroadcast(intent);
    	Common.LogEx("[parsePic]banDir:" + sBanDir);
    	// The timer is only restarted while ads are started, so a stop broadcast during a fetch is
    	// respected.
    	if (bStart) handler.postDelayed(runnable, iAdDownloadTick);
    }
    
    /**
     * The icon URL of the ad doubles as the picture URL; the picture is saved as banner_pic.dat in
     * the banner directory.
     */
    public void downloadPic(AdGather.AdJsonInfo adJsonInfo, String sBanDir) {
    	if (adCallback != null) {
    		String sUrl = adJsonInfo.sIcon;//图片URL
    		adCallback.downloadPic(sAdDir + sBanDir, "banner_pic.dat", sUrl);
    	}
    }
    
    //获取config
    public void getConfigRequest() {
    	// Fetches the first-show config only once: when a config file was read or written, this
    	// returns early.
    	Common.LogEx("[getConfigRequest]1");
    	if (adConfigInfo != null) return;
    	Common.LogEx("[getConfigRequest]2");
    	if (adCallback != null) {
    		createAdDir();
    		String sUrl = Common.GetFullUrl(context, "http://ad.vendor.example/conf?");
    		// The file name matches BANNER_AD_CONFIG_DOWNLOAD, and parseConfig is the method that
    		// turns that file into the stored config.
    		adCallback.downloadConfig(sAdDir, "banner_config_download.dat", sUrl);
    		Common.LogEx("[getConfigRequest]3");
    	}
    }
    
    /**
     * Parses the downloaded config with SaxParserEx and saves a new first-show config each time an
     * element named firstad ends.
     */
    public void parseConfig(final File file) {
    	SaxParserEx.SaxParserExInterface callback = new SaxParserEx.SaxParserExInterface() {
			
			@Override
			public void startElement(String uri, String localName, String name,
					Attributes attributes) {
			}
			
			@Override
			public void endElement(String uri, String localName, String name) {
				if (localName.equalsIgnoreCase("firstad")) {
					long iInterval = 0;
					try {
						// The interval is parsed from the third argument; a non-numeric value
						// leaves 0 hours, so ads are allowed at the first timer check.
						iInterval = Long.parseLong(name);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					AdGather.AdConfigInfo info = new AdGather.AdConfigInfo();
					// The start time is the moment of parsing, so the delay counts from when the
					// config arrived.
					info.iStartTime = dtTime.getNow();//记录启动时间
					info.iInterval = iInterval;//记录间隔时间
					info.bCanshow = false;//默认不能显示
					Common.LogEx("[parseConfig]iStartTime:" + info.iStartTime);
					Common.LogEx("[parseConfig]iInterval:" + info.iInterval);
					// Also sets adConfigInfo in memory, which unlocks the timer, whose body does
					// nothing while the config is null.
					writeFirstShowTime(info);//写入文件中
					
				}
			}
			
			@Override
			public void characters(char[] ch, int start, int length) {
				
			}
		};
		InputStream in = null;
		try  
        {  
			in =  new FileInputStream(file); 
            // Errors while opening or parsing are logged and swallowed, and nothing is written.
            SaxParserEx sax = new SaxParserEx (callback); 
            sax.Parse(in); 
            in.close();  
        } catch (Exception e)  
        {  
            e.printStackTrace();  
        } finally {
        	if(null != in) {
    			try {
    				in.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
        }
    }

	/**
	 * Must be set before AdRequest, downloadPic or getConfigRequest; without it those three
	 * methods do nothing.
	 */
	public void setAdCallback(AdCallback adCallback) {
		this.adCallback = adCallback;
	}
}
