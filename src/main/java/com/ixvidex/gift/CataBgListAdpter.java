/*
 * Fills a grid of background categories; each cell shows a thumbnail cut into a bordered oval, the
 * category name and a shortened hit count. A thumbnail is looked up first in the app-wide bitmap
 * memory cache, keyed by the file name taken from the icon URL. On a miss it is decoded from a
 * small file on disk, sized to one third of the screen width. If that file is absent, the download
 * listener is asked for it and a shared default thumbnail is shown instead. removeAllBmp drops
 * these cached thumbnails, and a recycle callback from the image view redraws the list so lost
 * bitmaps are reloaded.
 */
package com.ixvidex.gift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvidex.costom.GifGatherImageView;
import com.ixvidex.gift.CataBgMainAdpter.BgCata;
import com.ixvidex.gift.CataBgMainAdpter.ChatBg;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.InterfaceImageViewRecycleCb;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatNotify;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CataBgListAdpter extends BaseAdapter {
	private Context context;
	private List<BgCata> lsBgCatas = null;
	private OnCataPicDownloadListen onCataPicDownloadListen;
	private LayoutInflater la;
	private int iAction;
	private Bitmap bmpDefault;
	/**
	 * Square tile size in pixels, used both for decoding samples and as the exact size of every
	 * rounded thumbnail.
	 */
	private int iWidth, iheight;
	
	public CataBgListAdpter(Context context, ArrayList<BgCata> lsCatas,
			int iAction) {
		this.context = context;
		this.lsBgCatas = lsCatas;
		this.iAction = iAction;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Screen width minus the grid spacing (iSpage dp converted to pixels), split across three
		// columns; with a 1080 px screen, density 3 and iSpage 10 this gives (1080 - 30) / 3 = 350
		// px.
		iWidth = (dm.widthPixels - (int) (dm.density * GifGatherImageView.iSpage)) / 3;
		iheight = iWidth;
	}
	
	/**
	 * Returns the live field if it has not been recycled, then tries the shared cache under the
	 * class's simple name, and only then decodes and rounds the resource, so all adapters can
	 * share one default image.
	 */
	Bitmap getDefaultBitmap() {
		if(bmpDefault != null && !bmpDefault.isRecycled()) return bmpDefault;
		bmpDefault = getBitmapFromMemCache(getClass().getSimpleName());
		if(bmpDefault == null || bmpDefault.isRecycled()) {
			bmpDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumb_default_2);
			// The rounding step recycles the decoded resource on success, so only the rounded copy
			// is kept and cached.
			bmpDefault = GetRoundedCornerBitmap(bmpDefault);
			if(bmpDefault != null) {
				addBitmapToMemoryCache(getClass().getSimpleName(), bmpDefault);
			}
		}
		return bmpDefault;
	}
	
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return MeChatApp.mInstance.getBitmapFromMemCache(key);
	}
	
	@Override
	public int getCount() {
		return lsBgCatas.size();
	}

	@Override
	public BgCata getItem(int position) {
		return lsBgCatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			la = LayoutInflater.from(context);
			view = la.inflate(R.layout.mechat_bg_gather_item, null);
		}
		BgCata bgInfo = lsBgCatas.get(position);
		if (bgInfo != null) {
			GifGatherImageView himgvChat = (GifGatherImageView) view
					.findViewById(R.id.himgvChat);
			himgvChat.setRecycleCb(interfaceImageViewRecycleCb);
			
			TextView tvBgName = (TextView) view.findViewById(R.id.tvBgName);

			TextView tvBgHits = (TextView) view.findViewById(R.id.tvBgHits);
			Bitmap bmp = null;
			String sIcon = Common.getNameFromeUrl(bgInfo.sIconUrl);
			// A null or empty name skips the cache lookup.
			if(sIcon != null && sIcon.length() >= 1) bmp = getBitmapFromMemCache(sIcon);
			if (bmp == null) {
				// Only a null name falls straight back to the default; an empty name still goes on
				// to the disk path.
				if(sIcon == null) {
					bmp = getDefaultBitmap();
				} else {
					String sPath = ChatBg.getChatBgSmallPath(sIcon, iAction);
					File file = new File(sPath);
					if (file.exists()) {
						try {
							bmp = Common.LoadBitmapSample(file, iWidth, iheight);
							if (bmp != null) {
								bmp = GetRoundedCornerBitmap(bmp);
								// Cached under the icon name, so the next getView for this cell
								// skips the disk read.
								addBitmapToMemoryCache(sIcon, bmp);
							} else {
								bmp = getDefaultBitmap();
							}
						} catch (Exception e) {
							bmp = getDefaultBitmap();
							// After a failed decode the icon URL is blanked and the default image
							// is shown for this pass.
							bgInfo.sIconUrl = "";
							e.printStackTrace();
						}
					} else {
						// The download is requested each time this cell is built while the file is
						// still missing; without a listener only the default image appears.
						if (onCataPicDownloadListen != null) {
							onCataPicDownloadListen.onDownload(bgInfo.sIconUrl,
									sIcon);
						}
						bmp = getDefaultBitmap();
					}
				}
			}
			himgvChat.setImageBitmap(bmp);
			tvBgName.setText(bgInfo.sName);
			String sText = null;
			// Integer division truncates: 12345 hits shows "12k", 2500000 shows "2m", and exactly
			// 5000 still shows "5000".
			if (bgInfo.iHits > 5000 && bgInfo.iHits <= 999999) {
				sText = String.valueOf(bgInfo.iHits / 1000) + "k "
						+ view.getContext().getString(R.string.STR_HITS);
			} else if (bgInfo.iHits > 999999) {
				sText = String.valueOf(bgInfo.iHits / 1000000) + "m "
						+ view.getContext().getString(R.string.STR_HITS);
			} else {
				sText = String.valueOf(bgInfo.iHits) + " "
						+ view.getContext().getString(R.string.STR_HITS);
			}
			tvBgHits.setText(sText);
		}
		return view;
	}

	public void setOnCataPicDownloadListen(
			OnCataPicDownloadListen onCataPicDownloadListen) {
		this.onCataPicDownloadListen = onCataPicDownloadListen;
	}
	
	public interface OnCataPicDownloadListen {
		public void onDownload(String sUrl, String sName);
	}
	
	/**
	 * Removes each item's thumbnail from the app cache; the default image stored under the class
	 * name is left in place.
	 */
	public void removeAllBmp() {
		if(lsBgCatas != null) {
			for(BgCata bgInfo : lsBgCatas) {
				String sName = Common.getNameFromeUrl(bgInfo.sIconUrl);
				if(sName != null) {
					MeChatApp.mInstance.removeBitmap(sName);
				}
			}
		}
	}
	
	/**
	 * Draws a black oval inset by 4 dp on a transparent tile, then draws the source stretched over
	 * the whole tile through the mask transfer mode, then adds the border. The input is recycled
	 * on success, and on an exception the input itself is returned, so callers must use only the
	 * returned bitmap.
	 */
	public Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(iWidth, iheight, Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.BLACK);
			int iSpace = (int) (4 * MeChatApp.mInstance.fDp);
			RectF localRectF = new RectF(iSpace, iSpace, iWidth
					- iSpace, iheight - iSpace);
			canvas.drawOval(localRectF, paint);
			paint.setXfermode(ChatNotify.MASK_XFERMODE);
			final Rect src = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final Rect dst = new Rect(0, 0, iWidth, iheight);
			canvas.drawBitmap(bitmap, src, dst, paint);
			drawBorder(canvas, iWidth, iheight);
			bitmap.recycle();
		} catch (Exception e) {
			output = bitmap;
		}
		return output;
	}
	
	/**
	 * The stroke rectangle is inset by half the stroke width, so the ring lies inside the tile;
	 * with fDp 3 the stroke is 12 px, centred 6 px in, and covers the outer 12 px, exactly the
	 * margin left by the 12 px oval inset.
	 */
	private void drawBorder(Canvas canvas, int width, int height) {
		if (canvas != null) {
			int iColor = context.getResources().getColor(R.color.COLOR_CHAT_BG_BRODER);
			int iSpace = (int) (4 * MeChatApp.mInstance.fDp);
			Paint mBorderPaint = new Paint();
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setColor(iColor);
			mBorderPaint.setStrokeWidth(iSpace);
			RectF localRectF = new RectF(iSpace / 2, iSpace / 2,
					width - iSpace / 2, height - iSpace / 2);
			canvas.drawOval(localRectF, mBorderPaint);
		}
	}
	
	/**
	 * When a cell's image view reports a recycle, the whole list is redrawn so getView reloads or
	 * re-downloads the lost bitmaps.
	 */
	InterfaceImageViewRecycleCb interfaceImageViewRecycleCb = new InterfaceImageViewRecycleCb() {
		@Override
		public void recycleCb(View v) {
			notifyDataSetChanged();
		}
	};
}
