package com.ixvidex.mechat;
import android.app.Service;
import android.text.TextUtils;
import com.ixvidex.channel.OnDownloadMyChannel;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpTask;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.RevFileInfo;

import java.io.File;
import java.io.IOException;

public class MechatService extends Service {

	private HttpTask.DownLoadInterface inf;

	private OnDownloadMyChannel onDownloadMyChannel;
	private ChatNotify chatNotify;
	HttpDeal httpDeal;

	/**
	 * Finishes a received file. reason 0 means success and any other value failure. Nothing
	 * happens when path or name is null or empty.
	 */
	private void parseDownloadPic(RevFileInfo revFileInfo, int reason,
								  String path, String name) {
		MeChatApp.OnUiSocketListen uiSocketListen = MeChatApp.mInstance
				.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		if (path != null && name != null && path.length() >= 1
				&& name.length() >= 1) {
			MeChatApp.mInstance.delRevFileRecord(revFileInfo);
			File pic = new File(path, name);
			// Big pictures and type 38 files only update their existing chat row, then return.
			// Their states are 2/3 and 3/4 for success/failure.
			if (revFileInfo.iType == 1) {
				if (revFileInfo.iBig == 1) {
					ChatRecord chatRecord = getChatRecord(revFileInfo.sSend,
							revFileInfo.sRev,
							MeChatApp.mInstance.isEpuNumber(revFileInfo.sSend));
					if (reason == 0) {
						chatRecord.UpdateDownloadState(
								2, pic.toString(),
								revFileInfo.iChatId, revFileInfo.sRev);
					} else {
						chatRecord.UpdateDownloadState(
								3, pic.toString(),
								revFileInfo.iChatId, revFileInfo.sRev);
					}

					// A record that was already open belongs to someone else and stays open; only
					// one opened here is closed.
					if (chatRecord.bHaveOpened) {
						if (uiSocketListen != null
								&& iPage == 3
								&& revFileInfo.sRev.equals(chatRecord.getChatNumber())) {
							uiSocketListen.showPercent(revFileInfo.iChatId, 100);
						}

					} else {
						chatRecord.Close();
					}

					if (uiSocketListen != null
							&& iPage == 94) {
						uiSocketListen.showPercent(revFileInfo.iChatId, 100,
								revFileInfo.sRev);
					}

					// The media scanner is told only about a file that actually exists.
					if (pic.exists()) {
						MediaScanner.scannerFile(MechatService.this, pic.toString());
					}

					return;
				}
			} else if (revFileInfo.iType == 38) {
				ChatRecord chatRecord = getChatRecord(revFileInfo.sSend,
						revFileInfo.sRev,
						MeChatApp.mInstance.isEpuNumber(revFileInfo.sSend));
				if (reason == 0) {
					chatRecord.UpdateDownloadState(3,
							pic.toString(), revFileInfo.iChatId, revFileInfo.sRev);
				} else {
					chatRecord.UpdateDownloadState(4,
							pic.toString(), revFileInfo.iChatId, revFileInfo.sRev);
				}

				if (chatRecord.bHaveOpened) {
					if (uiSocketListen != null
							&& iPage == 3
							&& revFileInfo.sRev.equals(chatRecord.getChatNumber())) {
						uiSocketListen.showPercent(revFileInfo.iChatId, 100);
					}

				} else {
					chatRecord.Close();
				}
				return;

			}

			String firstNumber = revFileInfo.sSend;
			boolean isEupNumber = MeChatApp.mInstance.isEpuNumber(revFileInfo.sRev);

			// Group messages to a non-Epu receiver are filed under the group number rather than
			// the sender.
			if (!isEupNumber) {
				if (revFileInfo.sGroup != null) {
					firstNumber = revFileInfo.sGroup;
				}
			}

			if (reason == 0) {
				MeChatApp.mInstance.delRevFileRecord(revFileInfo);
				ChatInfo chatInfo = new ChatInfo();
				chatInfo.iId = revFileInfo.iChatId;
				chatInfo.sContent = pic.toString();
				chatInfo.iType = revFileInfo.iType;
				chatInfo.iFrom = 0;
				chatInfo.iSendState = 1;

				chatInfo.iDate = revFileInfo.iDate;
				chatInfo.iDownloadState = 3;
				chatInfo.iDownPercent = 0;
				chatInfo.sSocketUrl = revFileInfo.sSocketUrl;
				chatInfo.sHttpUrl = revFileInfo.sHttpUrl;
				chatInfo.sBigPicPath = "";
				chatInfo.sSender = revFileInfo.sSend;
				chatInfo.sSenderName = revFileInfo.sSenderName;
				chatInfo.sId = revFileInfo.sId;
				RecentInfo recentInfo = new RecentInfo();
				switch (chatInfo.iType) {
					case 1:
						recentInfo.sContent = getString(R.string.STR_PIC);
						if (revFileInfo.iType == 1
								&& revFileInfo.iBig != 1) {
							boolean hasBig = Common.HaveLargePic(pic,
									MeChatApp.mInstance.MaxPicWidth,
									MeChatApp.mInstance.MaxPicHeight);
							// Without a separate large version, the downloaded picture is copied
							// to the big-picture path. The path is set even if the copy fails.
							if (!hasBig) {
								String path2 = ChatRecord
										.getBigPicPath();
								File bigPic = new File(path2, name);
								String bigPath = bigPic.toString();

								try {
									Common.copyFile(pic, bigPic);
								} catch (IOException e) {
									e.printStackTrace();
								}

								chatInfo.sBigPicPath = bigPath;
								chatInfo.iDownloadState = 2;
							}
						}
						break;

					case 2:
						recentInfo.sContent = getString(R.string.STR_AUDIO);
						try {
							chatInfo.iAudioDuration = Common.getAudioLength(pic);
						} catch (IOException e) {
							e.printStackTrace();
							chatInfo.iAudioDuration = 0;
						}
						break;

					case 8:
						recentInfo.sContent = getString(R.string.STR_STICKER_MSG);
						// Stickers and locations store sSocketUrl as content. For a location, the
						// downloaded file becomes its picture.
						chatInfo.sContent = revFileInfo.sSocketUrl;
						break;
					case 39:
						recentInfo.sContent = getString(R.string.STR_LOCATION_EX);
						chatInfo.sBigPicPath = pic.toString();
						chatInfo.sContent = revFileInfo.sSocketUrl;
						break;
				}

				ChatRecord chatRecord = getChatRecord(revFileInfo.sRev,
						firstNumber, isEupNumber);
				boolean isChatRecordOpen = chatRecord.bHaveOpened;
				boolean bUnRead = true;
				if (!isChatRecordOpen) {
					chatInfo.iId = chatRecord.insertChatRecord(chatInfo,firstNumber);
				} else {
					// For audio, if the insert returns the id the message already had, only the
					// open chat page is refreshed. No recent entry or notification follows.
					if (chatInfo.iType == 2) {
						long audioId = chatRecord.insertChatRecord(chatInfo,firstNumber);
						if (chatInfo.iId == audioId) {
							if (uiSocketListen != null
									&& iPage == 3) {
								uiSocketListen.receivedCallback(chatInfo);
							}
							return;
						}
					}
					if (chatInfo.iType != 2) {
						chatInfo.iId = chatRecord.insertChatRecord(chatInfo,firstNumber);
					}

					// Counts as unread unless the open chat is being viewed.
					bUnRead = isUnRead();
				}

				recentInfo.iDate = chatInfo.iDate;
				recentInfo.sNumber = firstNumber;

				if (!isEupNumber) {
					recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo,
							bUnRead, true, 1);
				} else {
					recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo,
							chatRecord, bUnRead, onDownloadMyChannel);
				}
				if (!isChatRecordOpen) {
					chatRecord.Close();
				}
				// An update time of 0 means this contact or group was never synced, so it is
				// fetched from the server.
				if (recentInfo.friendInfo != null
						&& recentInfo.friendInfo.getUpdateTime() == 0) {
					if (recentInfo.friendInfo.isFriend()) {
						SynFriendFromServer(recentInfo.friendInfo);
					} else if (recentInfo.friendInfo.isGroup()) {
						SynGroupFromServer(recentInfo.friendInfo);
					}
				}

				if (uiSocketListen != null) {
					if (iPage == 3) {
						if (isChatRecordOpen) {
							uiSocketListen.receivedCallback(chatInfo);
						}
					} else if (iPage == 4) {
						uiSocketListen.receivedCallback(recentInfo);
					}
				}

				chatNotify.show(recentInfo, chatInfo);
			} else {
				MeChatApp.mInstance.showToast(R.string.STR_DOWNLLOAD_FAIL);
				MeChatApp.mInstance.delRevFileRecord(revFileInfo);
				ChatInfo chatInfo = new ChatInfo();
				chatInfo.iId = revFileInfo.iChatId;
				chatInfo.sContent = pic.toString();

				chatInfo.iType = revFileInfo.iType;
				chatInfo.iFrom = 0;
				chatInfo.iSendState = 3;

				chatInfo.iDate = revFileInfo.iDate;
				chatInfo.iDownloadState = 3;
				chatInfo.iDownPercent = 0;
				chatInfo.sSocketUrl = revFileInfo.sSocketUrl;

				chatInfo.sHttpUrl = revFileInfo.sHttpUrl;
				chatInfo.sBigPicPath = "";
				chatInfo.sSender = revFileInfo.sSend;
				chatInfo.sSenderName = revFileInfo.sSenderName;
				chatInfo.sId = revFileInfo.sId;

				RecentInfo recentInfo = new RecentInfo();
				switch (chatInfo.iType) {
					case 1:
						recentInfo.sContent = getString(R.string.STR_PIC);
						if (revFileInfo.iType == 1
								&& revFileInfo.iBig != 1) {
							boolean hasBig = Common.HaveLargePic(pic,
									MeChatApp.mInstance.MaxPicWidth,
									MeChatApp.mInstance.MaxPicHeight);
							if (!hasBig) {
								String path2 = ChatRecord
										.getBigPicPath();
								File bigPic = new File(path2, name);
								String bigPath = bigPic.toString();

								try {
									Common.copyFile(pic, bigPic);

								} catch (IOException e) {
									e.printStackTrace();
								}

								chatInfo.sBigPicPath = bigPath;
								chatInfo.iDownloadState = 0;
							}
						}
						break;

					case 2:
						recentInfo.sContent = getString(R.string.STR_AUDIO);
						try {
							chatInfo.iAudioDuration = Common.getAudioLength(pic);
						} catch (IOException e) {
							e.printStackTrace();
							chatInfo.iAudioDuration = 0;
						}
						break;

					case 8:
						recentInfo.sContent = getString(R.string.STR_STICKER_MSG);
						chatInfo.sContent = revFileInfo.sSocketUrl;
						break;
					case 39:
						recentInfo.sContent = getString(R.string.STR_LOCATION_EX);
						chatInfo.sBigPicPath = pic.toString();
						chatInfo.sContent = revFileInfo.sSocketUrl;
						break;
				}

				ChatRecord chatRecord = getChatRecord(revFileInfo.sRev,
						firstNumber, isEupNumber);
				boolean isChatRecordOpen = chatRecord.bHaveOpened;
				boolean bUnRead = true;
				if (!isChatRecordOpen) {
					chatInfo.iId = chatRecord.insertChatRecord(chatInfo,firstNumber);
				} else {
					if (chatInfo.iType == 2) {
						long audioId = chatRecord.insertChatRecord(chatInfo,firstNumber);
						if (chatInfo.iId == audioId) {
							if (uiSocketListen != null
									&& iPage == 3) {
								uiSocketListen.receivedCallback(chatInfo);
							}
							return;
						}
					}
					if (chatInfo.iType != 2) {
						chatInfo.iId = chatRecord.insertChatRecord(chatInfo,firstNumber);
					}

					bUnRead = isUnRead();
				}

				recentInfo.iDate = chatInfo.iDate;
				recentInfo.sNumber = firstNumber;

				if (!isEupNumber) {
					recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo,
							bUnRead, true, 1);
				} else {
					recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo,
							chatRecord, bUnRead, onDownloadMyChannel);
				}
				if (!isChatRecordOpen) {
					chatRecord.Close();
				}
				if (recentInfo.friendInfo != null
						&& recentInfo.friendInfo.getUpdateTime() == 0) {
					if (recentInfo.friendInfo.isFriend()) {
						SynFriendFromServer(recentInfo.friendInfo);
					} else if (recentInfo.friendInfo.isGroup()) {
						SynGroupFromServer(recentInfo.friendInfo);
					}
				}

				if (uiSocketListen != null) {
					if (iPage == 3) {
						if (isChatRecordOpen) {
							uiSocketListen.receivedCallback(chatInfo);
						}
					} else if (iPage == 4) {
						uiSocketListen.receivedCallback(recentInfo);
					}
				}

				chatNotify.show(recentInfo, chatInfo);
			}
		}

	}

	/**
	 * Every file type goes through downLoadPic.
	 */
	public long downLoadFile(RevFileInfo revFileInfo) {

		return downLoadPic(revFileInfo);
	}

	/**
	 * Returns 0 except for type 38, where it returns the id of an existing job for the same URL or
	 * of the new task. A final file already on disk (with a listener set) is handled at once
	 * without downloading.
	 */
	public long downLoadPic(RevFileInfo revFileInfo) {
		String firstNumber = revFileInfo.sSend;
		String sHttpUrl = revFileInfo.sHttpUrl;
		String sRevNumber = revFileInfo.sRev;
		long posSize = 0;
		long ret = 0;
		boolean isEupNumber = false;
		// isEpuNumber is only asked for a non-empty receiver; otherwise the number counts as
		// non-Epu.
		if (!TextUtils.isEmpty(sRevNumber)) {
			isEupNumber = MeChatApp.mInstance.isEpuNumber(sRevNumber);
		}

		if (!isEupNumber) {
			if (revFileInfo.sGroup != null) {
				firstNumber = revFileInfo.sGroup;
			}
		}

		HttpTask job;
		boolean small = false;

		if (revFileInfo.iType == 8) {
			job = new HttpTask(10000, inf, revFileInfo);
			job.setShowPercent(false);
			String path = StickerTypeInfo.GetBigPicPath(revFileInfo.sSocketUrl,
					null);
			String sPicName = Common.getNameFromeUrl(revFileInfo.sHttpUrl);

			File temp2 = new File(path, sPicName);
			if (temp2.exists() && inf != null) {
				temp2.delete();
			}

			// Builds e.g. "/pack/a.png" from sSocketUrl "pack" and file "a.png" before
			// GetServerLink adds the server part.
			sHttpUrl = "/" + revFileInfo.sSocketUrl + "/" + sPicName;
			sHttpUrl = GetServerLink(102, sHttpUrl);

			sPicName = sPicName + ".tmp";
			job.setDownLoadPath(path, sPicName);

		} else if (revFileInfo.iType == 1) {
			job = new HttpTask(10000, inf, revFileInfo);
			job.setShowPercent(false);
			String path;
			String sPicName;
			if (revFileInfo.iBig == 1) {
				path = ChatRecord.getBigPicPath();
				sPicName = Common.getNameFromeUrl(sHttpUrl);
				job.setShowPercent(true);
			} else {
				path = ChatRecord.getPicPath(firstNumber);
				sPicName = Common.getNameFromeUrl(sHttpUrl);
				small = true;
			}

			File temp2 = new File(path, sPicName);
			if (temp2.exists() && inf != null) {
				parseDownloadPic(revFileInfo, 0, path, sPicName);
				return ret;
			}
			sPicName = sPicName + ".tmp";

			// resume a partial download from the size already on disk
			temp2 = new File(path, sPicName);
			if (temp2.exists()) {
				posSize = temp2.length();
			}

			job.setDownLoadPath(path, sPicName);

		} else if (revFileInfo.iType == 38) {
			// A running job for this URL is reused instead of starting a second download into the
			// same file.
			ret = httpDeal.useExistJob(sHttpUrl, inf, revFileInfo);
			if (ret != 0) {
				return ret;
			}

			job = new HttpTask(10000, inf, revFileInfo);
			String path = ChatRecord.getFilePath(sRevNumber);

			String sPicName;

			sPicName = revFileInfo.sSocketUrl;

			// The sender-supplied file name is used only when it is non-empty and stays inside the
			// file directory; otherwise the name comes from the URL.
			if (TextUtils.isEmpty(sPicName) || !isInsideDir(path, sPicName)) {
				sPicName = Common.getNameFromeUrl(sHttpUrl);
			}

			File temp2 = new File(path, sPicName);
			if (temp2.exists() && inf != null) {
				parseDownloadPic(revFileInfo, 0, path, sPicName);
				return ret;
			}
			sPicName = sPicName + ".tmp";

			temp2 = new File(path, sPicName);
			if (temp2.exists()) {
				posSize = temp2.length();
			}

			job.setDownLoadPath(path, sPicName);
			job.setShowPercent(true);
			ret = job.lsTask.get(0).iunqTaskId;

		} else if (revFileInfo.iType == 39) {
			job = new HttpTask(10000, inf, revFileInfo);
			job.setShowPercent(false);
			String path = ChatRecord
					.getLocationPath(firstNumber);
			String sPicName;

			sPicName = Common.getNameFromeUrl(sHttpUrl);

			File temp2 = new File(path, sPicName);
			if (temp2.exists() && inf != null) {
				parseDownloadPic(revFileInfo, 0, path, sPicName);
				return ret;
			}
			sPicName = sPicName + ".tmp";

			temp2 = new File(path, sPicName);
			if (temp2.exists()) {

				temp2.delete();
			}

			job.setDownLoadPath(path, sPicName);
		} else {
			job = new HttpTask(10000, inf, revFileInfo);
			job.setShowPercent(false);
			String path = ChatRecord
					.getAudioPath(firstNumber);
			String sPicName;

			sPicName = Common.getNameFromeUrl(sHttpUrl);

			File temp2 = new File(path, sPicName);
			if (temp2.exists() && inf != null) {
				parseDownloadPic(revFileInfo, 0, path, sPicName);
				return ret;
			}
			sPicName = sPicName + ".tmp";

			temp2 = new File(path, sPicName);
			if (temp2.exists()) {

				temp2.delete();
			}

			job.setDownLoadPath(path, sPicName);
		}
		// Small pictures ask the server for a bounded size, e.g. "?w/720/h/1280" for 720x1280, and
		// are sent without an offset. Other URLs get only spaces encoded and resume from posSize.
		if (small) {
			job.JobGet(sHttpUrl + "?w/"
					+ String.valueOf(MeChatApp.mInstance.MaxPicWidth) + "/h/"
					+ String.valueOf(MeChatApp.mInstance.MaxPicHeight));
		} else {
			job.JobGet(sHttpUrl.replace(" ", "%20"), posSize);
		}

		httpDeal.mitJob(job);

		return ret;
	}

	/**
	 * Accepts a name only if it resolves strictly below dir after canonicalising. For dir "/a/b",
	 * "../c" becomes "/a/c" and is rejected. The appended separator also rejects the sibling
	 * "/a/bc". Any IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Expects job.sName to end in ".tmp". The suffix is cut by length without checking, so
	 * "x.jpg.tmp" becomes "x.jpg". A len of -1 skips the size check. A shorter file is deleted as
	 * incomplete and false is returned.
	 */
	private boolean renameJob(HttpTask job, int len) {
		boolean bRet = false;

		File temp = new File(job.sDir, job.sName);
		if (temp.exists()) {
			if (len != -1 && temp.length() < len) {
				temp.delete();
			} else {
				File temp2;
				// strip the ".tmp" suffix
				int end = ".tmp".length();
				String sTemp = job.sName.substring(0,
						job.sName.length() - end);
				temp2 = new File(job.sDir, sTemp);

				// Any older copy under the final name is removed first, so the finished download
				// takes its place.
				if (temp2.exists()) {
					temp2.delete();
				}

				temp.renameTo(temp2);
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * Same as the other overload, but the final name is given instead of being derived by
	 * stripping ".tmp".
	 */
	private boolean renameJob(HttpTask job, String sTemp, int len) {
		boolean bRet = false;
		File temp = new File(job.sDir, job.sName);
		if (temp.exists()) {
			if (len != -1 && temp.length() < len) {
				temp.delete();
			} else {
				File temp2;

				temp2 = new File(job.sDir, sTemp);

				if (temp2.exists()) {
					temp2.delete();
				}

				temp.renameTo(temp2);
				bRet = true;
			}
		}

		return bRet;
	}
}
