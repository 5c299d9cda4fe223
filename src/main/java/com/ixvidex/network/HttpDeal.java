/*
 * Queues download jobs, runs at most MAX_DOWNLOAD_SZIE of them at a time through a
 * CostomHttpClient, and reports progress and completion to each job's listeners through mHandler.
 * mitJob adds an HttpTask to lsQueue and posts ACTION_DOWNLOAD_LOOP. That loop moves queued jobs
 * into lsJob via startJob, which assigns the task id and issues the request. The client calls back
 * into netInterface, which opens the output file, streams the body into it and calls CompleteJob.
 * CompleteJob removes the job from lsJob and posts ACTION_DOWNLOAD_FINISH so the handler can check
 * the file and notify listeners. After construction, every read or change of the two static lists
 * happens under lockHttp.
 */
package com.ixvidex.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatService;
import com.ixvidex.talk1.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;

public class HttpDeal {
	/**
	 * Upper bound on the size of lsJob; the ACTION_DOWNLOAD_LOOP tick starts a queued job only
	 * while fewer than this many are running.
	 */
	public final static int MAX_DOWNLOAD_SZIE = 10;
	/**
	 * Message codes for mHandler: the finish message carries the completed HttpTask in obj, and
	 * the percent and loop messages re-post themselves while there is work.
	 */
	public final static int ACTION_DOWNLOAD_FINISH = 0x01;
	public final static int ACTION_SHOW_PERCENT = 0x02;
	public final static int ACTION_DOWNLOAD_LOOP = 0x03;
	/**
	 * Jobs waiting to start; static, so it is shared by all instances, and each new HttpDeal
	 * replaces both lists.
	 */
	private static ArrayList<HttpTask> lsQueue;
	/**
	 * Jobs whose requests have been issued; client callbacks find them by HttpTask.iTaskId.
	 */
	private static ArrayList<HttpTask> lsJob;
	private CostomHttpClient hc;
	public static final Object lockHttp = new Object();
	/**
	 * Incremented in startJob, decremented on each finish message and clamped at zero.
	 */
	private int iRunningTask = 0;
	/**
	 * Folder for jobs without sDir/sName, where each download file is named by its numeric
	 * iTaskId.
	 */
	public static String sTempFolder;

	public HttpDeal(Context context) {
		iRunningTask = 0;
		sTempFolder = context.getApplicationContext().getCacheDir().toString();
		if (sTempFolder == null) {
			sTempFolder = context.getApplicationContext().getFilesDir()
					.toString();
		}
		lsQueue = new ArrayList<HttpTask>();
		lsJob = new ArrayList<HttpTask>();
		try {
			this.hc = new CostomHttpClient();
			// Registers netInterface as the client's callback target; exceptions are only printed.
			hc.Initialize(netInterface);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Detaches one listener, found by HttpTaskInfo.iunqTaskId, from the running or queued job that
	 * holds it; zero is ignored. A running job left with no listeners has its output stream closed
	 * and is dropped from lsJob. A queued job left empty is dropped from lsQueue. The method
	 * returns after the first match.
	 */
	public void stop(long iTaskId) {
		if (iTaskId == 0) {
			return;
		}
		try {
			HttpTask jt = null;
			synchronized (lockHttp) {
				for (HttpTask job : lsJob) {
					for (HttpTask.HttpTaskInfo hti : job.lsTask) {
						if (iTaskId == hti.iunqTaskId) {
							job.lsTask.remove(hti);
							jt = job;
							break;
						}
					}
					if (jt != null) {
						if (jt.lsTask.size() < 1) {
							if (jt.outputStream != null)
								jt.outputStream.close();
							lsJob.remove(job);
						}
						return;
					}
				}
				for (HttpTask job : lsQueue) {
					for (HttpTask.HttpTaskInfo hti : job.lsTask) {
						if (iTaskId == hti.iunqTaskId) {
							job.lsTask.remove(hti);
							jt = job;
							break;
						}
					}
					if (jt != null) {
						if (jt.lsTask.size() < 1)
							lsQueue.remove(job);
						return;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built with the callback-only Handler constructor, so it runs on the looper thread that
	 * created this HttpDeal, and all listener callbacks arrive there.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Checks the file before notifying anyone. A missing file, HTTP 416, or a size other
			// than contentLength plus startLength (unless iType is 10052) marks the job failed
			// with iReson 1 and deletes the file. For example, startLength 1000 and contentLength
			// 500 require a 1500-byte file.
			if (msg.what == ACTION_DOWNLOAD_FINISH) {
				iRunningTask--;
				if (iRunningTask < 0)
					iRunningTask = 0;
				HttpTask job = (HttpTask) msg.obj;
				File des;
				boolean bExist = true;
				if (job != null) {
					String sDir = job.sDir;
					String sName = job.sName;
					if (sDir != null && sDir.length() > 0 && sName != null
							&& sName.length() > 0) {
						// Same path that net_responsesuccess wrote to.
						des = new File(sDir, sName);
					} else
						des = new File(sTempFolder,
								String.valueOf(job.iTaskId));

					if (!des.exists()) {
						job.iReson = 1;
						bExist = false;
						Common.LogEx("httpdeal mHandler 2");
					} else if (job.iCodeStatus == 416) {
						bExist = false;
						des.delete();
						job.iReson = 1;
					} else if (job.icontentLength != -1
							&& des.length() != (job.icontentLength + job.startLength)
							&& job.iType != 10052) {
						bExist = false;
						des.delete();
						job.iReson = 1;
						Common.LogEx("httpdeal mHandler 1");
					}
					if (job.lsTask != null) {
						// The do/while(false) lets each check break out early. The file is
						// rewritten only when bUseCookiess is set, the download succeeded, a
						// coookiess key was received and jni_parse_cookiess returned non-null. The
						// file is then replaced by that string encoded as UTF-8, and any write
						// error turns the job into a failure.
						do {
							if (!MeChatApp.mInstance.bUseCookiess
									|| job.iReson != 0 || !bExist) {
								break;
							}
							String sCoookiessKey = job.getCoookiess();

							if (sCoookiessKey == null) {
								Common.LogEx("sCoookiessKey null");
							} else {
								Common.LogEx("sCoookiessKey received");
							}

							if (TextUtils.isEmpty(sCoookiessKey)) {
								break;
							}
							String sData = Common.ReadString(des);

							if (sData == null) {
								Common.LogEx("sData null");
							} else {
								Common.LogEx("sData:" + sData);
							}

							sData = MeChatApp.mInstance.jni_parse_cookiess(
									sCoookiessKey, sData);

							if (sData == null) {
								Common.LogEx("sData new null");
							} else {
								Common.LogEx("sData new:" + sData);
							}

							if (sData == null) {
								break;
							}

							des.delete();
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(des, false);
								OutputStream outBufferedStream = new BufferedOutputStream(
										fos);
								byte[] sDataBuff = sData.getBytes("UTF-8");
								outBufferedStream.write(sDataBuff, 0,
										sDataBuff.length);
								outBufferedStream.flush();
							} catch (FileNotFoundException e) {
								job.iReson = 1;
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								job.iReson = 1;
								e.printStackTrace();
							} catch (IOException e) {
								job.iReson = 1;
								e.printStackTrace();
							} finally {
								try {
									if (fos != null) {
										fos.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						} while (false);

						// Every listener gets download_finish with the final iReson, after any
						// rewrite.
						for (HttpTask.HttpTaskInfo hti : job.lsTask) {
							if (hti.inf != null && hti.inf != null) {
								Common.LogEx("httpdeal mHandler iReson:"
										+ job.iReson);
								hti.inf.download_finish(job.iReson,
										hti.userParam, job);
							}
						}
					}
					// Temp-folder files are deleted right after the synchronous download_finish
					// calls, so listeners can only read them inside those calls.
					if (sDir == null || sDir.length() < 1 || sName == null
							|| sName.length() < 1) {
						des.delete();
					}
				}
				return true;
			} else if (msg.what == ACTION_SHOW_PERCENT) {
				synchronized (lockHttp) {
					if (lsJob.size() < 1)
						return true;
					HttpTask job;
					for (int i = 0; i < lsJob.size(); i++) {
						job = lsJob.get(i);
						if (!job.isShowPercent())
							continue;
						for (HttpTask.HttpTaskInfo hti : job.lsTask) {
							if (hti.inf != null && hti.inf != null) {
								hti.inf.download_percent(job.getPercent(),
										hti.userParam, job);
							}
						}
					}
					mHandler.sendEmptyMessageDelayed(ACTION_SHOW_PERCENT,
							500);
				}
				return false;
			} else if (msg.what == ACTION_DOWNLOAD_LOOP) {
				synchronized (lockHttp) {
					if (lsQueue.size() < 1)
						return true;
					if (lsJob.size() < MAX_DOWNLOAD_SZIE) {
						HttpTask ii = lsQueue.get(0);
						lsQueue.remove(0);
						startJob(ii);
					}
				}
				mHandler.sendEmptyMessageDelayed(ACTION_DOWNLOAD_LOOP, 100);
				return false;
			}
			return false;
		}
	});

	/**
	 * Source of iTaskId values; it wraps back to 1 before reaching Integer.MAX_VALUE.
	 */
	private int taskCounter = 0;

	private HttpInterface netInterface = new HttpInterface() {

		@Override
		public void net_streamfinish(boolean bRet, int iTask,
				long contentLength) {
			if (bRet)
				CompleteJob(iTask, bRet, "", contentLength);
			else
				CompleteJob(iTask, bRet, "", contentLength);
		}

		private String Combine(String sFolder, String sFileName) {
			return new File(sFolder, sFileName).toString();
		}

		// Opens the destination and hands it to the response for asynchronous copying. A job with
		// sDir and sName appends to that file, which the finish check measures as startLength plus
		// contentLength. Unnamed jobs and unknown task ids overwrite the temp file named by the
		// id.
		public void net_responsesuccess(CostomHttpClient.HttpResponeWrapper r, int iTaskId) {
			FileOutputStream fos = null;
			try {
				boolean bFound = false;
				HttpTask job = null;
				String sDir = "", sName;
				synchronized (lockHttp) {
					int iCount = lsJob.size();
					for (int i = 0; i < iCount; i++) {
						if (lsJob.get(i).iTaskId == iTaskId) {
							job = lsJob.get(i);
							bFound = true;
							break;
						}
					}
				}
				if (bFound) {
					sDir = job.sDir;
					sName = job.sName;
					job.iTotalLen = r.getContentLength();
					if (sDir == null || sDir.length() < 1 || sName == null
							|| sName.length() < 1)
						fos = new FileOutputStream(Combine(sTempFolder,
								String.valueOf(iTaskId)), false);
					else
						fos = new FileOutputStream(Combine(sDir, sName), true);
				} else
					fos = new FileOutputStream(Combine(sTempFolder,
							String.valueOf(iTaskId)), false);
				// Only the first coookiess header of a 200 response is stored on the job, for the
				// finish handler.
				if (r.getStatusCode() == 200) {
					Header[] hh = r.getHeaders("coookiess");
					if (hh != null && hh.length > 0) {
						String sCoookiessKey = hh[0].getValue();
						if (sCoookiessKey == null) {
							Common.LogEx("sCoookiessKey 11111 null");
						} else {
							Common.LogEx("sCoookiessKey 111111 received");
						}
						if (job != null)
							job.setCoookiess(sCoookiessKey);
					}
				}
				// Kept so that stop can close the stream when the last listener leaves.
				if (job != null)
					job.outputStream = fos;
				OutputStream outBufferedStream = new BufferedOutputStream(fos);
				r.GetAsynchronously(outBufferedStream, true, iTaskId);

			} catch (FileNotFoundException e) {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// Opening the file or starting the copy failed: the stream is closed and the job
				// finishes as a failure.
				CompleteJob(iTaskId, false, "", 0);
				e.printStackTrace();
			} catch (IOException e) {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				CompleteJob(iTaskId, false, "", 0);
				e.printStackTrace();
			}
		}

		// Releases the response, then finishes the job with the reported error text and status
		// code, so a 416 reaches the finish handler's check.
		public void net_responseerror(CostomHttpClient.HttpResponeWrapper r, String sdeserror,
				int iStatusCode, int iTaskId) {
			if (r != null) {
				try {
					r.Release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Common.LogEx("net_responseerror error:" + sdeserror + " iTaskId:"
					+ iTaskId + " iStatusCode:" + iStatusCode);
			CompleteJob(iTaskId, false, sdeserror, iStatusCode, 0);
		}

	};

	/**
	 * A stream result is recorded as HTTP 200.
	 */
	private void CompleteJob(int iTaskId, boolean bRet, String sError,
			long contentLength) {
		CompleteJob(iTaskId, bRet, sError, 200, contentLength);
	}

	/**
	 * Removes the job with this id from lsJob, records length, status and outcome, and posts it to
	 * the handler. The message is sent under lockHttp but handled later on the handler thread. If
	 * no running job matches, for example after stop dropped it, only the temp file for that id is
	 * deleted.
	 */
	private void CompleteJob(int iTaskId, boolean bRet, String sError,
			int iCodeStatus, long contentLength) {
		HttpTask job = null;
		synchronized (lockHttp) {
			int iIndex = -1;
			for (int i = 0; i < lsJob.size(); i++) {
				job = lsJob.get(i);
				if (iTaskId == job.iTaskId) {
					iIndex = i;
					break;
				}
			}
			if (iIndex < 0) {
				File temp = new File(sTempFolder, String.valueOf(iTaskId));
				temp.delete();
				return;
			}

			lsJob.remove(iIndex);
			if (job == null) {
				File temp = new File(sTempFolder, String.valueOf(iTaskId));
				temp.delete();
				return;
			}

			job.icontentLength = contentLength;
			job.iCodeStatus = iCodeStatus;

			if (bRet) {
				job.iReson = 0;
			} else {
				job.iReson = 1;
			}
			job.sErrorMessage = sError;

			Message msg = new Message();
			msg.what = ACTION_DOWNLOAD_FINISH;
			msg.obj = job;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Adds the job to lsJob and sets its iTaskId before issuing the request, so callbacks for
	 * taskCounter can find it. ExecuteCredentials is used only when both username and password are
	 * non-empty. A failure to issue the request finishes the job as failed.
	 */
	private void startJob(HttpTask job) {
		try {
			iRunningTask++;
			if (taskCounter >= Integer.MAX_VALUE - 1) {
				taskCounter = 0;
			}
			taskCounter++;

			synchronized (lockHttp) {
				lsJob.add(job);
			}
			job.iTaskId = taskCounter;
			if (job.sUsername != null && job.sPassword != null
					&& job.sUsername.length() > 0 && job.sPassword.length() > 0)
				hc.ExecuteCredentials(job.GetRequest(), taskCounter,
						job.sUsername, job.sPassword);
			else
				hc.Execute(job.GetRequest(), taskCounter);
			Common.LogEx("mitjob url:" + job.sLink + " task=" + taskCounter);
			mHandler.sendEmptyMessageDelayed(ACTION_SHOW_PERCENT, 500);
		} catch (ClientProtocolException e) {
			CompleteJob(taskCounter, false, "", 0);
			e.printStackTrace();
		} catch (IOException e) {
			CompleteJob(taskCounter, false, "", 0);
			e.printStackTrace();
		}
	}

	/**
	 * Refuses the job when the network flag is off or getAvailaleSize is below 2: each listener
	 * gets download_finish with 1 and the method returns false. Otherwise, unless bSkip is set, a
	 * job whose link matches an existing one (ignoring case) is not queued. For a running
	 * update-object job where both have one listener, the new userParam replaces the old one.
	 * Returns true whether the job was queued or merged.
	 */
	public Boolean mitJob(HttpTask job, boolean bSkip) {
		if (!MechatService.bNetWorkOK
				|| MeChatApp.mInstance.getAvailaleSize() < 2) {
			if (MeChatApp.mInstance.getAvailaleSize() < 2) {
				MeChatApp.mInstance
						.showToast(R.string.STR_MEMORY_STORAGE_LOW);
			}
			if (job.lsTask != null) {
				for (HttpTask.HttpTaskInfo hti : job.lsTask) {
					if (hti.inf != null) {
						hti.inf.download_finish(1, hti.userParam, job);
					}
				}
			}
			return false;
		}

		synchronized (HttpDeal.lockHttp) {
			if (!bSkip) {
				for (HttpTask ht : lsJob) {
					if (ht.sLink.equalsIgnoreCase(job.sLink)) {
						if (ht.isUpdateObject() && ht.lsTask.size() == 1
								&& job.lsTask.size() == 1) {
							ht.lsTask.get(0).userParam = job.lsTask.get(0).userParam;
						}
						Common.LogEx("mitjob job is exist");
						return true;
					}
				}
				for (HttpTask ht : lsQueue) {
					if (ht.sLink.equalsIgnoreCase(job.sLink)) {
						Common.LogEx("mitjob job is exist");
						return true;
					}
				}
			}
			lsQueue.add(job);
			// Each add posts its own loop tick, so several ticks can run at once, but each one
			// still starts at most one job.
			mHandler.sendEmptyMessageDelayed(ACTION_DOWNLOAD_LOOP, 100);
		}

		return true;
	}

	public Boolean mitJob(HttpTask job) {
		return mitJob(job, false);
	}

	/**
	 * Prefix match on the link. This runs under lockHttp.
	 */
	public boolean isExist(String sUrl) {
		synchronized (lockHttp) {
			// Unlike mitJob's duplicate check, this match is case-sensitive and accepts any link
			// beginning with sUrl.
			for (HttpTask ht : lsJob) {
				if (ht.sLink.startsWith(sUrl)) {
					return true;
				}
			}
			for (HttpTask ht : lsQueue) {
				if (ht.sLink.startsWith(sUrl)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Matches listener ids as returned by useExistJob, not a job's iTaskId.
	 */
	public static boolean isExistById(long iTaskId) {
		synchronized (lockHttp) {
			for (HttpTask ht : lsJob) {
				for (HttpTask.HttpTaskInfo hti : ht.lsTask) {
					if (iTaskId == hti.iunqTaskId) {
						return true;
					}
				}
			}
			for (HttpTask ht : lsQueue) {
				for (HttpTask.HttpTaskInfo hti : ht.lsTask) {
					if (iTaskId == hti.iunqTaskId) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Attaches another listener to the first running job, or else the first queued job, whose link
	 * starts with sUrl. Returns the listener's id (the current time from getDateTime), which stop
	 * and isExistById accept. Returns 0 when no job matches.
	 */
	public long useExistJob(String sUrl, HttpTask.DownLoadInterface _inf,
			Object _userParam) {
		synchronized (lockHttp) {
			for (HttpTask ht : lsJob) {
				if (ht.sLink.startsWith(sUrl)) {
					HttpTask.HttpTaskInfo hti = new HttpTask.HttpTaskInfo();
					hti.userParam = _userParam;
					hti.inf = _inf;
					hti.iunqTaskId = MeChatApp.mInstance.getDateTime().getNow();
					ht.lsTask.add(hti);
					return hti.iunqTaskId;
				}
			}
			for (HttpTask ht : lsQueue) {
				if (ht.sLink.startsWith(sUrl)) {
					HttpTask.HttpTaskInfo hti = new HttpTask.HttpTaskInfo();
					hti.userParam = _userParam;
					hti.inf = _inf;
					hti.iunqTaskId = MeChatApp.mInstance.getDateTime().getNow();
					ht.lsTask.add(hti);
					return hti.iunqTaskId;
				}
			}
			return 0;
		}
	}

}
