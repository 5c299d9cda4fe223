package com.ixvidex.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.io.File;
import java.io.IOException;

/**
 * Crop screen. It cuts the centre of the "input" picture at aspectX:aspectY, scales it to
 * outputX x outputY and shows the result; Save writes it as JPEG to the "outPut" path and returns
 * RESULT_OK. Callers read the file, not the result data. Input and output may be the same file.
 */
public class CropImage extends BaseActivity implements View.OnClickListener {

	private Bitmap bmpCrop;
	private String sOutput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_crop_image);

		Intent intent = getIntent();
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (intent.hasExtra("crop_title"))
			tvTitle.setText(intent.getStringExtra("crop_title"));
		else
			tvTitle.setText(R.string.STR_CROP_PHOTO);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);

		sOutput = intent.getStringExtra("outPut");
		try {
			bmpCrop = crop(intent.getStringExtra("input"), intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0),
					intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bmpCrop == null) {
			MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
			finish();
			return;
		}
		ImageView imgvCrop = (ImageView) findViewById(R.id.imgvCrop);
		imgvCrop.setImageBitmap(bmpCrop);
	}

	/**
	 * The picture turned upright by its EXIF rotation, cut to the largest centred region of the
	 * given aspect (the whole picture when an aspect side is 0) and scaled to the output size when
	 * both sides are set. Null when the picture cannot be decoded.
	 */
	private static Bitmap crop(String sInput, int iAspectX, int iAspectY, int iOutputX, int iOutputY) throws IOException {
		File file = new File(sInput);
		if (!file.exists()) {
			return null;
		}
		int iMax = Math.max(iOutputX, iOutputY);
		Bitmap bitmap = Common.LoadBitmapSample(file, iMax, iMax);
		if (bitmap == null) {
			return null;
		}
		int iDegree = Common.readPictureDegree(sInput);
		if (iDegree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(iDegree);
			bitmap = replace(bitmap, Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
		}

		int iWidth = bitmap.getWidth();
		int iHeight = bitmap.getHeight();
		int iCropWidth = iWidth;
		int iCropHeight = iHeight;
		if (iAspectX > 0 && iAspectY > 0) {
			if (iWidth * iAspectY > iHeight * iAspectX) {
				iCropWidth = iHeight * iAspectX / iAspectY;
			} else {
				iCropHeight = iWidth * iAspectY / iAspectX;
			}
		}
		bitmap = replace(bitmap, Bitmap.createBitmap(bitmap, (iWidth - iCropWidth) / 2, (iHeight - iCropHeight) / 2, iCropWidth, iCropHeight));
		if (iOutputX > 0 && iOutputY > 0) {
			bitmap = replace(bitmap, Bitmap.createScaledBitmap(bitmap, iOutputX, iOutputY, true));
		}
		return bitmap;
	}

	private static Bitmap replace(Bitmap bmpOld, Bitmap bmpNew) {
		if (bmpNew != bmpOld) {
			bmpOld.recycle();
		}
		return bmpNew;
	}

	private boolean save() {
		return Common.saveJpeg(bmpCrop, new File(sOutput));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btnSave:
			if (save()) {
				setResult(RESULT_OK);
				finish();
			} else {
				MeChatApp.mInstance.showToast(R.string.STR_EDIT_PHOTO_FAIL);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MeChatApp.mInstance.RecycleBitmapIm(bmpCrop);
	}
}
