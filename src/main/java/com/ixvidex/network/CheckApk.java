/*
 * Polls a remote update service, compares the announced version with the installed one, and
 * installs a newer APK through the system DownloadManager. A Handler runnable wakes every poll
 * interval and sends a check request only once enough time has passed since the last recorded
 * check. The request's completion callback parses the reply into a shared map, stores the new
 * version info in the application object, and always reschedules the runnable. StartDownload
 * reuses or fetches the APK, a broadcast receiver picks up the finished download by its id, and
 * each install path launches the installer only when the package name and signatures match the
 * running app.
 */
package com.ixvidex.network;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.DateTime;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.region.SaxParserEx;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class CheckApk
{
	/**
	 * 86,400,000 ms, which still fits in an int.
	 */
	private final int CHECK_UPDATE_TIME = 24 * 60 * 60 *1000; // 1 day
	private final int POLL_TIME = 2 * 60 * 1000;
	private final int POLL_TIME_FIRST = 5 * 1000;
	private Notification.Builder builder;
	private Notification notification;
	private NotificationManager nm;
	private int nId;
	private HashMap<String, String> hashTmp;
	/**
	 * Created while the object is built, so it binds to the constructing thread's Looper, and
	 * every runnable below runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Ids of downloads this instance enqueued; download() adds at most one while the list is
	 * empty, and the receiver removes an id when its completion arrives.
	 */
	private ArrayList<Long> lsDownLoad;
	private Context context;
	private DownloadManager downloadManager;
	private HttpDeal httpDeal;
	
	public static class ApkInfo
	{
		public int iVer;
		public long iTime;
		public boolean bForce;
		public String sUrl;
		public String sContent;
	}
	
	public CheckApk(HttpDeal tmpDeal, Context tmpContext)
	{
		httpDeal = tmpDeal;
		context = tmpContext;
		
		// The first wake-up is after 5 s; later ones use POLL_TIME, and the runnable's own logic
		// decides whether a network check is actually due.
		handler.postDelayed(rbUpdate, POLL_TIME_FIRST);
		
		IntentFilter inf = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		inf.setPriority(Integer.MAX_VALUE);
		tmpContext.registerReceiver(rbDownLoad, inf);
		
		lsDownLoad = new ArrayList<Long>(); 
		downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	/**
	 * Reads the response saved under the temp folder as a file named by the task id and fills
	 * hashTmp with the keys url, ver, force and content. It returns false on any exception, for
	 * example a missing file or malformed XML, and the stream is closed on both paths.
	 */
	private boolean ParseCheckApp(int iTaskId)
	{
		if (hashTmp == null)
		{
			hashTmp = new HashMap<String, String>();
		}
		// Clearing is needed because the map is reused across checks; without it, a reply missing
		// changeLog would keep the previous reply's content.
		hashTmp.clear();
		SaxParserEx.SaxParserExInterface itf = new SaxParserEx.SaxParserExInterface()
		{
			public void startElement(String namespaceURI, String localName, String qName, Attributes atts )
			{
			}

			public void endElement(String uri, String localName, String qName )
			{
				if (localName.equalsIgnoreCase("downUrl"))
				{
					// The value stored is whatever the parser passes as the third endElement
					// argument, not the characters callback, which does nothing here.
					hashTmp.put("url", qName);
				}
				else if (localName.equalsIgnoreCase("versionCode"))
				{
					hashTmp.put("ver", qName);
				}
				else if (localName.equalsIgnoreCase("forceUpdate"))
				{
					hashTmp.put("force", qName);
				}
				else if (localName.equalsIgnoreCase("changeLog"))
				{
					hashTmp.put("content", qName);
				}
			}

			public void characters(char ch[], int start, int length)
			{
			}
		};
		
		FileInputStream fis = null;
		try
		{
			File fApp = new File(HttpDeal.sTempFolder, String.valueOf(iTaskId));
			fis = new FileInputStream(fApp);
			SaxParserEx sax = new SaxParserEx(itf);
			sax.Parse(fis);
			fis.close();
			return true;
		}
		catch(Exception e1)
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			e1.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the installed versionCode, or 0 if the package lookup fails. As a side effect it
	 * creates the imes folder on external storage, and if a testVer file exists there it returns
	 * 1, so any server version above 1 counts as newer.
	 */
	public static int GetCurrentVersion(Context context)
	{
		int iRet = 0;
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		try
		{
			StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
			sbTmp.append(Environment.getExternalStorageDirectory().toString()).append("/").append("imes");
			File fSeverFolder = new File(sbTmp.toString());
			fSeverFolder.mkdirs();
			
			sbTmp.append("/").append("testVer");
			File file = new File(sbTmp.toString());
			if (file.exists())
			{
				return 1;
			}
		}
		catch(Exception ex){}
		
		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			iRet = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return iRet;
	}
	
	private HttpTask.DownLoadInterface infVerCheck = new HttpTask.DownLoadInterface()
	{
		public void download_percent(int iPercent, Object sContent, Object oObject)
		{
		}
		public void download_finish(int iResult, Object oDataJob, Object oDataResult)
		{
			// 0 when the check completed, otherwise 1 or the download failure reason
			int iNewUpate = iResult;
			// Recorded before the result is inspected, so a failed or unparsable check still
			// starts a new full interval before the next request.
			saveLastUpdateTick();
			
			if (iResult == 0)
			{
				iNewUpate = 1;
				if (oDataResult != null)
				{
					try
					{
						if (oDataResult instanceof HttpTask)
						{
							HttpTask tskTmp = (HttpTask)oDataResult;
							boolean bSucc = ParseCheckApp(tskTmp.iTaskId);
							if (bSucc == false)
							{
								handler.postDelayed(rbUpdate, POLL_TIME);
							}
							else
							{
								String sUrl = hashTmp.get("url");
								String sVer = hashTmp.get("ver");
								
								// Both url and ver must be present and non-empty, or the result is
								// treated as no update and polling continues.
								if (sUrl != null && sVer != null && sUrl.length() >= 1 && sVer.length() >= 1)
								{
									int iServerVer = 0;
									boolean bParsed = true;
									try
									{
										iServerVer = Integer.parseInt(sVer);
									}
									catch(NumberFormatException e)
									{
										e.printStackTrace();
										handler.postDelayed(rbUpdate, POLL_TIME);
										bParsed = false;
									}
									
									if (bParsed)
									{
										int iCurrVer = GetCurrentVersion(context);
										// Example: server 57 and installed 57 means no update;
										// server 58 builds an ApkInfo for version 58.
										if (iServerVer <= iCurrVer)
										{
											iNewUpate = 0;						
											handler.postDelayed(rbUpdate, POLL_TIME);
										}
										else
										{
											ApkInfo infTmp = new ApkInfo();
											infTmp.iTime = MeChatApp.mInstance.getDateTime().getNow();
											infTmp.iVer = iServerVer;
											infTmp.sUrl = sUrl;
											infTmp.bForce = false;
											if (hashTmp.containsKey("content"))
											{
												infTmp.sContent = hashTmp.get("content");
											}
											
											infTmp.bForce = false;
											if (hashTmp.containsKey("force"))
											{
												String sForce = hashTmp.get("force");
												if (sForce.equalsIgnoreCase("true"))
												{
													infTmp.bForce = true;
												}
											}
											MeChatApp.mInstance.replaceApkInfo(infTmp);
											iNewUpate = 0;
											
											MeChatApp.OnUiSocketListen listener = MeChatApp.mInstance.getOnUiSocketListen();
											int friendPageCurrent = MeChatApp.mInstance.getOnUiSocketPage();
											// The tip is shown without a payload only while the
											// current page value equals 4.
											if (listener != null && friendPageCurrent == 4)							
											{
												listener.showMessageTip(28, null);
											}
										}
									}
								}
								else
								{
									handler.postDelayed(rbUpdate, POLL_TIME);
								}
							}
						}
					}
					catch(NumberFormatException e)
					{
						e.printStackTrace();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}

			MeChatApp.OnUiSocketListen listener = MeChatApp.mInstance.getOnUiSocketListen();
			int friendPageCurrent = MeChatApp.mInstance.getOnUiSocketPage();
			if (listener != null && friendPageCurrent == 15)							
			{
				// Sent with iNewUpate after every completion, including failures, while the page
				// value equals 15.
				listener.showMessageTip(28, iNewUpate);
			}

			// Earlier branches may already have posted rbUpdate; removing it first leaves exactly
			// one pending run afterwards.
			handler.removeCallbacks(rbUpdate);
			handler.postDelayed(rbUpdate, POLL_TIME);
		}
	};
	
	BroadcastReceiver rbDownLoad = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
			{
				long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				// isExistId also removes the matching id, so a download enqueued here is handled
				// once, and completions of other apps' downloads are ignored.
				if (isExistId(downId))
				{
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downId);
					Cursor c= null;
					try 
					{
					    c= downloadManager.query(query);
					    if (c != null && c.getCount() >= 1)
					    {
					    	c.moveToFirst();
					    	
					    	int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					    	// Only a successful status opens the installer; failed downloads are
					    	// dropped silently.
					    	if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex))
					    	{
						    	String sTitle = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
						    	String sUri	= c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						    	DownLoadFinish(sUri, sTitle);
					    	}
					    }
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					} 
					finally 
					{
					    if (c!= null)
					    {
					        c.close();
					    }
					}
				}
			}
		}
	};
	
	/**
	 * Builds the check URL, submits a GET task with progress display off to httpDeal, and sends
	 * the reply to infVerCheck.
	 */
	public void CheckApkUpdateRequest()
	{
		String sUrl = "http://update.example/apkupdate/Autoupdate.aspx?";
		sUrl = Common.GetFullUrl(context, sUrl);
		HttpTask jobTmp = new HttpTask(10001, infVerCheck, null); 
		jobTmp.setShowPercent(false);
		jobTmp.JobGet(sUrl);
		httpDeal.mitJob(jobTmp);
	}
	
	private Runnable rbUpdate = new Runnable()
	{
		public void run()
		{
			DateTime dTmp = MeChatApp.mInstance.getDateTime();
			long iCurr = dTmp.getNow();
			long iUpdateLastTick = MeChatApp.mInstance.getCheckUpdateTime();
			
			long iCha = 0;
			// An absolute difference, so a clock moved backwards by more than a day also triggers
			// a check. Example: last check at 0 and now 90,000,000 gives 90,000,000 > 86,400,000,
			// so a request is sent.
			if (iUpdateLastTick > iCurr)
			{
				iCha = iUpdateLastTick - iCurr;
			}
			else
			{
				iCha = iCurr - iUpdateLastTick;
			}
			if (iCha > CHECK_UPDATE_TIME)
			{
				// No repost on this path; infVerCheck's completion schedules the next run.
				CheckApkUpdateRequest();
			}
			else
			{
				handler.postDelayed(this, POLL_TIME);
			}
		}
	};
	
	/**
	 * If imes.apk already exists with a versionCode at least the announced one and a matching
	 * signature, it goes straight to the installer. Otherwise it downloads to that same path,
	 * which replaces an older or foreign file.
	 */
	public void StartDownload()
	{
		ApkInfo infTmp = MeChatApp.mInstance.getApkInfo();
		if (infTmp != null)
		{
			String sRootDir = ChatRecord.getRootDir();
	       	File fTmp = new File(sRootDir, "imes.apk");
	       	if (fTmp.exists())
	       	{
				PackageManager pm = context.getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(fTmp.toString(), PackageManager.GET_ACTIVITIES);
				if (info != null)
				{
					int iLocal = info.versionCode;
					if (iLocal >= infTmp.iVer && isSignedLikeApp(fTmp.toString()))
					{
						Intent intent  = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(fTmp ),"application/vnd.android.package-archive");
						intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						context.startActivity( intent );
						return;
					}
				}
	       	}
			
			download(infTmp.sUrl, fTmp.toString());
		}
	}
	
	/**
	 * An empty URL does nothing. The title is the last path segment, for example imes.apk from a
	 * path ending in /imes.apk.
	 */
	public void download(String url, String sFilePath)
	{
		if (url == null || url.length() < 1)
		{
			return;
		}
		
	    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	    request.addRequestHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
	    request.addRequestHeader("Accept-Language", "en-us,en;q=0.5");
	    request.addRequestHeader("Accept-Encoding", "gzip, deflate");
	    request.addRequestHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
	    request.addRequestHeader("Cache-Control", "max-age=0");

		int ix = sFilePath.lastIndexOf("/");
		String sName = sFilePath;
		if (ix >= 0)
		{
			sName = sFilePath.substring(ix + 1);
		}
		request.setTitle(sName);
		
		// Only one download may be in flight; a second call returns before the existing file is
		// deleted.
		if (lsDownLoad.size() != 0)
		{
			return;
		}
		File fFile = new File(sFilePath);
		if (fFile.exists())
		{
			// An existing file at the destination is removed first, so the download writes to a
			// fresh file at that path.
			fFile.delete();
		}
		request.setDestinationUri(Uri.fromFile(fFile));
		CharSequence cs = context.getText(R.string.STR_DOWNLOADING_APK);
		String sTmp = cs.toString();
		request.setDescription(sTmp);
		if (lsDownLoad.size() == 0)
		{
			long dId = downloadManager.enqueue(request);
			lsDownLoad.add(dId);
		}
	}
	
	/**
	 * Linear search that removes the id on a match, so a repeated broadcast for the same id
	 * returns false.
	 */
	private boolean isExistId(long dId)
	{
    	for (int ix = 0; ix < lsDownLoad.size(); ix ++)
    	{
    		long dTmp = lsDownLoad.get(ix);
    		if (dId == dTmp)
    		{
    			lsDownLoad.remove(ix);
    			return true;
    		}
    	}
    	
    	return false;
	}
	
	@SuppressLint("NewApi") 
	private void DownLoadFinish(String sUri, String sTitle)
	{
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		Common.LogEx("updater DownLoadFinish currentapiVersion:" + currentapiVersion);
		Intent intent  = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(sUri);
		String sPath = uri.getPath();
		// A downloaded file that fails the package-name or signature check is deleted and never
		// handed to the installer.
		if (!isSignedLikeApp(sPath))
		{
			Common.LogEx("updater DownLoadFinish package signature mismatch");
			if (sPath != null)
			{
				File fBad = new File(sPath);
				if (fBad.exists())
				{
					fBad.delete();
				}
			}
			return;
		}
		intent.setDataAndType(uri , "application/vnd.android.package-archive");
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity( intent );
	}
	
	/**
	 * True only when the archive's package name equals this app's and its signature array equals
	 * the installed app's element by element in the same order. A missing path, an unreadable
	 * archive, empty archive signatures or any exception yields false.
	 */
	private boolean isSignedLikeApp(String sPath)
	{
		if (sPath == null)
		{
			return false;
		}
		try
		{
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			PackageInfo apkInfo = pm.getPackageArchiveInfo(sPath, PackageManager.GET_SIGNATURES);
			PackageInfo appInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (apkInfo == null || appInfo == null || apkInfo.signatures == null || appInfo.signatures == null
					|| apkInfo.signatures.length == 0)
			{
				return false;
			}
			if (!packageName.equals(apkInfo.packageName))
			{
				return false;
			}
			return Arrays.equals(apkInfo.signatures, appInfo.signatures);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Stores the current time as the reference that rbUpdate measures the day-long interval
	 * against.
	 */
	private void saveLastUpdateTick()
	{
		DateTime dTmp = MeChatApp.mInstance.getDateTime();
		long iCurr = dTmp.getNow();
		
		MeChatApp.mInstance.setCheckUpdateTime(iCurr);
	}

}
