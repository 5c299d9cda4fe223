package com.ixvidex.ftp;

import android.net.Uri;
import android.os.AsyncTask;

import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatService;
import com.ixvidex.user.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Uploads one file to the FTP server on the host of the file server (ServerConfig.sWebapiServer),
 * port 21, logged in as the user id with the session token as password, into the login
 * directory under the file's own name. The file server then serves it at
 * {@code <webapi>/ftp/<user id>/<name>}.
 *
 * A partial upload left by an earlier try is continued (APPE); a file already there with the full
 * size is not sent again.
 */
public class FtpTask extends AsyncTask<String, Integer, FtpTask.FtpCallBackInfo> {
	private static final int FTP_PORT = 21;
	private static final String FTP_URL_PATH = "/ftp/";
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int DATA_TIMEOUT = 3 * 60 * 1000;
	private static final int FTP_TYPE_UPLOAD = 0;

	private static final int STATE_SUCC = 0;
	private static final int STATE_FAIL = 1;
	private static final int STATE_EXIST = 2;

	/** Id of the task made last; ids are unique across runs of the app (they follow the clock). */
	public static long iFtpTask = 0;
	private static final ArrayList<FtpTask> lsFtpTasks = new ArrayList<FtpTask>();

	private final long iTaskId;
	private final String sLocalPath;
	private final String sUserId;
	private final Object userObj;
	private final CallBackMsg mCallBackMsg;
	private final CallBack mCallBack;

	private FtpTask(long iTaskId, String sLocalPath, String sUserId, Object userObj,
			CallBackMsg callBackMsg, CallBack callBack) {
		this.iTaskId = iTaskId;
		this.sLocalPath = sLocalPath;
		this.sUserId = sUserId;
		this.userObj = userObj;
		this.mCallBackMsg = callBackMsg;
		this.mCallBack = callBack;
	}

	/**
	 * Makes a task for the file and sets iFtpTask to its id; the caller executes it. The task
	 * counts as running (findFtp) until it has reported.
	 */
	public static FtpTask createFtpTask(String sLocalPath, String sUserId, Object userObj,
			CallBackMsg callBackMsg, CallBack callBack) {
		synchronized (lsFtpTasks) {
			iFtpTask = Math.max(iFtpTask + 1, System.currentTimeMillis());
			FtpTask task = new FtpTask(iFtpTask, sLocalPath, sUserId, userObj, callBackMsg, callBack);
			lsFtpTasks.add(task);
			return task;
		}
	}

	public static boolean findFtp(long iTaskId) {
		synchronized (lsFtpTasks) {
			for (FtpTask task : lsFtpTasks) {
				if (task.iTaskId == iTaskId)
					return true;
			}
			return false;
		}
	}

	/**
	 * Null when there is no file or no server to send it to.
	 */
	@Override
	protected FtpCallBackInfo doInBackground(String... params) {
		if (sLocalPath == null)
			return null;
		File file = new File(sLocalPath);
		MechatService.ServerConfig server = MeChatApp.mInstance.getServerInfo();
		if (!file.isFile() || server == null || server.sWebapiServer.length() < 1)
			return null;
		String sHost = Uri.parse(server.sWebapiServer).getHost();
		if (sHost == null)
			return null;

		FtpCallBackInfo info = new FtpCallBackInfo();
		info.iState = STATE_FAIL;
		info.sName = file.getName();
		info.sUrl = server.sWebapiServer + FTP_URL_PATH + Uri.encode(sUserId) + "/"
				+ Uri.encode(info.sName);

		FTPClient ftp = new FTPClient();
		InputStream in = null;
		try {
			ftp.setControlEncoding("UTF-8");
			ftp.setConnectTimeout(CONNECT_TIMEOUT);
			ftp.setDataTimeout(DATA_TIMEOUT);
			ftp.connect(sHost, FTP_PORT);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())
					|| !ftp.login(sUserId, User.getToken())) {
				Common.LogEx("ftp refused:" + ftp.getReplyString());
				return info;
			}
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);

			long iTotal = file.length();
			long iSent = 0;
			String sSize = ftp.getSize(info.sName);
			if (sSize != null) {
				try {
					iSent = Long.parseLong(sSize.trim());
				} catch (NumberFormatException e) {
					iSent = 0;
				}
				if (iSent == iTotal) {
					info.iState = STATE_EXIST;
					ftp.logout();
					return info;
				}
				if (iSent > iTotal)
					iSent = 0;
			}

			in = new FileInputStream(file);
			OutputStream out;
			if (iSent > 0) {
				long iSkip = iSent;
				while (iSkip > 0) {
					long n = in.skip(iSkip);
					if (n <= 0)
						throw new IOException("skip failed");
					iSkip -= n;
				}
				out = ftp.appendFileStream(info.sName);
			} else {
				out = ftp.storeFileStream(info.sName);
			}
			if (out == null) {
				Common.LogEx("ftp store refused:" + ftp.getReplyString());
				return info;
			}
			byte[] buffer = new byte[8192];
			int iRead;
			int iPercent = -1;
			try {
				while ((iRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, iRead);
					iSent += iRead;
					int iNow = iTotal > 0 ? (int) (100 * iSent / iTotal) : 100;
					if (iNow != iPercent) {
						iPercent = iNow;
						publishProgress(iPercent);
					}
				}
			} finally {
				out.close();
			}
			if (ftp.completePendingCommand())
				info.iState = STATE_SUCC;
			ftp.logout();
		} catch (IOException e) {
			Common.LogEx("ftp upload:" + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return info;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (mCallBack != null)
			mCallBack.update(FTP_TYPE_UPLOAD, progress[0], userObj);
	}

	@Override
	protected void onPostExecute(FtpCallBackInfo info) {
		synchronized (lsFtpTasks) {
			lsFtpTasks.remove(this);
		}
		if (mCallBackMsg != null)
			mCallBackMsg.msg(FTP_TYPE_UPLOAD, info, userObj);
	}

	@Override
	protected void onCancelled() {
		synchronized (lsFtpTasks) {
			lsFtpTasks.remove(this);
		}
	}

	/**
	 * iState: STATE_SUCC sent now, STATE_EXIST already complete on the server, STATE_FAIL not
	 * sent. sName is the name on the server and sUrl where the file server serves it.
	 */
	public static class FtpCallBackInfo {
		public int iState;
		public String sName;
		public String sUrl;
	}

	public static interface CallBack {
		void update(int iType, Integer percent, Object userObj);
	}

	public static interface CallBackMsg {
		void msg(int iType, FtpCallBackInfo info, Object userObj);
	}
}
