/*
 * Backs a chat message list. For each ChatInfo in list it picks one of seventeen row layouts from
 * the message type code (iType) and the direction (iFrom 0 versus any other value). On first use
 * it inflates that layout and caches its child views in a Holder stored as the row's tag. Each
 * getView call then rebinds the row's visible state, because rows are recycled. Taps and long
 * presses on row widgets come back through this adapter's onClick and onLongClick, which read the
 * ChatInfo stored in the view's tag and either forward to the OnPlayClickListen given at
 * construction or start an activity themselves. Bitmaps for pictures, stickers, locations and
 * emoji go through the cache held by MeChatApp.mInstance, and a non-null interfaceGroupChat turns
 * on group naming and system-message text.
 */
package com.ixvidex.user;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvidex.costom.LongClickSeekBar;
import com.ixvidex.costom.RoundProgressBar;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.ftp.FtpTask;
import com.ixvidex.location.LocationActivity;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.DateTime;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.PreviewActivity;
import com.ixvidex.more.interfaceGroupChat;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRecordAdpter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener{
	
	/**
	 * View type ids returned by getItemViewType. ListView uses them to index its recycle pools, so
	 * they must stay distinct and lie between 0 and MAX_LAYOUT_COUNT - 1.
	 */
	private final int LAYOUT_LEFT_TEXT = 0;
	private final int LAYOUT_RIGHT_TEXT = 1;

	private final int LAYOUT_LEFT_AUDIO = 2;
	private final int LAYOUT_RIGHT_AUDIO = 3;

	private final int LAYOUT_LEFT_PIC = 4;
	private final int LAYOUT_RIGHT_PIC = 5;
	
	private final int LAYOUT_LEFT_CONTACT = 6;
	private final int LAYOUT_RIGHT_CONTACT = 7;
	
	/**
	 * System text has one layout only, with no right-hand counterpart, so the numbering continues
	 * at 9 for stickers.
	 */
	private final int LAYOUT_LEFT_SYSTEM_TEXT = 8;
	
	private final int LAYOUT_LEFT_STICKER = 9;
	private final int LAYOUT_RIGHT_STICKER = 10;
	
	private final int LAYOUT_LEFT_FILE = 11;
	private final int LAYOUT_RIGHT_FILE = 12;

	private final int LAYOUT_LEFT_VOICECALL = 13;
	private final int LAYOUT_RIGHT_VOICECALL = 14;
	
	private final int LAYOUT_LEFT_LOCATION = 15;
	private final int LAYOUT_RIGHT_LOCATION = 16;
    
	/**
	 * Must equal the number of distinct ids above: 0 through 16 gives 17. A smaller value would
	 * let getItemViewType return a type the ListView has no pool for.
	 */
	private final int MAX_LAYOUT_COUNT = 17;
	
	/**
	 * Held by reference and replaced wholesale by updateListView. getCount, getItemViewType and
	 * getView all index into it, so it must be non-null while the adapter is attached.
	 */
	public ArrayList<ChatInfo> list = null;

	private LayoutInflater la;
	private Context context;

	/**
	 * Size bounds passed to Common.LoadBitmapSampleEx when decoding picture and location images.
	 * They are read once from MeChatApp in the constructor, so later changes to the application
	 * values are not picked up.
	 */
	private int iPicMaxHeight = 0;
	private int iPicMaxWidth = 0;

	/**
	 * Prefixed to the message id for the picture cache lookup, and passed as the "rev" extra when
	 * PreviewActivity is started.
	 */
	private String sNumber;
	/**
	 * When non-null, type 100 rows are passed through getSystemMsg, and every other row shows a
	 * sender name resolved through this callback.
	 */
	private interfaceGroupChat interfaceGroupChat = null;
	
	/**
	 * Takes effect only on later getView calls. Rows already on screen keep their old sender text
	 * until they are rebound.
	 */
	public void SetInterfaceGroupChat(com.ixvidex.more.interfaceGroupChat groupChat) {
		interfaceGroupChat = groupChat;
	}

	/**
	 * The list is stored by reference, not copied, so the caller's later edits show after
	 * notifyDataSetChanged. playClickListen may be null, and each use of onPlayClickListen in this
	 * class checks for null first.
	 */
	public ChatRecordAdpter(Context context, com.ixvidex.more.interfaceGroupChat groupChat,
			ArrayList<ChatInfo> objects, OnPlayClickListen 
			playClickListen, String sNumber) {
		interfaceGroupChat = groupChat;
		onPlayClickListen = playClickListen;
		this.context = context;
		this.list = objects;
		this.sNumber = sNumber;
		la = LayoutInflater.from(context);

		// Dereferences MeChatApp.mInstance, so the application singleton must already exist when
		// an adapter is built.
		this.iPicMaxHeight = MeChatApp.mInstance.MaxPicHeight;
		this.iPicMaxWidth = MeChatApp.mInstance.MaxPicWidth;
	}

	/**
	 * Non-group variant: delegates with a null interfaceGroupChat, so system messages show raw
	 * sContent and no group sender names are set.
	 */
	public ChatRecordAdpter(Context context, ArrayList<ChatInfo> objects, OnPlayClickListen playClickListen, 
			String sNumber) {
		this(context, null, objects, playClickListen, sNumber);
	}
	
	/**
	 * Swaps the backing list and asks the attached ListView to re-query the count and rebind the
	 * visible rows.
	 */
	public void updateListView(ArrayList<ChatInfo> objects) {
		list = objects;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Requires list to be non-null; a null list throws here as soon as the ListView asks for
		// the count.
		return list.size();
	}

	@Override
	public ChatInfo getItem(int position) {
		return list.get(position);
	}

	/**
	 * The position doubles as the id, so an id follows the row slot, not the message, when items
	 * are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Entries live in the MeChatApp.mInstance cache rather than in the adapter, so they outlive
	 * this adapter instance.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return MeChatApp.mInstance.getBitmapFromMemCache(key);
	}

	@Override
	public int getViewTypeCount() {
		// Tells ListView to keep a separate recycle pool for each of the 17 layouts, so getView
		// only receives a convertView of the same type it last inflated for that pool.
		return MAX_LAYOUT_COUNT ;
	}

	@Override
	public int getItemViewType(int position) {
		ChatInfo stChatInfo = list.get(position);
		int iResult = 0;
		switch (stChatInfo.iType) {
		default:
		{
			iResult = stChatInfo.iFrom == 0 ? LAYOUT_LEFT_TEXT
					: LAYOUT_RIGHT_TEXT;
		}
			break;
		// picture
		case 1: {
			iResult = stChatInfo.iFrom == 0 ? LAYOUT_LEFT_PIC
					: LAYOUT_RIGHT_PIC;
		}
			break;
		// audio
		case 2:
		{
			iResult = stChatInfo.iFrom == 0 ? LAYOUT_LEFT_AUDIO
					: LAYOUT_RIGHT_AUDIO;
		}
			break;
		// file
		case 38:
		{
			iResult = stChatInfo.iFrom == 0 ? LAYOUT_LEFT_FILE
					: LAYOUT_RIGHT_FILE;
		}
			break;
		// contact
		case 4:
		{
			iResult = stChatInfo.iFrom == 0 ? LAYOUT_LEFT_CONTACT
					: LAYOUT_RIGHT_CONTACT;
		}
			break;
		// sticker
		case 8:
		{
			iResult = stChatInfo.iFrom == 0 ? LAYOUT_LEFT_STICKER
					: LAYOUT_RIGHT_STICKER;
		}
			break;
		// system text
		case 100:
		{
			// System messages ignore iFrom and always use the single left-side system layout.
			iResult = LAYOUT_LEFT_SYSTEM_TEXT;
		}
			break;
		// voice call
		case 9999:
		{
			iResult = stChatInfo.iFrom == 0 ? LAYOUT_LEFT_VOICECALL
					: LAYOUT_RIGHT_VOICECALL;
		}
			break;
		// location
		case 39:
		{
			iResult = stChatInfo.iFrom == 0 ? LAYOUT_LEFT_LOCATION
					: LAYOUT_RIGHT_LOCATION;
		}
		}
		return iResult;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ChatInfo stChatInfo = list.get(position);
		if(null != onPlayClickListen){
			// The listener is told about each message as it is bound, before any view is touched.
			onPlayClickListen.onUpdate(stChatInfo);
		}
		Holder holder = null;
		if (convertView == null) {
			// Runs only when there is no recycled view. It inflates the layout that matches
			// getItemViewType for this type and side.
			switch (stChatInfo.iType) {
			case 1: {
				if (stChatInfo.iFrom == 0) {
					// Inflating against the parent without attaching gives the row the parent's
					// layout params; the ListView attaches it itself.
					convertView = la.inflate(R.layout.mechat_chat_pic_item_left_new, arg2, false);
				} else {
					convertView = la.inflate(R.layout.mechat_chat_pic_item_right_new, arg2, false);
				}
			}
				break;
			case 2: {
				if (stChatInfo.iFrom == 0) {
					convertView = la.inflate(R.layout.mechat_char_record_item_left_new, arg2, false);
				} else {
					convertView = la.inflate(R.layout.mechat_char_record_item_right_new, arg2, false);
				}
			}
				break;
			case 38: {
				if (stChatInfo.iFrom == 0) {
					convertView = la.inflate(R.layout.mechat_char_file_item_left_new, arg2, false);
				} else {
					convertView = la.inflate(R.layout.mechat_char_file_item_right_new, arg2, false);
				}
			}
				break;
			case 100: {
				convertView = la.inflate(R.layout.mechat_chat_system_text_item, arg2, false);
			}
				break;
			case 4: {
				if (stChatInfo.iFrom == 0) {
					convertView = la.inflate(R.layout.mechat_chat_contact_item_left_new, arg2, false);
				} else {
					convertView = la.inflate(R.layout.mechat_chat_contact_item_right_new, arg2, false);
				}
			}
				break;
			case 8: {
				if (stChatInfo.iFrom == 0) {
					convertView = la.inflate(R.layout.mechat_chat_sticker_item_left_new, arg2, false);
				} else {
					convertView = la.inflate(R.layout.mechat_chat_sticker_item_right_new, arg2, false);
				}
			}
				break;
			case 9999: {
				if (stChatInfo.iFrom == 0) {
					convertView = la.inflate(R.layout.mechat_chat_voicecall_item_left_new, arg2, false);
				} else {
					convertView = la.inflate(R.layout.mechat_chat_voicecall_item_right_new, arg2, false);
				}
			}
			break;
			case 39:
			 if (stChatInfo.iFrom == 0) {
					convertView = la.inflate(R.layout.mechat_chat_location_item_left_new, arg2, false);
                } else {
					convertView = la.inflate(R.layout.mechat_chat_location_item_right_new, arg2, false);
                }
             break;
			default: {
				if (stChatInfo.iFrom == 0) {
					convertView = la.inflate(R.layout.mechat_chat_text_item_left_new, arg2, false);
				} else {
					convertView = la.inflate(R.layout.mechat_chat_text_item_right_new, arg2, false);
				}
			}
			}
			// Fields a layout does not provide stay null. The per-type binding further down relies
			// on this switch having filled every field it uses for that type and side.
			holder = new Holder();
			switch (stChatInfo.iType) {
			default: {
				if (stChatInfo.iFrom == 0) {
					holder.tvDate = (TextView) convertView .findViewById(R.id.tvTextDateLeft);
					holder.tvContent = (TextView) convertView.findViewById(R.id.tvContentLeft);
					holder.tvTrans = (TextView) convertView.findViewById(R.id.tvTransLeft);
					holder.viewMenu = convertView.findViewById(R.id.lyLeftTextContent);
				} else {
					holder.tvDate = (TextView) convertView .findViewById(R.id.tvTextDateRight);
					holder.tvContent = (TextView) convertView.findViewById(R.id.tvContentRight);
					holder.imgvRightFail = (ImageView) convertView.findViewById(R.id.imgvTextRightFail);
					// This tag is overwritten again at each bind in the shared step below, so a
					// reused fail icon points at the current message.
					holder.imgvRightFail.setTag(stChatInfo);
					// A tap on the fail icon reaches onClick, which forwards it as a long press.
					holder.imgvRightFail.setOnClickListener(this);
					holder.imgvState = (ImageView) convertView.findViewById(R.id.imgvTextState);
					holder.viewMenu = convertView.findViewById(R.id.lyRightTextContent);
					holder.tvSmsTips = (TextView) convertView.findViewById(R.id.tvTextSmsTips);
				}
			}
				break;
			case 1: {
				if (stChatInfo.iFrom == 0) {
					holder.tvDate = (TextView) convertView.findViewById(R.id.tvPicDateLeft);
					holder.imgvPic = (ImageView) convertView.findViewById(R.id.imgvPicLeft);
					// The download button exists only in the left picture layout. The right branch
					// leaves btnPicDownload null, and the binding touches it only when iFrom is 0.
					holder.btnPicDownload = (Button) convertView.findViewById(R.id.btnPicDownload);
					holder.rpbPic = (RoundProgressBar) convertView.findViewById(R.id.rpbPicLeft);
					// Picture rows use the sticker container ids as their long-press target.
					holder.viewMenu = convertView.findViewById(R.id.lyStickerLeft);
				} else {
					holder.tvDate = (TextView) convertView.findViewById(R.id.tvPicDateRight);
					holder.imgvPic = (ImageView) convertView .findViewById(R.id.imgvPicRight);
					holder.rpbPic = (RoundProgressBar) convertView.findViewById(R.id.pbPicRight);
					holder.imgvState = (ImageView) convertView .findViewById(R.id.imgvPicState);
					holder.imgvRightFail = (ImageView) convertView.findViewById(R.id.imgvPicRightFail);
					holder.imgvRightFail.setTag(stChatInfo);
					holder.imgvRightFail.setOnClickListener(this);
					holder.viewMenu = convertView.findViewById(R.id.lyStickerRight);
					holder.tvSmsTips = (TextView) convertView.findViewById(R.id.tvPicSmsTips);
				}
			}
				break;
			case 2: {
				if (stChatInfo.iFrom == 0) {
					holder.tvDate = (TextView) convertView.findViewById(R.id.tvRecordDateLeft);
					holder.imgRecord = (ImageView) convertView.findViewById(R.id.imgvRecordPlayLeft);
					holder.sbRecord = (LongClickSeekBar) convertView.findViewById(R.id.sbRecordLeft);
					holder.tvDuration = (TextView) convertView.findViewById(R.id.tvRecordTimeLeft);
					holder.viewMenu = convertView.findViewById(R.id.lyRecordLeft);
				} else {
					holder.tvDate = (TextView) convertView.findViewById(R.id.tvRecordDateRight);
					holder.imgRecord = (ImageView) convertView .findViewById(R.id.imgvRecordPlayRight);
					holder.sbRecord = (LongClickSeekBar) convertView.findViewById(R.id.sbRecordRight);
					holder.tvDuration = (TextView) convertView.findViewById(R.id.tvRecordTimeRight);
					holder.imgvRightFail = (ImageView) convertView.findViewById(R.id.imgvRecordRightFail);
					holder.imgvRightFail.setTag(stChatInfo);
					holder.imgvRightFail.setOnClickListener(this);
					holder.viewMenu = convertView.findViewById(R.id.lyRecordRight);
					holder.pbRecordLoading = (ProgressBar) convertView .findViewById(R.id.pbRecordLoading);
					holder.imgvState = (ImageView) convertView .findViewById(R.id.imgvRecordState);
					holder.tvSmsTips = (TextView) convertView.findViewById(R.id.tvRecordSmsTips);
				}
			}
				break;
			case 38: {
				if (stChatInfo.iFrom == 0) {
					holder.tvDate = (TextView) convertView.findViewById(R.id.tvFileDateLeft);
					holder.imgRecord = (ImageView) convertView.findViewById(R.id.imgvFilePlayLeft);
					holder.pbRecordLoading = (ProgressBar) convertView .findViewById(R.id.pbFileLeft);
					holder.tvContent = (TextView) convertView.findViewById(R.id.tvFileName);
					holder.viewMenu = convertView.findViewById(R.id.lyFileLeft);
				} else {
					holder.tvDate = (TextView) convertView.findViewById(R.id.tvFileDateRight);
					holder.imgRecord = (ImageView) convertView .findViewById(R.id.imgvFilePlayRight);
					holder.pbRecordLoading = (ProgressBar) convertView .findViewById(R.id.pbFileRight);
					holder.imgvRightFail = (ImageView) convertView.findViewById(R.id.imgvFileRightFail);
					holder.imgvRightFail.setTag(stChatInfo);
					holder.imgvRightFail.setOnClickListener(this);
					holder.viewMenu = convertView.findViewById(R.id.lyFileRight);
					holder.imgvState = (ImageView) convertView
							.findViewById(R.id.imgvFileState);
					holder.tvSmsTips = (TextView) convertView.findViewById(R.id.tvFileSmsTips);
					holder.tvContent = (TextView) convertView.findViewById(R.id.tvFileName);
				}
				// For files the container itself is tappable; onClick opens the file at
				// sBigPicPath when the container is lyFileLeft or lyFileRight.
				holder.viewMenu.setOnClickListener(this);
			}
				break;
			case 4: {
				// Contact rows reuse the text-message view ids and add no views of their own.
				if (stChatInfo.iFrom == 0) {
					holder.tvDate = (TextView) convertView .findViewById(R.id.tvTextDateLeft);
					holder.tvContent = (TextView) convertView .findViewById(R.id.tvContentLeft);
					holder.viewMenu = convertView.findViewById(R.id.lyLeftTextContent);
				} else {
					holder.tvDate = (TextView) convertView .findViewById(R.id.tvTextDateRight);
					holder.tvContent = (TextView) convertView .findViewById(R.id.tvContentRight);
					holder.imgvRightFail = (ImageView) convertView.findViewById(R.id.imgvTextRightFail);
					holder.imgvRightFail.setTag(stChatInfo);
					holder.imgvRightFail.setOnClickListener(this);
					holder.imgvState = (ImageView) convertView.findViewById(R.id.imgvTextState);
					holder.viewMenu = convertView.findViewById(R.id.lyRightTextContent);
					holder.tvSmsTips = (TextView) convertView.findViewById(R.id.tvTextSmsTips);
				}
			}
				break;
			case 8: {
				if (stChatInfo.iFrom == 0) {
					holder.tvDate = (TextView) convertView.findViewById(R.id.tvPicDateLeft);
					holder.imgvPic = (ImageView) convertView.findViewById(R.id.imgvPicLeft);
					holder.viewMenu = convertView.findViewById(R.id.lyStickerLeft);
				} else {
					holder.tvDate = (TextView) convertView.findViewById(R.id.tvPicDateRight);
					holder.imgvPic = (ImageView) convertView .findViewById(R.id.imgvPicRight);
					holder.imgvState = (ImageView) convertView .findViewById(R.id.imgvPicState);
					holder.imgvRightFail = (ImageView) convertView.findViewById(R.id.imgvPicRightFail);
					holder.imgvRightFail.setTag(stChatInfo);
					holder.imgvRightFail.setOnClickListener(this);
					holder.viewMenu = convertView.findViewById(R.id.lyStickerRight);
					holder.tvSmsTips = (TextView) convertView.findViewById(R.id.tvPicSmsTips);
				}
			}
				break;
			case 100: {
				// System rows cache no viewMenu, so the shared step attaches no long-press handler
				// to them.
				holder.tvDate = (TextView) convertView.findViewById(R.id.tvTextDateLeft);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvTextContent);
			} 
			    break;
			case 9999: {                                          
				if (stChatInfo.iFrom == 0) {
					holder.tvDate = (TextView) convertView .findViewById(R.id.tvTextDateLeft);
					holder.tvContent = (TextView) convertView .findViewById(R.id.tvContentLeft);
					holder.viewMenu = convertView.findViewById(R.id.lyLeftTextContent);
				} else {
					holder.tvDate = (TextView) convertView .findViewById(R.id.tvTextDateRight);
					holder.tvContent = (TextView) convertView .findViewById(R.id.tvContentRight);
					holder.imgvRightFail = (ImageView) convertView.findViewById(R.id.imgvTextRightFail);
					holder.imgvRightFail.setTag(stChatInfo);
					holder.imgvRightFail.setOnClickListener(this);
					holder.imgvState = (ImageView) convertView.findViewById(R.id.imgvTextState);
					holder.viewMenu = convertView.findViewById(R.id.lyRightTextContent);
					holder.tvSmsTips = (TextView) convertView.findViewById(R.id.tvTextSmsTips);
				}
			}
				break;
			case 39:
            {
				// Location rows reuse the picture date and image ids but have their own container
				// and an address text view.
				if (stChatInfo.iFrom == 0) {
					holder.tvDate = (TextView) convertView.findViewById(R.id.tvPicDateLeft);
					holder.imgvPic = (ImageView) convertView.findViewById(R.id.imgvPicLeft);
					holder.viewMenu = convertView.findViewById(R.id.lyLocationLeft);
					holder.tvContent = (TextView) convertView.findViewById(R.id.tvAddressName);
				} else {
					holder.tvDate = (TextView) convertView.findViewById(R.id.tvPicDateRight);
					holder.imgvPic = (ImageView) convertView .findViewById(R.id.imgvPicRight);
					holder.imgvState = (ImageView) convertView .findViewById(R.id.imgvPicState);
					holder.imgvRightFail = (ImageView) convertView.findViewById(R.id.imgvPicRightFail);
					holder.imgvRightFail.setTag(stChatInfo);
					holder.imgvRightFail.setOnClickListener(this);
					holder.viewMenu = convertView.findViewById(R.id.lyLocationRight);
					holder.tvSmsTips = (TextView) convertView.findViewById(R.id.tvPicSmsTips);
					holder.tvContent = (TextView) convertView.findViewById(R.id.tvAddressName);
				}
             }
             break;
			}
			// The Holder rides on the row view, so a recycled convertView gives back its cached
			// lookups through getTag.
			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();
		// Shared rebinding for new and recycled rows alike. It points the long-press container and
		// the fail icon at this row's ChatInfo, because onClick and onLongClick read the message
		// from the tag.
		if(null != holder.viewMenu) {
			holder.viewMenu.setTag(stChatInfo);
			holder.viewMenu.setOnLongClickListener(this);
		}
		if(null != holder.imgvRightFail) {
			holder.imgvRightFail.setTag(stChatInfo);
		}
		if(null != holder.tvSmsTips) {
			// The first time a tip view is seen, its original text colours are kept in its tag.
			// Each bind restores them and hides the tip, which undoes the dark gray colour and the
			// visible tip that iSendState 5 leaves on a recycled row.
			if(!(holder.tvSmsTips.getTag() instanceof ColorStateList)) {
				holder.tvSmsTips.setTag(holder.tvSmsTips.getTextColors());
			}
			holder.tvSmsTips.setTextColor((ColorStateList) holder.tvSmsTips.getTag());
			holder.tvSmsTips.setVisibility(View.GONE);
		}
		
		// Filled only in the sticker branch, to choose the language-specific failure image.
		String sLan = "";
		switch (stChatInfo.iType) {
		// Picture rows. For incoming pictures, iDownloadState picks the overlays: 1 shows the
		// round progress bar, 2 hides both the bar and the button, and any other value shows the
		// download button. Every state except 2 dims the image to alpha 76 of 255, about 30
		// percent.
		case 1: {
			int iAlph = 255;
			boolean bLeft = false;
			if (stChatInfo.iFrom == 0) {
				bLeft = true;
				holder.btnPicDownload.setOnClickListener(this);
				holder.btnPicDownload.setOnLongClickListener(this);
				holder.btnPicDownload.setTag(stChatInfo);
				holder.rpbPic.setProgress(stChatInfo.iDownPercent);
				if(stChatInfo.iDownloadState == 1){
					holder.btnPicDownload.setVisibility(View.GONE);
					holder.rpbPic.setVisibility(View.VISIBLE);
					iAlph = 76;
				}else if(stChatInfo.iDownloadState == 2){
					holder.btnPicDownload.setVisibility(View.GONE);
					holder.rpbPic.setVisibility(View.GONE);
				}else{
					holder.btnPicDownload.setVisibility(View.VISIBLE);
					holder.rpbPic.setVisibility(View.GONE);
					iAlph = 76;
				}
			} else {
				holder.rpbPic.setProgress(stChatInfo.iDownPercent);
				if(stChatInfo.iSendState == 0){
					holder.rpbPic.setVisibility(View.VISIBLE);
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.GONE);
				}else{
					if(stChatInfo.iSendState == 3){
						holder.rpbPic.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
					}else if(stChatInfo.iSendState == 2){
						holder.rpbPic.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setImageResource(R.drawable.icon_tick2);
					} else if(stChatInfo.iSendState == 4){
						holder.rpbPic.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setImageResource(R.drawable.icon_tick2);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
					}else if (stChatInfo.iSendState == 6) {
						holder.rpbPic.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
					} else if (stChatInfo.iSendState == 5) {
						holder.rpbPic.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
						// Only state 5 recolours the tip; the shared step restores the saved
						// colours on the next bind.
						holder.tvSmsTips.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
					}else{
						holder.rpbPic.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setImageResource(R.drawable.icon_tick);
					}
				}

			}
			// Lookup order is the memory cache, then the file at sContent, then the file at
			// sBigPicPath, then the default drawable. A decoded bitmap gets rounded corners before
			// it is shown and added to the cache.
			try {
				Bitmap bmp = getBitmapFromMemCache(sNumber
						+ String.valueOf(stChatInfo.iId));
				if (bmp == null) {
					// For picture messages sContent is used as a local file path.
					File file = new File(stChatInfo.sContent);
					if (file.exists()) {
						if (stChatInfo.iFrom == 0) {
							bmp = Common.LoadBitmapSampleEx(file,
									iPicMaxWidth, iPicMaxHeight, true);
						} else {
							bmp = Common.LoadBitmapSampleEx(file,
									iPicMaxWidth, iPicMaxHeight, true);
						}
						if (bmp == null) {
							holder.imgvPic
									.setImageResource(R.drawable.mechat_chat_pic_defalut);
						} else {
							bmp = Common.GetRoundedCornerBitmap(bmp);
							holder.imgvPic.setImageBitmap(bmp);
							addBitmapToMemoryCache(
									String.valueOf(stChatInfo.iId), bmp);
						}
					} else {
						file = new File(stChatInfo.sBigPicPath);
						if (file.exists()) {
							if (stChatInfo.iFrom == 0) {
								bmp = Common.LoadBitmapSampleEx(file,  iPicMaxWidth, iPicMaxHeight, true);
							}else {
								bmp = Common.LoadBitmapSampleEx(file, iPicMaxWidth,  iPicMaxHeight, true);
							}
							if (bmp == null) {
								holder.imgvPic.setImageResource(R.drawable.mechat_chat_pic_defalut);
							} else {
								bmp = Common.GetRoundedCornerBitmap(bmp);
								holder.imgvPic.setImageBitmap(bmp);
								addBitmapToMemoryCache(String.valueOf(stChatInfo.iId), bmp);
							}
						} else {
							holder.imgvPic .setImageResource(R.drawable.mechat_chat_pic_defalut);
						}
					}
				} else {
					holder.imgvPic.setImageBitmap(bmp);
				}
			} catch (Exception e) {
				// Any decode or file error shows the default picture, so the row still renders.
				holder.imgvPic.setImageResource(R.drawable.mechat_chat_pic_defalut);
			}
            // The alpha is applied to whatever drawable the branches above left on the view.
            // Setting 255 for iDownloadState 2 is what clears dimming left on a recycled row, and
            // outgoing pictures never change alpha.
            if(bLeft){
               Drawable drawable = holder.imgvPic.getDrawable();
	           if(drawable != null){
	        	  drawable.setAlpha(iAlph);
                }
            }
			// onClick reads this tag to choose between a download, the preview screen and the
			// location screen.
			holder.imgvPic.setTag(stChatInfo);
			holder.imgvPic.setOnClickListener(this);
			holder.imgvPic.setOnLongClickListener(this);
		}
			break;
		case 2: {
			// Audio rows. An incoming clip whose iAudioDuration is -1 gets the failure icon; a tap
			// on it then deletes the local file and asks the listener to download it again.
			// iPlayState 1 shows the stop icon and any other value the play icon.
			if (stChatInfo.iFrom == 0) {
				if(stChatInfo.iAudioDuration == -1){
					holder.imgRecord.setImageResource(R.drawable.btn_voice_failed);
				}else{
					if (stChatInfo.iPlayState == 1) {
						holder.imgRecord .setImageResource(R.drawable.btn_voicestop_friend);
					} else {
						holder.imgRecord .setImageResource(R.drawable.btn_voiceplay_friend);
					}
				}
			} else {
				if (stChatInfo.iPlayState == 1) {
					holder.imgRecord.setImageResource(R.drawable.btn_voicestop);
				} else {
					holder.imgRecord.setImageResource(R.drawable.btn_voiceplay);
				}
				if (stChatInfo.iSendState == 0) {
					holder.pbRecordLoading.setVisibility(View.VISIBLE);
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.GONE);
				} else {
					if (stChatInfo.iSendState == 3) {
						holder.pbRecordLoading.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
					} else if (stChatInfo.iSendState == 2) {
						holder.pbRecordLoading.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState
									.setImageResource(R.drawable.icon_tick2);
					 } else if (stChatInfo.iSendState == 6) {
						holder.pbRecordLoading.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
					 } else if (stChatInfo.iSendState == 4) {
						holder.pbRecordLoading.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setImageResource(R.drawable.icon_tick2);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
					 } else if (stChatInfo.iSendState == 5) {
						holder.pbRecordLoading.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
						holder.tvSmsTips.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
					} else {
						holder.pbRecordLoading.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState
									.setImageResource(R.drawable.icon_tick);
					}
				}
			}
			// The seek listeners are single shared instances. They find the message through the
			// seek bar's tag, which is set before setProgress runs below, so the tag already
			// belongs to this row.
			holder.sbRecord.setOnSeekBarChange(onSeekBarChangeListener);
			holder.sbRecord.setOnLongSeekBarClick(onSeekbarLongListen);
			holder.sbRecord.setTag(stChatInfo);
			// A non-zero iPlayTick shows the elapsed time and the percentage played: 3000 of an
			// iAudioDuration of 12000 gives (3000 * 100) / 12000 = 25. Otherwise the label shows
			// the full length and the bar goes back to 0.
			if (stChatInfo.iPlayTick != 0) {
				holder.tvDuration.setText(Common.millisecondsToTime(stChatInfo.iPlayTick));
				holder.sbRecord.setProgress((int)((stChatInfo.iPlayTick * 100) / stChatInfo.iAudioDuration));
			} else {
				holder.tvDuration.setText( Common.millisecondsToTime(stChatInfo.iAudioDuration));
				holder.sbRecord.setProgress(0);
			}
			holder.imgRecord.setOnClickListener(this);
			holder.imgRecord.setOnLongClickListener(this);
			holder.imgRecord.setTag(stChatInfo);
		}
			break;
		// File rows. Incoming: iDownloadState 1 shows the stop icon and the progress bar and, with
		// a non-zero iTaskId, calls onFileUpdate. State 3 hides both, state 4 shows the failure
		// icon, and 2 or any other value shows the download icon. onClick opens an incoming file
		// only in state 3.
		case 38: {
			if (stChatInfo.iFrom == 0) {
				holder.imgRecord.setOnClickListener(this);
				holder.imgRecord.setOnLongClickListener(this);
				holder.imgRecord.setTag(stChatInfo);
				// sContent is displayed as the file name; the path that gets opened is
				// sBigPicPath.
				holder.tvContent.setText(stChatInfo.sContent);
				if(stChatInfo.iDownloadState == 1){
					if(stChatInfo.iTaskId != 0 && null != onPlayClickListen) {
						onPlayClickListen.onFileUpdate(stChatInfo);
					}
					holder.imgRecord.setVisibility(View.VISIBLE);
					holder.imgRecord.setImageResource(R.drawable.btn_voicestop_friend);
					holder.pbRecordLoading.setProgress(stChatInfo.iDownPercent);
					holder.pbRecordLoading.setVisibility(View.VISIBLE);
				}else if(stChatInfo.iDownloadState == 3){
					holder.imgRecord.setVisibility(View.GONE);
					holder.pbRecordLoading.setVisibility(View.GONE);
				}else if(stChatInfo.iDownloadState == 2){
					holder.imgRecord.setVisibility(View.VISIBLE);
					holder.imgRecord.setImageResource(R.drawable.btn_filedownload);
					holder.pbRecordLoading.setProgress(stChatInfo.iDownPercent);
					holder.pbRecordLoading.setVisibility(View.GONE);
				}else if(stChatInfo.iDownloadState == 4){
					holder.imgRecord.setVisibility(View.VISIBLE);
					holder.imgRecord.setImageResource(R.drawable.btn_voice_failed);
					holder.pbRecordLoading.setProgress(0);
					holder.pbRecordLoading.setVisibility(View.GONE);
				}else{
					holder.imgRecord.setVisibility(View.VISIBLE);
					holder.imgRecord.setImageResource(R.drawable.btn_filedownload);
					holder.pbRecordLoading.setProgress(0);
					holder.pbRecordLoading.setVisibility(View.GONE);
				}
			} else {
				holder.imgRecord.setOnClickListener(this);
				holder.imgRecord.setOnLongClickListener(this);
				holder.imgRecord.setTag(stChatInfo);
				holder.tvContent.setText(stChatInfo.sContent);
				// An outgoing file in iSendState 0 whose non-zero iTaskId is not found by
				// FtpTask.findFtp is reported through onFileUpdate. This check repeats on each
				// bind while the row stays in that state.
				if(stChatInfo.iSendState == 0) {
					if(stChatInfo.iTaskId != 0 && !FtpTask.findFtp(stChatInfo.iTaskId) && null != onPlayClickListen) {
						onPlayClickListen.onFileUpdate(stChatInfo);
					}
                }
				if(stChatInfo.iSendState == 0){
					holder.imgRecord.setVisibility(View.VISIBLE);
					holder.imgRecord.setImageResource(R.drawable.btn_voicestop);
					holder.pbRecordLoading.setProgress(stChatInfo.iDownPercent);
					holder.pbRecordLoading.setVisibility(View.VISIBLE);
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.GONE);
				}else if(stChatInfo.iSendState == 3){
					holder.imgRecord.setVisibility(View.GONE);
					holder.pbRecordLoading.setVisibility(View.GONE);
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.VISIBLE);
				}else if(stChatInfo.iSendState == 2){
					holder.imgRecord.setVisibility(View.GONE);
					holder.pbRecordLoading.setVisibility(View.GONE);
					holder.imgvState.setVisibility(View.VISIBLE);
					holder.imgvRightFail.setVisibility(View.GONE);
					holder.imgvState.setImageResource(R.drawable.icon_tick2);
				}else if (stChatInfo.iSendState == 4) {
					holder.imgRecord.setVisibility(View.GONE);
					holder.pbRecordLoading.setVisibility(View.GONE);
					holder.imgvState.setVisibility(View.VISIBLE);
					holder.imgvRightFail.setVisibility(View.GONE);
					holder.imgvState.setImageResource(R.drawable.icon_tick2);
					holder.tvSmsTips.setVisibility(View.VISIBLE);
					holder.tvSmsTips.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
				}  else if (stChatInfo.iSendState == 6) {
					holder.imgRecord.setVisibility(View.GONE);
					holder.pbRecordLoading.setVisibility(View.GONE);
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.VISIBLE);
					holder.tvSmsTips.setVisibility(View.VISIBLE);
					holder.tvSmsTips.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
				} else if (stChatInfo.iSendState == 5) {
					holder.imgRecord.setVisibility(View.GONE);
					holder.pbRecordLoading.setVisibility(View.GONE);
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.VISIBLE);
					holder.tvSmsTips.setVisibility(View.VISIBLE);
					holder.tvSmsTips.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
					holder.tvSmsTips.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
				} else if (stChatInfo.iSendState == 7) {
					holder.imgRecord.setVisibility(View.VISIBLE);
					holder.imgRecord.setImageResource(R.drawable.btn_fileupload);
					holder.pbRecordLoading.setProgress(stChatInfo.iDownPercent);
					holder.pbRecordLoading.setVisibility(View.GONE);
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.GONE);
				}else{
					holder.imgRecord.setVisibility(View.GONE);
					holder.pbRecordLoading.setVisibility(View.GONE);
					holder.imgvState.setVisibility(View.VISIBLE);
					holder.imgvRightFail.setVisibility(View.GONE);
					holder.imgvState.setImageResource(R.drawable.icon_tick);
				}
			}
		}
			break;
		// Contact rows. tvSender is looked up on each bind rather than cached in the Holder. For
		// outgoing rows, iSendState 1 gets its own single tick, and values not listed, 3 among
		// them, show the fail icon.
		case 4: {
			if (stChatInfo.iFrom == 0) {
				TextView tvSender = (TextView) convertView
						.findViewById(R.id.tvSender);
				tvSender.setText(stChatInfo.sSender);
			} else {
				if (stChatInfo.iSendState == 0) {
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.GONE);
				} else {
					if (stChatInfo.iSendState == 1) {
						holder.imgvState.setImageResource(R.drawable.icon_tick);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
					} else if (stChatInfo.iSendState == 2) {
						holder.imgvState.setImageResource(R.drawable.icon_tick2);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
					} else if (stChatInfo.iSendState == 4) {
						holder.imgvState.setImageResource(R.drawable.icon_tick2);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
					} else if (stChatInfo.iSendState == 6) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
					} else if (stChatInfo.iSendState == 5) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
						holder.tvSmsTips.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
					} else {
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.imgvState.setVisibility(View.GONE);
					}
				}
			}
			// Only the contact name taken out of sContent by
			// ChatActivity.getNameFromContactContent is displayed, not the raw content.
			holder.tvContent.setText(ChatActivity
					.getNameFromContactContent(stChatInfo.sContent));
			holder.tvContent.setTag(stChatInfo);
			// The text view ends visible; the GONE just before it is overridden later in this same
			// pass.
			holder.tvContent.setVisibility(View.GONE);
			holder.tvContent.setOnLongClickListener(this);
			holder.tvContent.setOnClickListener(this);
			// A tap on the container reaches onClick's default branch, which forwards type 4 rows
			// to the listener with a null image.
			holder.viewMenu.setOnClickListener(this);
			holder.tvContent.setVisibility(View.VISIBLE);
		}
			break;
		// Sticker rows. The memory cache is checked by sHttpUrl, then
		// StickerTypeInfo.getStickerBitmap tries sContent and sHttpUrl. When no bitmap results, or
		// an exception is thrown, a failure image is chosen by language.
		case 8: {
			if (stChatInfo.iFrom != 0) {
				if (stChatInfo.iSendState == 0) {
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.GONE);
				} else {
					if (stChatInfo.iSendState == 3) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
					} else if (stChatInfo.iSendState == 2) {
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState
									.setImageResource(R.drawable.icon_tick2);
					} else if (stChatInfo.iSendState == 4) {
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setImageResource(R.drawable.icon_tick2);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
					} else if (stChatInfo.iSendState == 6) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
					} else if (stChatInfo.iSendState == 5) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
						holder.tvSmsTips.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
					} else {
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState
									.setImageResource(R.drawable.icon_tick);
					}
				}
			}
			try {
				Bitmap bmp = getBitmapFromMemCache(String.valueOf(stChatInfo.sHttpUrl));
				if (bmp == null) {
					bmp = StickerTypeInfo.getStickerBitmap(stChatInfo.sContent, stChatInfo.sHttpUrl);
					if (bmp != null) {
						addBitmapToMemoryCache(String.valueOf(stChatInfo.iId), bmp);
						holder.imgvPic.setImageBitmap(bmp);
					} else {
						sLan = MeChatApp.mInstance.getCurrentLanguage();
						// A language string containing "in_id" selects the _indo failure image; an
						// empty string or any other language uses the _en one.
						if (TextUtils.isEmpty(sLan)) {
							holder.imgvPic.setImageResource(R.drawable.btn_sticker_failed_en);
						}else if (sLan.contains("in_id")) {
							holder.imgvPic.setImageResource(R.drawable.btn_sticker_failed_indo);
						} else {
							holder.imgvPic.setImageResource(R.drawable.btn_sticker_failed_en);
						}
					}
				} else {
					holder.imgvPic.setImageBitmap(bmp);
				}
			} catch (Exception e) {
				sLan = MeChatApp.mInstance.getCurrentLanguage();
				if (TextUtils.isEmpty(sLan)) {
					holder.imgvPic.setImageResource(R.drawable.btn_sticker_failed_en);
				}else if (sLan.contains("in_id")) {
					holder.imgvPic.setImageResource(R.drawable.btn_sticker_failed_indo);
				} else {
					holder.imgvPic.setImageResource(R.drawable.btn_sticker_failed_en);
				}
			}

			// A tap on the sticker container reaches onClick's default branch, which forwards type
			// 8 rows to the listener.
			holder.viewMenu.setOnClickListener(this);
		}
			break;
		case 100: {
			// In group mode the raw sContent goes through getSystemMsg before display; otherwise
			// it is shown as is.
			if (interfaceGroupChat != null) {
				holder.tvContent.setVisibility(View.GONE);
				holder.tvContent.setText(interfaceGroupChat .getSystemMsg(stChatInfo.sContent));
				holder.tvContent.setVisibility(View.VISIBLE);
			} else {
				holder.tvContent.setVisibility(View.GONE);
				holder.tvContent.setText(stChatInfo.sContent);
				holder.tvContent.setVisibility(View.VISIBLE);
			}
		}
			break;
		// Voice-call rows bind like contact rows, but show sContent directly and have no tap
		// action of their own beyond the listeners attached here.
		case 9999 : {
			if (stChatInfo.iFrom == 0) {
				TextView tvSender = (TextView) convertView.findViewById(R.id.tvSender);
				tvSender.setText(stChatInfo.sSender);
			} else {
				if (stChatInfo.iSendState == 0) {
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.GONE);
				} else {
					if (stChatInfo.iSendState == 1) {
						holder.imgvState.setImageResource(R.drawable.icon_tick);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
					} else if (stChatInfo.iSendState == 2) {
						holder.imgvState.setImageResource(R.drawable.icon_tick2);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
					} else if (stChatInfo.iSendState == 4) {
						holder.imgvState.setImageResource(R.drawable.icon_tick2);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
					} else if (stChatInfo.iSendState == 6) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
					} else if (stChatInfo.iSendState == 5) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
						holder.tvSmsTips.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
					} else {
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.imgvState.setVisibility(View.GONE);
					}
				}
			}
			holder.tvContent.setText(stChatInfo.sContent);
			holder.tvContent.setTag(stChatInfo);
			holder.tvContent.setVisibility(View.GONE);
			holder.tvContent.setOnLongClickListener(this);
			holder.tvContent.setOnClickListener(this);
			holder.viewMenu.setOnClickListener(this);
			holder.tvContent.setVisibility(View.VISIBLE);
		}
			break;
		case 39: {
			// Location rows set the status icons only when iFrom is exactly 1; the other branches
			// here test for non-zero.
			if (stChatInfo.iFrom == 1) {
				if (stChatInfo.iSendState == 0) {
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.GONE);
				} else {
					if (stChatInfo.iSendState == 3) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
					} else if (stChatInfo.iSendState == 2) {
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState
									.setImageResource(R.drawable.icon_tick2);
					} else if (stChatInfo.iSendState == 4) {
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setImageResource(R.drawable.icon_tick2);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
					} else if (stChatInfo.iSendState == 6) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
					} else if (stChatInfo.iSendState == 5) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
						holder.tvSmsTips.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
					} else {
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState
									.setImageResource(R.drawable.icon_tick);
					}
				}
			}
			holder.imgvPic.setTag(stChatInfo);
			holder.imgvPic.setOnClickListener(this);
			holder.imgvPic.setOnLongClickListener(this);
			// The place name is parsed once from the JSON in sContent and stored in sUseParam on
			// the ChatInfo, so later binds skip the parse. On a JSON error the exception is
			// printed and sUseParam stays empty, so the parse is tried again on the next bind.
			if (TextUtils.isEmpty(stChatInfo.sUseParam)){
                try {
                    JSONObject jsonObject = new JSONObject(stChatInfo.sContent);
                    String sName = jsonObject.getString("name");
                    stChatInfo.sUseParam = sName;
                    holder.tvContent.setText(sName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
			     holder.tvContent.setText(stChatInfo.sUseParam);
            }

			// The map image is cached under the name that Common.getNameFromeUrl derives from
			// sBigPicPath. An empty name, a missing file or a failed decode shows the default
			// picture, and the decoded bitmap is cached without rounded corners.
			try {
				String sName = Common.getNameFromeUrl(stChatInfo.sBigPicPath);
				if (!TextUtils.isEmpty(sName)){
				    Bitmap bmp = getBitmapFromMemCache(sName);
				    if (bmp == null){
				        File file = new File(stChatInfo.sBigPicPath);
				        if (!file.exists()){
                            holder.imgvPic.setImageResource(R.drawable.mechat_chat_pic_defalut);
                        }else {
				            bmp = Common.LoadBitmapSampleEx(file, iPicMaxWidth, iPicMaxHeight, true);
				            if (bmp != null){
				                addBitmapToMemoryCache(sName, bmp);
				                holder.imgvPic.setImageBitmap(bmp);
                            }else {
                                holder.imgvPic.setImageResource(R.drawable.mechat_chat_pic_defalut);
                            }
				        }
                    }else {
                        holder.imgvPic.setImageBitmap(bmp);
                    }
                }else {
				    holder.imgvPic.setImageResource(R.drawable.mechat_chat_pic_defalut);
                }
			} catch (Exception e) {
				holder.imgvPic.setImageResource(R.drawable.mechat_chat_pic_defalut);
			}
			// Opening the location screen is handled by the image tap, which starts
			// LocationActivity.
			holder.viewMenu.setOnClickListener(this);
		}
		break;
		default: {
			// Plain text and any unlisted type. For incoming rows a non-blank sTranText is shown
			// in tvTrans through EmojiAdpter; a null or blank one hides tvTrans, so a recycled row
			// does not keep an earlier translation.
			if (stChatInfo.iFrom == 0) {
				if(stChatInfo.sTranText != null && stChatInfo.sTranText.trim().length() > 0) {
					holder.tvTrans.setText("");
					EmojiAdpter.ReplaceEmoji(context, stChatInfo.sTranText, holder.tvTrans, onEmojiBitmp);
					holder.tvTrans.setVisibility(View.VISIBLE);
				}else {
					holder.tvTrans.setVisibility(View.GONE);
				}
				TextView tvSender = (TextView) convertView.findViewById(R.id.tvSender);
				tvSender.setText(stChatInfo.sSender);
			} else {
				if (stChatInfo.iSendState == 0) {
					holder.imgvState.setVisibility(View.GONE);
					holder.imgvRightFail.setVisibility(View.GONE);
				} else {
					if (stChatInfo.iSendState == 1) {
						holder.imgvState.setImageResource(R.drawable.icon_tick);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
					} else if (stChatInfo.iSendState == 2) {
						holder.imgvState.setImageResource(R.drawable.icon_tick2);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
					} else if (stChatInfo.iSendState == 4) {
						holder.imgvState.setImageResource(R.drawable.icon_tick2);
						holder.imgvRightFail.setVisibility(View.GONE);
						holder.imgvState.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
					} else if (stChatInfo.iSendState == 6) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
					} else if (stChatInfo.iSendState == 5) {
						holder.imgvState.setVisibility(View.GONE);
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setVisibility(View.VISIBLE);
						holder.tvSmsTips.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
						holder.tvSmsTips.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
					} else {
						holder.imgvRightFail.setVisibility(View.VISIBLE);
						holder.imgvState.setVisibility(View.GONE);
					}
				}
			}
			holder.tvContent.setVisibility(View.GONE);
			// EmojiAdpter.ReplaceEmoji writes the text into the view and takes emoji bitmaps
			// through onEmojiBitmp, and so through the shared cache.
			EmojiAdpter.ReplaceEmoji(context, stChatInfo.sContent,
					holder.tvContent, onEmojiBitmp);
			// Text rows get a long-press handler but no click handler, so a tap on the text does
			// nothing here.
			holder.tvContent.setTag(stChatInfo);
			holder.tvContent.setOnLongClickListener(this);
			holder.tvContent.setVisibility(View.VISIBLE);
		}
		}

		boolean bShowDate = false;
		// show the date when messages are more than two minutes apart
		if (position == 0) {
			bShowDate = true;
		} else {
			// The absolute gap to the previous row is used, so rows out of time order are treated
			// alike. With iDate 1000000 after 880000 the gap is 120000, which is not greater than
			// 2 * 60 * 1000 = 120000, so no header is shown; 1000001 would show one.
			long iChat = 0;
			int iPre = position - 1;
			ChatInfo stPreChatInfo = list.get(iPre);
			if (stChatInfo.iDate > stPreChatInfo.iDate) {
				iChat = stChatInfo.iDate - stPreChatInfo.iDate;
			} else {
				iChat = stPreChatInfo.iDate - stChatInfo.iDate;
			}
			if (iChat > 2 * 60 * 1000) {
				bShowDate = true;
			} else {
				bShowDate = false;
			}
		}
		if(bShowDate) {
			// Formatting is delegated to the DateTime instance held by MeChatApp.
			DateTime dTime = MeChatApp.mInstance.getDateTime();
			String sDate = dTime.parseDateTimeForChat(stChatInfo.iDate);
			holder.tvDate.setText(sDate);
			holder.tvDate.setVisibility(View.VISIBLE);
		} else {
			holder.tvDate.setVisibility(View.GONE);
		}

		// Group sender label. Every non-system layout must contain a tvSender view, because the
		// lookup result is used without a null check.
		if(interfaceGroupChat != null && stChatInfo.iType != 100) { 
			TextView textView = (TextView)convertView.findViewById(R.id.tvSender);
			String sName = stChatInfo.sSender;
			// For incoming rows with a known friend, the name comes from getGroupMemberName, with
			// sSenderName as the fallback when non-empty and sSender otherwise; an unknown friend
			// leaves the raw sSender.
			if (stChatInfo.iFrom == 0) {
				FriendInfo friendInfo = interfaceGroupChat.getFriendInfo(stChatInfo.sSender);
				if (friendInfo != null) {
					String defaultName = stChatInfo.sSender;
					if(stChatInfo.sSenderName != null && stChatInfo.sSenderName.length() > 0){
						defaultName = stChatInfo.sSenderName;
					}
					sName = interfaceGroupChat.getGroupMemberName(friendInfo, defaultName);
				}
				new String(stChatInfo.sSender);
			}else {
				sName = interfaceGroupChat.getUserName();
			}
			
			textView.setText(sName);
			// The label is hidden only for outgoing rows with an empty user name; incoming rows
			// always show it, even when empty.
			if(stChatInfo.iFrom != 0 && (sName == null || sName.length() <= 0)) {
				textView.setVisibility(View.GONE);
			}else {
				textView.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}

	/**
	 * Evicts cached bitmaps for picture messages, keyed by the message id string. Bitmaps for
	 * stickers, locations and emoji stay in the shared cache.
	 */
	public void removeAllBmp() {
		if (list != null) {
			for (Iterator<ChatInfo> iterator = list.iterator(); iterator
					.hasNext();) {
				ChatInfo chatInfo = iterator.next();
				if (chatInfo.iType == 1)
					MeChatApp.mInstance.removeBitmap(String
							.valueOf(chatInfo.iId));
			}
		}
	}

	@Override
	public void onClick(View v) {
		ChatInfo chatInfo = null; 
		switch(v.getId()) {
		case R.id.lyFileLeft:
		case R.id.lyFileRight:
		{
			chatInfo = null;
			if (v.getTag() instanceof ChatInfo) {
				chatInfo = (ChatInfo) v.getTag();
			} 
			// Outgoing files (iFrom 1) open whenever sBigPicPath is set; incoming files open only
			// when iDownloadState is 3.
			if (chatInfo != null && chatInfo.iType == 38) {
				if (chatInfo.iFrom == 1){
					if(!TextUtils.isEmpty(chatInfo.sBigPicPath)){
						openFile(v.getContext(), new File(chatInfo.sBigPicPath));
					}
				}else {
					if(chatInfo.iDownloadState == 3){
						if(!TextUtils.isEmpty(chatInfo.sBigPicPath)){
							openFile(v.getContext(), new File(chatInfo.sBigPicPath));
						}
					}
				}
			}
		}
		break;
		case R.id.imgvFilePlayLeft:
		case R.id.imgvFilePlayRight:
		{
			// Hands the tap to the listener, then rebinds all rows so icon and progress changes
			// appear.
			if (null != onPlayClickListen) {
				chatInfo = (ChatInfo) v.getTag();
				onPlayClickListen.onClick((ImageView) v, chatInfo);
			}
			notifyDataSetChanged();
		}
		break;
		case R.id.imgvRecordPlayLeft:
		case R.id.imgvRecordPlayRight: {
			ImageView imageView = (ImageView) v;
			chatInfo = (ChatInfo) v.getTag();
			if (null != onPlayClickListen) {
				// An iAudioDuration of -1 marks a failed clip: a toast is shown, the local file at
				// sContent is deleted if present, and a new download is requested instead of
				// playback.
				if(chatInfo.iAudioDuration == -1){
					MeChatApp.mInstance.showToast(R.string.STR_DOWNLOAD_AGAIN);
					File file = new File(chatInfo.sContent);
					if(file.exists()){
						file.delete();
					}
					onPlayClickListen.onDownClick(chatInfo);
				}else
				  onPlayClickListen.onClick(imageView, chatInfo);
			}
		}
			break;
		case R.id.imgvRecordRightFail:
		case R.id.imgvFileRightFail:
		case R.id.imgvTextRightFail:
		case R.id.imgvPicRightFail: {
			// A tap on any fail icon is handled as a long press, so the listener's onLongClick
			// receives the icon and its ChatInfo.
			onLongClick(v);
		}
			break;
		case R.id.imgvPicLeft:
		case R.id.imgvPicRight: {
			chatInfo = (ChatInfo) v.getTag();
			// Location images open LocationActivity with the raw sContent as the "content" extra.
			// The break inside this block leaves the switch, skipping the preview logic below.
			if (chatInfo.iType == 39){
				if (!TextUtils.isEmpty(chatInfo.sContent)) {
					Intent intent = new Intent(context, LocationActivity.class);
					intent.putExtra("content", chatInfo.sContent);
					context.startActivity(intent);
				}
				break;
			}
			// Incoming pictures start a download in iDownloadState 0, open the preview in state 2,
			// and do nothing in any other state. Outgoing pictures always open the preview.
			if (chatInfo.iFrom == 0) {
				if(chatInfo.iDownloadState == 0){
					if (null != onPlayClickListen) {
						onPlayClickListen.onDownClick(chatInfo);
					}
				}else if(chatInfo.iDownloadState == 2){
					// PreviewActivity receives this adapter's live list through a static field,
					// plus the message id and sNumber as extras.
					PreviewActivity.lsChatInfos = list;
					Intent intent = new Intent(context, PreviewActivity.class);
					intent.putExtra("id", chatInfo.iId);
					intent.putExtra("rev", sNumber);
					context.startActivity(intent);
				}
			}else{
				PreviewActivity.lsChatInfos = list;
				Intent intent = new Intent(context, PreviewActivity.class);
				intent.putExtra("id", chatInfo.iId);
				intent.putExtra("rev", sNumber);
				context.startActivity(intent);
			}
		}
			break;
		case R.id.btnPicDownload: {
			if (null != onPlayClickListen) {
				chatInfo = (ChatInfo) v.getTag();
				onPlayClickListen.onDownClick(chatInfo);
			}
		}
			break;
		// Reached by taps on contact and sticker containers, among others. Only types 4 and 8 are
		// forwarded, with a null image view.
		default : {
			if (null != onPlayClickListen) {
				Object object = v.getTag();
				if (null != object && object instanceof ChatInfo) {
					chatInfo = (ChatInfo) object;
					if (null != chatInfo && (chatInfo.iType == 4
						|| chatInfo.iType == 8)) {
						onPlayClickListen.onClick(null, chatInfo);
				    }
			    }
		    }
		}
		}
	}
		
	/**
	 * Opens the file in whatever app handles ACTION_VIEW for its MIME type. The type comes from
	 * the text after the last dot of the whole path: "/a/report.pdf" gives "pdf", which
	 * MimeTypeMap maps to application/pdf. No dot, or an extension MimeTypeMap does not know,
	 * falls back to text/plain.
	 */
	private void openFile(Context context, File file) {
		try {
			Intent intent = new Intent();
			// NEW_TASK lets startActivity work even when the Context passed in is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			String type = "";
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String sPath = file.toString();
			int index = sPath.lastIndexOf(".");
			if (index < 0) {
				type = "text/plain";
			} else {
				String end = sPath.substring(index + 1);
				type = mime.getMimeTypeFromExtension(end);
				if (type == null || type.length() < 1)
					type = "text/plain";
			}
			intent.setDataAndType(Uri.fromFile(file), type);
			context.startActivity(intent);
		} catch (Exception e) {
			// Any failure, such as no app being able to handle the intent, is printed and the tap
			// has no further effect.
			e.printStackTrace();
		}
	}

	/**
	 * Cached child views for one row. Each layout fills only the fields it has and the rest stay
	 * null, so code using a field must match the type and side that filled it.
	 */
	public class Holder {
		public TextView tvDate;
		// text message
		public TextView tvContent;
		// pic
		public ImageView imgvPic;
		public RoundProgressBar rpbPic;
		public Button btnPicDownload;
		// record
		public ImageView imgRecord;
		public LongClickSeekBar sbRecord;
		public TextView tvDuration;
		// send type
		public ImageView imgvRightFail;
		public ProgressBar pbRecordLoading;
		public ImageView imgvState;
		/**
		 * The long-press target for the row; file, contact, sticker, voice-call and location rows
		 * also make it tappable.
		 */
		public View viewMenu;
		public TextView tvTrans;
		public TextView tvSmsTips;
	}
	
	/**
	 * Callbacks from the adapter to its owner. onUpdate runs for each bind; onFileUpdate runs for
	 * file rows as described in getView; onClick receives a null image for contact and sticker
	 * rows; onLongClick receives long presses and fail-icon taps; onProgressChanged relays seek
	 * bar movement.
	 */
	public interface OnPlayClickListen {
		void onClick(ImageView imgRecord, ChatInfo chatInfo);

		void onDownClick(ChatInfo chatInfo);

		void onUpdate(ChatInfo chatInfo);

		void onFileUpdate(ChatInfo chatInfo);

		void onLongClick(View view, ChatInfo chatInfo);

		void onProgressChanged(ChatInfo chatInfo, int progress, boolean fromUser);
	}

	/**
	 * Connects EmojiAdpter to the shared bitmap cache and turns a long press on emoji text into
	 * this adapter's onLongClick. Short taps on emoji are ignored.
	 */
	private EmojiAdpter.OnEmojiBitmp onEmojiBitmp = new EmojiAdpter.OnEmojiBitmp() {
		@Override
		public void setBitmap(String sName, Bitmap bmp) {
			ChatRecordAdpter.this.addBitmapToMemoryCache(sName, bmp);
		}

		@Override
		public Bitmap getBitmap(String sName) {
			return ChatRecordAdpter.this.getBitmapFromMemCache(sName);
		}

		@Override
		public void onClick(boolean bLong, View view, String sUrl) {
			if (bLong) {
				ChatRecordAdpter.this.onLongClick(view);
			}
		}
	};

	@Override
	public boolean onLongClick(View v) {
		boolean bResult = false;
		ChatInfo chatInfo = null;
		if (v.getTag() instanceof View) {
			View view = (View) v.getTag();
			Object obj = view.getTag();
			if (obj instanceof ChatInfo)
				chatInfo = (ChatInfo) view.getTag();
		} else {
			Object obj = v.getTag();
			if (obj instanceof ChatInfo)
				chatInfo = (ChatInfo) obj;
		}
		if (null != chatInfo && null != onPlayClickListen) {
			onPlayClickListen.onLongClick(v, chatInfo);
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Long presses on the audio seek bar reuse the adapter's long-press path but always report the
	 * event as consumed, even when nothing was forwarded.
	 */
	private LongClickSeekBar.OnLong onSeekbarLongListen = new LongClickSeekBar.OnLong() {
		@Override
		public boolean onLongClickBar(View v) {
			ChatRecordAdpter.this.onLongClick(v);
			return true;
		}
	};

	/**
	 * Declared here but assigned in the constructor; the anonymous listeners above read it when
	 * they fire, not when they are created.
	 */
	private OnPlayClickListen onPlayClickListen;

	/**
	 * Only progress changes are forwarded; the start and stop tracking callbacks are left empty.
	 * The message comes from the seek bar's tag, which getView sets on each bind of an audio row.
	 */
	private LongClickSeekBar.onChange onSeekBarChangeListener = new LongClickSeekBar.onChange() {
		@Override
		public void onStopTrackingTouch(LongClickSeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(LongClickSeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(LongClickSeekBar seekBar,	int progress, boolean fromUser) {
			if (null != onPlayClickListen) {
				ChatInfo chatInfo = (ChatInfo) seekBar.getTag();
				onPlayClickListen.onProgressChanged(chatInfo, progress, fromUser);
			}
		}
	};
}
