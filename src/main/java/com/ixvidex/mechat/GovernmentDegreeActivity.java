package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.talk1.R;

import java.io.File;
import java.io.IOException;

/**
 * Step after a photo is picked for a wall post. The photo is shown upright (its EXIF rotation
 * applied) and can be turned by 90 degrees; OK returns the "path" of the picture to post. The
 * post is made from the pixels alone, so a turned photo is written to a new file.
 */
public class GovernmentDegreeActivity extends BaseActivity implements View.OnClickListener {

	private String sPath;
	private Bitmap bitmap;
	private Bitmap bmpShow;
	private ImageView imgvDegree;
	private int iDegree = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_government_degree);

		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_ADJUST_PHOTO);
		findViewById(R.id.btnRotate).setOnClickListener(this);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
		imgvDegree = (ImageView) findViewById(R.id.imgvDegree);

		sPath = getIntent().getStringExtra("path");
		try {
			// The same size the post compresses to.
			bitmap = Common.LoadBitmapSample(new File(sPath), 960, 960);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			MeChatApp.mInstance.showToast(R.string.STR_LOAD_BITMAP_ERROR);
			finish();
			return;
		}
		iDegree = Common.readPictureDegree(sPath);
		show();
	}

	private void show() {
		Bitmap bmpOld = bmpShow;
		Matrix matrix = new Matrix();
		matrix.postRotate(iDegree);
		bmpShow = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		imgvDegree.setImageBitmap(bmpShow);
		if (bmpOld != null && bmpOld != bitmap && bmpOld != bmpShow) {
			bmpOld.recycle();
		}
	}

	/**
	 * The original path when the pixels need no turning, else a JPEG of the turned photo beside the
	 * wall post's camera photos; null when that cannot be written.
	 */
	private String savePhoto() {
		if (iDegree == 0) {
			return sPath;
		}
		File file = new File(Environment.getExternalStorageDirectory() + "/" + GovernmentAcitivity.dir + "/.Government/photo/" + Common.generateUUID() + ".jpg");
		return Common.saveJpeg(bmpShow, file) ? file.getPath() : null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgvBack:
			finish();
			break;
		case R.id.btnRotate:
			iDegree = (iDegree + 90) % 360;
			show();
			break;
		case R.id.btnConfirm:
			String sNewPath = savePhoto();
			if (sNewPath == null) {
				MeChatApp.mInstance.showToast(R.string.STR_ADD_PHOTO_FAIL);
				break;
			}
			Intent intent = new Intent();
			intent.putExtra("path", sNewPath);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imgvDegree.setImageBitmap(null);
		MeChatApp.mInstance.RecycleBitmapIm(bmpShow);
		MeChatApp.mInstance.RecycleBitmapIm(bitmap);
	}
}
