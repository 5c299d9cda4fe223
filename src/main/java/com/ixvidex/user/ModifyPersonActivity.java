/*
 * Lets the user edit one text value (their nickname or status signature, the current group's name,
 * or the current channel's name, description, welcome message or URL) and sends the change to the
 * server. The caller picks the value with the int "action" extra; onCreate uses it to choose the
 * page, title, length limit and starting text, and GotoServer uses it to choose the request.
 * Nickname and signature replies arrive through sendCallback, gated by bloading. Group and channel
 * replies arrive through showMessageTip, which on success sets RESULT_OK and closes the screen.
 */
package com.ixvidex.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatService;
import com.ixvidex.talk1.R;

import java.util.HashMap;

public class ModifyPersonActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The "action" extra read in onCreate; GotoServer and showMessageTip branch on it later.
	 */
	private long iAction = 0;
	private EditText etModify;
	private TextView tvLeft;
	/**
	 * Values for the "action" extra. Any value that matches none of them but is not above
	 * ACTION_UPDATE_CHANNEL_URL, such as a negative one, is handled like ACTION_UPDATE_STATUS.
	 */
	public static int ACTION_CHANGE_NICKNAME = 0;
	public static int ACTION_UPDATE_STATUS = 1;
	public static int ACTION_UPDATE_GROUP_NICKNAME = 2;
	public static int ACTION_UPDATE_CHANNEL_DISCRIPT = 3;
	public static int ACTION_UPDATE_CHANNEL_NAME = 4;
	public static int ACTION_UPDATE_CHANNEL_WELCOME = 5;
	public static int ACTION_UPDATE_CHANNEL_URL = 6;
	/**
	 * Maximum character counts given to the LengthFilter: 35 for the status signature and 25 for
	 * every other action.
	 */
	public static int LIMIT_SIGN_LEN = 35;
	public static int LIMIT_NICKNAME_LEN = 25;
	private int iLimitLen = 0;
	/**
	 * Set only when a nickname or signature request is queued, so sendCallback shows its result
	 * toasts only for those two requests.
	 */
	private boolean bloading;
	/**
	 * Filled only for the channel actions (3 to 6); showMessageTip compares reply ids against it.
	 */
	private ChannelInfo channelInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_modify_person);
		bloading = false;

		Intent intent = getIntent();
		// The screen can't decide what to edit without the action, and every branch below needs a
		// logged-in user, so both are checked before any view is touched.
		if (!intent.hasExtra("action")) {
			finish();
			return;
		}

		User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser == null) {
			finish();
			return;
		}

		// getIntExtra's default of 0 is never used here because the extra is known to be present.
		iAction = intent.getIntExtra("action", 0);
		/** 不知道的action */
		if (iAction > ACTION_UPDATE_CHANNEL_URL) {
			return;
		} else {
			etModify = (EditText) findViewById(R.id.etModify);
			/** 显示修改群昵称 */
			if (iAction == ACTION_UPDATE_GROUP_NICKNAME) {
				FriendInfo friendInfo = MeChatApp.mInstance.getCurrGroupInfo();
				if (friendInfo == null) {
					finish();
					return;
				}

				setPage(30);
				iLimitLen = LIMIT_NICKNAME_LEN;
				etModify.setText(friendInfo.getName());
				// Consumes both halves of an Enter press, so the EditText never handles Enter
				// itself; the down event only hides the soft keyboard. The same listener is
				// repeated for the nickname, channel name, description and signature branches.
				etModify.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
							InputMethodManager imm = (InputMethodManager) ModifyPersonActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							return true;
						} else if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
							return true;
						}
						return false;
					}
				});

			} else if (iAction == ACTION_CHANGE_NICKNAME) {
				setPage(13);
				iLimitLen = LIMIT_NICKNAME_LEN;
				etModify.setText(stUser.sNickname);
				etModify.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
							InputMethodManager imm = (InputMethodManager) ModifyPersonActivity.this
									.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							return true;
						} else if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
							return true;
						}
						return false;
					}
				});
			} else if (ACTION_UPDATE_CHANNEL_NAME == iAction) {
				setPage(1003);
				iLimitLen = LIMIT_NICKNAME_LEN;
				// The channel is read from app-wide state, so the caller must set the current
				// channel before starting this screen, or the screen closes at once.
				channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
				if (channelInfo == null) {
					finish();
					return;
				}
				etModify.setText(channelInfo.sTitle);
				etModify.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
							InputMethodManager imm = (InputMethodManager) ModifyPersonActivity.this
									.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							return true;
						} else if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
							return true;
						}
						return false;
					}
				});

			} else if (ACTION_UPDATE_CHANNEL_DISCRIPT == iAction) {
				setPage(1004);
				iLimitLen = LIMIT_NICKNAME_LEN;
				channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
				if (channelInfo == null) {
					finish();
					return;
				}
				etModify.setText(channelInfo.sDescript);
				etModify.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
							InputMethodManager imm = (InputMethodManager) ModifyPersonActivity.this
									.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							return true;
						} else if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
							return true;
						}
						return false;
					}
				});

			} else if (ACTION_UPDATE_CHANNEL_WELCOME == iAction) {
				setPage(1008);
				iLimitLen = LIMIT_NICKNAME_LEN;
				channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
				if (channelInfo == null) {
					finish();
					return;
				}
				// The welcome and URL branches install no Enter key listener and leave the field
				// empty when the channel has no stored value.
				if (channelInfo.sMessage != null) {
					etModify.setText(channelInfo.sMessage);
				}
			} else if (ACTION_UPDATE_CHANNEL_URL == iAction) {
				setPage(1009);
				iLimitLen = LIMIT_NICKNAME_LEN;
				channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
				if (channelInfo == null) {
					finish();
					return;
				}

				if (channelInfo.sUrl != null) {
					etModify.setText(channelInfo.sUrl);
				}
			} else {
				setPage(14);
				iLimitLen = LIMIT_SIGN_LEN;
				etModify.setText(stUser.sSign);
				etModify.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
							InputMethodManager imm = (InputMethodManager) ModifyPersonActivity.this
									.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							return true;
						} else if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
							return true;
						}
						return false;
					}
				});
			}
			
			// Turns the keyboard action key into Done, and the editor listener only hides the
			// keyboard. Saving happens only through btnUpdate.
			etModify.setImeOptions(EditorInfo.IME_ACTION_DONE);
			etModify.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean rc = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager) ModifyPersonActivity.this
								.getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						rc = true;
					}
					return rc;
				}
			});

			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			if (iAction == ACTION_UPDATE_GROUP_NICKNAME) {
				tvTitle.setText(R.string.STR_EDIT_GROUP_NAME);
			} else if (iAction == ACTION_CHANGE_NICKNAME) {
				tvTitle.setText(R.string.STR_CHANGE_NICKNAME);
			} else if (iAction == ACTION_UPDATE_CHANNEL_DISCRIPT) {
				tvTitle.setText(R.string.STR_EDIT_CHANNEL_DESCRIPT);
			} else if (iAction == ACTION_UPDATE_CHANNEL_NAME) {
				tvTitle.setText(R.string.STR_EDIT_CHANNEL_NAME);
			} else if (iAction == ACTION_UPDATE_CHANNEL_WELCOME) {
				tvTitle.setText(R.string.STR_EDIT_MESSAGE);
			} else if (iAction == ACTION_UPDATE_CHANNEL_URL) {
				tvTitle.setText(R.string.STR_EDIT_CHANNEL_URL);
			} else {
				tvTitle.setText(R.string.STR_UPDATE_STATE);
			}

			// Caps typed and pasted text at the action's limit, so GotoServer never sees text
			// longer than 25 or 35 characters.
			etModify.setFilters(new InputFilter[] { new InputFilter.LengthFilter(iLimitLen) });

			tvLeft = (TextView) findViewById(R.id.tvLeft);
			// Fills the limit into the hint text by replacing "%s"; with the nickname limit, "%s"
			// becomes "25".
			String sTmp = getText(R.string.STR_MAX_LEN).toString().replace("%s", String.valueOf(iLimitLen));
			tvLeft.setText(sTmp);

			ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
			imgvBack.setOnClickListener(this);

			Button btnUpdate = (Button) findViewById(R.id.btnUpdate);
			btnUpdate.setOnClickListener(this);
		}
	}

	@Override
	protected void onStop() {
		// etModify is null when onCreate returned before finding the view, for example on an
		// unknown action.
		if (etModify != null) {
			MeChatApp.mInstance.HideKeyboard(etModify);
		}
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgvBack:
			// Back closes without calling setResult, so the caller gets the default result.
			MeChatApp.mInstance.HideKeyboard(etModify);
			finish();
			break;
		case R.id.btnUpdate:
			MeChatApp.mInstance.HideKeyboard(etModify);
			GotoServer();
			break;

		default:
			break;
		}
	}

	/*** 向服务器发送更新签名、昵称、群名或公众号资料的请求 */
	private void GotoServer() {
		User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser == null) {
			return;
		}

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		if (iAction == ACTION_UPDATE_GROUP_NICKNAME) {
			String sText = etModify.getText().toString().trim();
			if (sText == null) {
				return;
			}

			if (sText.length() < 1) {
				MeChatApp.mInstance.showToast(R.string.STR_INPUT_GROUP_NAME);
				return;
			}

			// Needs both the bound service and the service-wide network flag. The group request
			// does not set bloading, so its answer is handled in showMessageTip.
			if (mService == null || !MechatService.bNetWorkOK) {
				MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
				return;
			}

			FriendInfo friendInfo = MeChatApp.mInstance.getCurrGroupInfo();
			
			MeChatApp.mInstance.ShowProgressDialog(this);
			ModifyPersonActivity.UpdateGroupName msg = new ModifyPersonActivity.UpdateGroupName();
			msg.groupInfo = friendInfo;
			msg.sName = sText;
			mService.postUpdateGroupName(msg);
		} else if (iAction == ACTION_CHANGE_NICKNAME) {
			String sText = etModify.getText().toString().trim();
			if (sText == null) {
				return;
			}

			if (sText.length() < 1) {
				MeChatApp.mInstance.showToast(R.string.STR_INPUT_NICKNAME);
				return;
			}
			
			// The JSON payload is built and the new nickname is kept in sTmpNickname before the
			// network check, so a failed check still leaves sTmpNickname changed.
			hashMap.put("name", sText);
			String sData = Common.GenJson("modify", hashMap);
			stUser.sTmpNickname = sText;

			if (mService == null || !MechatService.bNetWorkOK) {
				MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
				return;
			}

			this.bloading = true;
			MeChatApp.mInstance.ShowProgressDialog(this);
			// Queued with a fresh message id; the outcome comes back through sendCallback because
			// bloading was set just above.
			mService.enQueueMsgByEventDel(sData, MechatService.MessageInfo.getMessageId(), -1, null);
			
		} else if (ACTION_UPDATE_CHANNEL_DISCRIPT == iAction) {
			String sText = etModify.getText().toString().trim();
			if (TextUtils.isEmpty(sText)) {
				MeChatApp.mInstance.showToast(R.string.STR_INPUT_DESCRIPTION);
				return;
			}

			/** 开始请求服务器更新公众号的描述 */
			if (mService == null || !mService.requestUpdateChannelProfile(channelInfo, sText, 2)){
				return;
			}
			MeChatApp.mInstance.ShowProgressDialog(this);
		} else if (ACTION_UPDATE_CHANNEL_NAME == iAction) {
			String sText = etModify.getText().toString().trim();
			if (TextUtils.isEmpty(sText)) {
				MeChatApp.mInstance.showToast(R.string.STR_INPUT_NAME);
				return;
			}
		} else if (ACTION_UPDATE_CHANNEL_WELCOME == iAction) {
			String sText = etModify.getText().toString().trim();
			// Unlike the description, the welcome message and URL may be sent empty, so blank text
			// clears the field.
			if (mService == null || !mService.requestUpdateChannelProfile(channelInfo, sText, 3)){
				return;
			}
			MeChatApp.mInstance.ShowProgressDialog(this);
		} else if (ACTION_UPDATE_CHANNEL_URL == iAction) {
			String sText = etModify.getText().toString().trim();
			if (mService == null || !mService.requestUpdateChannelProfile(channelInfo, sText, 4)){
				return;
			}
			MeChatApp.mInstance.ShowProgressDialog(this);
		} else {
			// The signature is sent without trimming and may be empty, because this branch has no
			// length check.
			String sText = etModify.getText().toString();
			hashMap.put("signature", sText);
			String sData = Common.GenJson("signature", hashMap);
			stUser.sTmpSign = sText;

			if (mService == null || !MechatService.bNetWorkOK) {
				MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
				return;
			}

			this.bloading = true;
			MeChatApp.mInstance.ShowProgressDialog(this);
			mService.enQueueMsgByEventDel(sData, MechatService.MessageInfo.getMessageId(), -1, null);
		}
	}

	@Override
	public void sendCallback(int iState, Object msg) {
		// The dialog is hidden for every callback, but toasts and closing happen only when this
		// screen queued a nickname or signature request. A state of 0 means success.
		MeChatApp.mInstance.HideProgressDialog();
		if (bloading) {
			if (iState != 0) {
				MeChatApp.mInstance.showToast(R.string.STR_UPDATE_ERROR);
			} else {
				MeChatApp.mInstance.showToast(R.string.STR_UPDATE_SUCC);
				finish();
			}
		}
	}

	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		// State 2 is treated as no network for every message type, so the type switch is skipped.
		if (iState == 2) {
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
			return false;
		}

		switch (iType) {
		// Both group codes close the screen with RESULT_OK on state 0. When msg is non-null they
		// also show the group-name tip, whatever the state.
		case 10046:
			if (iState == 0) {
				setResult(RESULT_OK);
				finish();
			}
			if (msg != null) {
				MeChatApp.mInstance.showToast(R.string.STR_GROUP_NAME_CHANGE_TIPS);
			}
			break;

		case 10104:
			if (iState == 0) {
				setResult(RESULT_OK);
				finish();
			}
			if (msg != null) {
				MeChatApp.mInstance.showToast(R.string.STR_GROUP_NAME_CHANGE_TIPS);
			}
			break;
		case 10105:
			//接收到服务器的公众号资料更新回复
			if (msg != null) {
				ChannelInfo info = (ChannelInfo) msg;
				if (info.iId == channelInfo.iId) {
					MeChatApp.mInstance.HideProgressDialog();
					if (iState == 0) {
						setResult(RESULT_OK);
						MeChatApp.mInstance.showToast(R.string.STR_UPDATE_CHANNEL_SUCC);
						finish();
					} else {
						MeChatApp.mInstance.showToast(R.string.STR_UPDATE_CHANNEL_FAIL);
					}
				}
			}
			break;
		// Same id-matched handling as above, with welcome-message toasts.
		case 10118:
			if (msg != null) {
				ChannelInfo info = (ChannelInfo) msg;
				if (info.iId == channelInfo.iId) {
					MeChatApp.mInstance.HideProgressDialog();
					if (iState == 0) {
						setResult(RESULT_OK);
						MeChatApp.mInstance.showToast(R.string.STR_UPDATE_SMESSAGE);
						finish();
					} else {
						MeChatApp.mInstance.showToast(R.string.STR_UPDATE_SMESSAGE_FAILED);
					}
				}
			}
			break;
		// Same id-matched handling, with URL toasts.
		case 10119:
			if (msg != null) {
				ChannelInfo info = (ChannelInfo) msg;
				if (info.iId == channelInfo.iId) {
					MeChatApp.mInstance.HideProgressDialog();
					if (iState == 0) {
						setResult(RESULT_OK);
						MeChatApp.mInstance.showToast(R.string.STR_URL_UPDATE);
						finish();
					} else {
						MeChatApp.mInstance.showToast(R.string.STR_URL_UPDATE_FAILED);
					}
				}
			}
			break;
		default:
			break;
		}
		// Returns false for every message, including the ones handled above.
		return false;
	}

	/**
	 * Carries the group and its new name to postUpdateGroupName; groupInfo is the app's current
	 * group when the request is built.
	 */
	public class UpdateGroupName {
		public FriendInfo groupInfo;
		public String sName;
	}
}
