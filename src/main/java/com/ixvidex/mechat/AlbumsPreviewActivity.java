/*
 * Shows one picture full screen in a zoomable GestureImageView. The picture comes from a local
 * file path or a URL, and the screen reports the user's choice to the caller. The starting Intent
 * must carry "path" and "action", and may carry "isUrl" and "channelCate". onCreate reads these
 * extras, adjusts the buttons and title for the mode, then calls Show. Show picks a Picasso load,
 * a sampled file decode or a rotated decode, and falls back to setDefault when no picture can be
 * shown. Every exit sets RESULT_OK with a "state" extra, so callers tell cancel, back and send
 * apart by that extra rather than by the result code.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.talk1.R;
import com.polites.android.GestureImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AlbumsPreviewActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Values the caller passes in the "action" extra; the avatar and banner modes only view the
	 * picture, while the preview mode also offers cancel and send.
	 */
	public final static int ACTION_PIC_PEREVIE = 0;
	public final static int ACTION_PIC_AVATAR = 1;
	public final static int ACTION_PIC_BANNER = 2;
	private int iCurrAction = ACTION_PIC_PEREVIE;

	/**
	 * Values returned in the "state" extra of the result Intent.
	 */
	public final static int STATE_CANCEL = 0;
	public final static int STATE_BACK = 1;
	public final static int STATE_SEND = 2;

	private GestureImageView gimPreview;

	/**
	 * Last bitmap decoded here, recycled in onDestroy.
	 */
	private Bitmap bitmap = null;
	/**
	 * Kept in a field because Picasso holds targets only weakly, so a target held only by a local
	 * could be collected before its callback runs.
	 */
	private Target mTarget = null;
	private boolean isUrl = false;
	/**
	 * -1 means no "channelCate" extra was given; setDefault then uses the built-in default
	 * drawables instead of the category ones.
	 */
	private int iChannelCategroy = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mechat_albums_preview);
		// The page number is stored by BaseActivity and passed to the app's UI socket listener
		// registration in onResume.
		setPage(60);

		Intent intent = getIntent();
		if (intent == null || !intent.hasExtra("path")
				|| !intent.hasExtra("action")) {
			finish();
			return;
		}
		iCurrAction = intent.getIntExtra("action", ACTION_PIC_PEREVIE);
		String sPath = intent.getStringExtra("path");
		// An empty path is accepted in avatar and banner modes, because Show then falls through to
		// setDefault and draws the mode's default picture.
		if ((sPath == null || sPath.length() < 1)
				&& iCurrAction == ACTION_PIC_PEREVIE) {
			finish();
			return;
		}
		if (intent.hasExtra("isUrl")) {
			isUrl = intent.getBooleanExtra("isUrl", false);
		}
		if (intent.hasExtra("channelCate")) {
			iChannelCategroy = intent.getIntExtra("channelCate", -1);
		}
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_SEND_PHOTO);

		FrameLayout llTitle1 = (FrameLayout) findViewById(R.id.llTitle1);
		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		imgvBack.setVisibility(View.VISIBLE);

		Button btnCancel = (Button) findViewById(R.id.btnAlbumsCancel);
		btnCancel.setOnClickListener(this);
		Button btnSend = (Button) findViewById(R.id.btnAlbumsSend);
		btnSend.setOnClickListener(this);

		switch (iCurrAction) {
		case ACTION_PIC_PEREVIE:
			break;
		case ACTION_PIC_AVATAR:
		case ACTION_PIC_BANNER:
			// In these modes only the back arrow or back key can close the screen, so the result
			// is always STATE_BACK.
			btnCancel.setVisibility(View.GONE);
			btnSend.setVisibility(View.GONE);

			llTitle1.setBackgroundResource(R.color.COLOR_BLACK);
			if (iCurrAction == ACTION_PIC_AVATAR) {
				tvTitle.setText(R.string.STR_PROFILE_IMAGE_TITLE);
			} else {
				tvTitle.setText(R.string.STR_PROFILE_BANNER_TITLE);
			}
			break;
		default:
			break;
		}

		gimPreview = (GestureImageView) findViewById(R.id.gimPreview);
		Show(sPath);
	}

	/**
	 * With a URL and a known category the category's default icon or banner resource is shown.
	 * Otherwise a default drawable is decoded, but only when no bitmap is held yet and the mode is
	 * avatar or banner. In preview mode nothing is drawn here.
	 */
	public void setDefault() {
		if (isUrl && iChannelCategroy != -1) {
			int iRes = 0;
			if (iCurrAction == ACTION_PIC_AVATAR) {
				iRes = GovernmentAdapter.getDefaultIcon(iChannelCategroy);
			} else {
				iRes = GovernmentAdapter.getDefaultBanner(iChannelCategroy);
			}
			gimPreview.setImageResource(iRes);
		} else {
			if (bitmap == null) {
				switch (iCurrAction) {
				case ACTION_PIC_AVATAR:
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.default_person);
					if (bitmap != null)
						gimPreview.setImageBitmap(bitmap);
					break;
				case ACTION_PIC_BANNER:
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.default_profile_banner);
					if (bitmap != null)
						gimPreview.setImageBitmap(bitmap);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Each successful local-file branch returns early. A missing file, an empty path, an
	 * IOException or the URL branch all reach setDefault at the end.
	 */
	public void Show(String sPath) {
		if (sPath != null && sPath.length() > 0) {
			if (isUrl) {
				mTarget = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
						gimPreview.setImageBitmap(bmp);
					}
					
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						gimPreview.setImageDrawable(errorDrawable);
					}
					
					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						gimPreview.setImageDrawable(placeHolderDrawable);
					}
				};
				if (iCurrAction == ACTION_PIC_AVATAR) {
					int iRes = GovernmentAdapter
							.getDefaultIcon(iChannelCategroy);
					// Avatars are requested center-cropped at 300x300 and other modes at 640x640,
					// with the category default as both the placeholder and the error image.
					Common.getRequestCreator(this, sPath).centerCrop()
							.resize(300, 300)
							.placeholder(iRes).error(iRes).into(mTarget);
				} else {
					int iRes = GovernmentAdapter
							.getDefaultBanner(iChannelCategroy);
					Common.getRequestCreator(this, sPath).centerCrop()
							.resize(640, 640)
							.placeholder(iRes).error(iRes).into(mTarget);
				}
			} else {
				// A path that does not name an existing file skips all decoding and goes to
				// setDefault.
				File fileSrc = new File(sPath);
				if (fileSrc.exists()) {
					int iDegree = Common.readPictureDegree(sPath);
					if (iDegree == 0) {
						try {
							// Unrotated photos are loaded sampled against 1080x1920 bounds and
							// shown as they are.
							bitmap = Common.LoadBitmapSample(fileSrc,
									1080, 1920);
							if (bitmap != null)
								gimPreview.setImageBitmap(bitmap);
							return;
						} catch (IOException e) {
							MeChatApp.mInstance
									.showToast(R.string.STR_LOAD_BITMAP_ERROR);
							e.printStackTrace();
						}
					} else {
						Matrix matrix = new Matrix();
						matrix.postRotate(iDegree);
						try {
							// In the rotated path this first sampled load only confirms that the
							// file decodes; its result is replaced by the decode below.
							bitmap = Common.LoadBitmapSample(fileSrc,
									1080, 1920);
							if (bitmap == null) {
								MeChatApp.mInstance
										.showToast(R.string.STR_LOAD_BITMAP_ERROR);
								setDefault();
								return;
							}
							InputStream fis = new FileInputStream(fileSrc);
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inTempStorage = new byte[100 * 1024];
							opts.inPreferredConfig = Bitmap.Config.RGB_565;
							opts.inPurgeable = true;
							// A sample size of 4 keeps a quarter of the width and height, so a
							// 4000x3000 photo decodes to 1000x750, stored in RGB_565 at two bytes
							// per pixel.
							opts.inSampleSize = 4;
							opts.inInputShareable = true;
							try {
								bitmap = BitmapFactory.decodeStream(fis,
										null, opts);
							} finally {
								fis.close();
							}
							if (bitmap != null) {
								// Applies the EXIF rotation read above. For example, a 90 degree
								// value turns the 1000x750 decode into 750x1000, with filtering
								// on.
								bitmap = Bitmap.createBitmap(bitmap, 0, 0,
										bitmap.getWidth(), bitmap.getHeight(),
										matrix, true);
								gimPreview.setImageBitmap(bitmap);
							}
							return;
						} catch (IOException e) {
							MeChatApp.mInstance
									.showToast(R.string.STR_LOAD_BITMAP_ERROR);
							e.printStackTrace();
						}
					}
				}
			}
		}
		setDefault();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnAlbumsCancel: {
			Intent data = new Intent();
			data.putExtra("state", STATE_CANCEL);
			setResult(RESULT_OK, data);
			finish();
		}
			break;
		case R.id.btnAlbumsSend: {
			Intent data = new Intent();
			data.putExtra("state", STATE_SEND);
			setResult(RESULT_OK, data);
			finish();
		}
			break;
		case R.id.imgvBack: {
			Intent data = new Intent();
			data.putExtra("state", STATE_BACK);
			setResult(RESULT_OK, data);
			finish();
		}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the back key is consumed; other keys return false so they are handled elsewhere.
		boolean bHandle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("state", STATE_BACK);
			setResult(RESULT_OK, data);
			finish();
			bHandle = true;
		}
		return bHandle;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the bitmap still held in the field is recycled.
		if (bitmap != null) {
			MeChatApp.mInstance.RecycleBitmap(bitmap);
		}
	}
}
