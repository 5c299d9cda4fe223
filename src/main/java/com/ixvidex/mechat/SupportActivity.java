/*
 * Runs a feedback screen where the user types text, picks a category from a drop-down popup and
 * attaches up to three images in numbered slots. Tapping a slot opens an image picker, using the
 * slot number as the request code. The chosen image is downsampled, saved as a numbered file in
 * the support directory, and reloaded at the slot's view size for display. Each slot's view tag
 * records whether it holds an image. Submit sends the text, the category and the files of the
 * filled slots through mService, and sendCallback clears the form when the send succeeds.
 */
package com.ixvidex.mechat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvidex.costom.ImeLineLayout;
import com.ixvidex.talk1.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SupportActivity extends BaseActivity implements View.OnClickListener {

	public static String sSupportDir = null;
	/**
	 * Maximum length of the feedback text. The LengthFilter on etModify enforces it, and it
	 * replaces "%s" in the remaining-length hint, so 500 yields a hint showing 500.
	 */
	public static int LIMIT_SUPPORT_LEN = 500;
	public static String SUPPORT_DIR = "support";

	// 用户体验
	public static final int TYPE_USER_EXPERIENCE = 1;
	// 用户界面
	public static final int TYPE_USER_INTERFACE = 2;
	public static final int TYPE_USER_ERROR = 3;

	/**
	 * Target size for the slot thumbnails, copied from the first slot's view each time a picker
	 * opens and then used for all three slots.
	 */
	public static int iImageWidth = 0;
	public static int iImageHeight = 0;

	private ImeLineLayout lySupport;
	private EditText etModify;
	private TextView tvLeft;
	/**
	 * Thumbnails shown in slots 1 to 3. DealFileCallback recycles the old one when a new image
	 * replaces it, and sendCallback recycles all three after a successful send.
	 */
	private Bitmap bmp1, bmp2, bmp3;
	private Button btnType;
	private ImageView imgvNext;
	private ImageView imgvHots1, imgvHots2, imgvHots3;
	private PopupWindow popupWindow;// 弹窗容器

	/**
	 * Category sent with the feedback; only the two popup entries change it.
	 */
	private int iCurrType = TYPE_USER_EXPERIENCE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_contact_us);
		setPage(20);
		lySupport = (ImeLineLayout) findViewById(R.id.lySupport);
		lySupport.setOnImeChangeListen(new ImeLineLayout.ImeChangeListen() {
			@Override
			public void imeChange(boolean bShow) {
			}
		});
		// 标题
		final TextView tvTitleChat = (TextView) findViewById(R.id.tvTitle);
		tvTitleChat.setText(R.string.STR_FEEDBACK);

		// 内容输入
		etModify = (EditText) findViewById(R.id.etSupport);
		etModify
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						LIMIT_SUPPORT_LEN) });
		tvLeft = (TextView) findViewById(R.id.tvSupportLeft);
		String sTmp = getText(R.string.STR_MAX_LEN).toString();
		sTmp = sTmp.replace("%s", String.valueOf(LIMIT_SUPPORT_LEN));
		tvLeft.setText(sTmp);

		imgvNext = (ImageView) findViewById(R.id.imgvNext);
		imgvNext.setVisibility(View.GONE);
		imgvNext.setImageResource(R.drawable.btn_nextandclose);
		imgvNext.setOnClickListener(this);

		final ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);

		final Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);

		btnType = (Button) findViewById(R.id.btnType);
		btnType.setOnClickListener(this);
		iCurrType = TYPE_USER_EXPERIENCE;

		// 热点1
		imgvHots1 = (ImageView) findViewById(R.id.imgvHots1);
		imgvHots1.setOnClickListener(this);
		imgvHots1.setImageResource(R.drawable.mechat_btn_support_add);
		// Tag 0 marks an empty slot showing the add icon; tag 1 marks a loaded image. isAdd reads
		// this tag when submitting.
		imgvHots1.setTag(0);

		// 热点2
		imgvHots2 = (ImageView) findViewById(R.id.imgvHots2);
		imgvHots2.setOnClickListener(this);
		imgvHots2.setImageResource(R.drawable.mechat_btn_support_add);
		imgvHots2.setTag(0);

		// 热点3
		imgvHots3 = (ImageView) findViewById(R.id.imgvHots3);
		imgvHots3.setOnClickListener(this);
		imgvHots3.setImageResource(R.drawable.mechat_btn_support_add);
		imgvHots3.setTag(0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MeChatApp.mInstance.HideKeyboard(etModify);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bmp1 = null;
		bmp2 = null;
		bmp3 = null;
	}

	/**
	 * iType becomes the request code, which onActivityResult passes to DealFileCallback to choose
	 * the slot. The size is read here because the view has been laid out by the time it is
	 * clicked.
	 */
	public void startFileManage(final int iType) {
		iImageWidth = imgvHots1.getWidth();
		iImageHeight = imgvHots1.getHeight();

		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, iType);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {

		case R.id.btnType:
			showPopu(btnType);
			break;

		case R.id.imgvHots1:
			startFileManage(1);
			break;

		case R.id.imgvHots2:
			startFileManage(2);
			break;

		case R.id.imgvHots3:
			startFileManage(3);
			break;

		case R.id.btnSubmit:
			// Hides the keyboard before the progress dialog may appear.
			MeChatApp.mInstance.HideKeyboard(etModify);
			GotoServer();
			break;

		case R.id.tvDownType1:
			btnType.setText(R.string.STR_SUPPORT_TYPE1);
			iCurrType = TYPE_USER_EXPERIENCE;
			Hide();
			break;

		case R.id.tvDownType2:
			btnType.setText(R.string.STR_SUPPORT_TYPE2);
			iCurrType = TYPE_USER_INTERFACE;
			Hide();
			break;

		case R.id.imgvBack:
			MeChatApp.mInstance.HideKeyboard(v);
			finish();
			break;

		case R.id.imgvNext: {
			MeChatApp.mInstance.HideKeyboard(etModify);
			imgvNext.setVisibility(View.GONE);
			break;
		}
		default:
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick, or a result without a URI, leaves the slot unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (data == null) {
			return;
		}

		final Uri uri = data.getData();
		if (uri == null) {
			return;
		}

		DealFileCallback(uri, requestCode);
	}

	/**
	 * Works in two passes. The source is decoded within a 960 by 960 bound and written as JPEG at
	 * quality 100 to "<n>.png" in the support directory. That file is then decoded again at the
	 * slot's size for display.
	 */
	private void DealFileCallback(final Uri uri, final int iType) {
		ImageView imgTmp = null;
		Bitmap bmpSrc = null;
		switch (iType) {
		case 1: {
			imgTmp = imgvHots1;
			bmpSrc = bmp1;
			break;
		}
		case 2: {
			imgTmp = imgvHots2;
			bmpSrc = bmp2;
			break;
		}
		case 3: {
			imgTmp = imgvHots3;
			bmpSrc = bmp3;
			break;
		}
		// Request codes other than 1 to 3 are ignored.
		default:
			return;
		}

		File fileDes = new File(getSupportDir(), String.valueOf(iType)
				+ ".png");
		Bitmap bmpTmp = null;
		FileOutputStream fos = null;
		try {
			String scheme = uri.getScheme();
			if ("file".equals(scheme)) {
				bmpTmp = Common.LoadBitmapSample(new File(uri.getPath()), 960,
						960);
				if (bmpTmp == null) {
					return;
				}

				// Removes the slot's earlier file so the new image replaces it.
				if (fileDes.exists()) {
					fileDes.delete();
				}

				fos = new FileOutputStream(fileDes);
				bmpTmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				MeChatApp.mInstance.RecycleBitmap(bmpTmp);
			} else if ("content".equals(scheme)) {
				bmpTmp = Common.LoadBitmapSample(getApplication(), uri, 960,
						960);
				if (bmpTmp == null) {
					return;
				}

				if (fileDes.exists()) {
					fileDes.delete();
				}

				fos = new FileOutputStream(fileDes);
				bmpTmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				MeChatApp.mInstance.RecycleBitmap(bmpTmp);
			} else {
				return;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// 按控件尺寸重新加载缩略图
		try {
			bmpTmp = Common.LoadBitmapSample(fileDes, iImageWidth, iImageHeight);
		} catch (IOException e) {
			bmpTmp = null;
			e.printStackTrace();
		}

		// If the reload fails, the slot is emptied: the file is deleted and the add icon and tag 0
		// are restored. The old bitmap is still recycled below, and the field becomes null.
		if (bmpTmp == null) {
			fileDes.delete();
			imgTmp.setImageResource(R.drawable.mechat_btn_support_add);
			imgTmp.setTag(0);
		} else {
			imgTmp.setImageBitmap(bmpTmp);
			imgTmp.setTag(1);
		}

		// The old thumbnail is recycled only after the view shows the new image or the icon, so
		// the view never draws a recycled bitmap.
		if (bmpSrc != null) {
			if (!bmpSrc.isRecycled()) {
				MeChatApp.mInstance.RecycleBitmap(bmpSrc);
			}
		}

		switch (iType) {
		case 1: {
			bmp1 = bmpTmp;
			break;
		}
		case 2: {
			bmp2 = bmpTmp;
			break;
		}
		case 3: {
			bmp3 = bmpTmp;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Returns true only when the tag is the Integer 1; a null view or any other tag gives false.
	 */
	private boolean isAdd(final View view) {
		if (view == null) {
			return false;
		}

		if (view.getTag() instanceof Integer) {
			int i = (Integer) view.getTag();
			if (i == 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Whitespace-only text counts as empty and shows a prompt instead of sending. Files are added
	 * in slot order, only for slots tagged 1 whose file still exists. The progress dialog appears
	 * only if the service accepts the request, and sendCallback hides it.
	 */
	private void GotoServer() {
		final String sText = etModify.getText().toString().trim();
		final int iLen = sText.length();

		if (iLen < 1) {
			MeChatApp.mInstance.showToast(R.string.STR_INPUT_CONTENT);
			return;
		}

		final ArrayList<String> lsFile = new ArrayList<String>();

		// 热点1
		if (isAdd(imgvHots1)) {
			final File fileSrc = new File(getSupportDir(), String.valueOf(1)
					+ ".png");
			if (fileSrc.exists()) {
				lsFile.add(fileSrc.toString());
			}
		}

		// 热点2
		if (isAdd(imgvHots2)) {
			final File fileSrc = new File(getSupportDir(), String.valueOf(2)
					+ ".png");
			if (fileSrc.exists()) {
				lsFile.add(fileSrc.toString());
			}
		}

		// 热点3
		if (isAdd(imgvHots3)) {
			final File fileSrc = new File(getSupportDir(), String.valueOf(3)
					+ ".png");
			if (fileSrc.exists()) {
				lsFile.add(fileSrc.toString());
			}
		}

		// Without a bound service the submit ends silently, with no message.
		if (mService == null) {
			return;
		}

		if (mService.enQueueFeedBack(iCurrType, sText, lsFile, true)) {
			MeChatApp.mInstance.ShowProgressDialog(this);
		}
	}

	/**
	 * A nonzero state means success: the slots, bitmaps and text are reset. State 0 shows an error
	 * and keeps everything, so the user can submit again.
	 */
	@Override
	public void sendCallback(int iState, Object msg) {
		MeChatApp.mInstance.HideProgressDialog();

		if (iState != 0) {
			MeChatApp.mInstance.showToast(R.string.STR_SUPPORT_SUCC);
			imgvHots1.setImageResource(R.drawable.mechat_btn_support_add);
			imgvHots1.setTag(0);
			imgvHots2.setImageResource(R.drawable.mechat_btn_support_add);
			imgvHots2.setTag(0);
			imgvHots3.setImageResource(R.drawable.mechat_btn_support_add);
			imgvHots3.setTag(0);

			MeChatApp.mInstance.RecycleBitmap(bmp1);
			bmp1 = null;
			MeChatApp.mInstance.RecycleBitmap(bmp2);
			bmp2 = null;
			MeChatApp.mInstance.RecycleBitmap(bmp3);
			bmp3 = null;

			etModify.setText("");
		} else {
			MeChatApp.mInstance.showToast(R.string.STR_SNED_ABNORMAL);
		}
	}

	/**
	 * Builds "<external storage>/imes/support" on every call and creates the directories if they
	 * are missing.
	 */
	public static String getSupportDir() {
		final StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
		sbTmp.append(Environment.getExternalStorageDirectory().toString())
				.append("/").append("imes").append("/")
				.append(SUPPORT_DIR);
		File file = new File(sbTmp.toString());
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.toString();
	}

	/**
	 * The popup is built once, on first use, with the button's width at that moment. Being
	 * focusable and touchable outside, it closes when the user taps elsewhere. Its two entries
	 * call onClick, which sets the category and calls Hide.
	 */
	private void showPopu(View viewParent) {
		if (popupWindow == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.mechat_support_popu_men, null);
			popupWindow = new PopupWindow(view, btnType.getWidth(),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			Drawable drawable = getResources().getDrawable(
					R.drawable.mechat_support_menu_bg);
			popupWindow.setBackgroundDrawable(drawable);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);

			TextView tvDownType1 = (TextView) view
					.findViewById(R.id.tvDownType1);
			tvDownType1.setOnClickListener(this);

			TextView tvDownType2 = (TextView) view
					.findViewById(R.id.tvDownType2);
			tvDownType2.setOnClickListener(this);

		}
		popupWindow.showAsDropDown(viewParent);
	}

	/**
	 * Does nothing if the popup has never been created.
	 */
	public void Hide() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
}
