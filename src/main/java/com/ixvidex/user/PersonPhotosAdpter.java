/*
 * Binds PhotoInfo items to item views, each showing an add button, a tip placeholder or the photo
 * itself. A photo is looked up first in the app-wide memory cache, then as a file in sPhotoPath
 * named after its URL, decoded down to the photo view width. If neither source has it, the item is
 * marked unfinished, the listener is asked to download it and a default image is shown. Overlay
 * widgets show either a spinner or an upload percentage, depending on iEditType.
 */
package com.ixvidex.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.costom.LoadingImage;
import com.ixvidex.costom.PhotoView;
import com.ixvidex.friend.FriendExtensionInfo.PhotoInfo;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PersonPhotosAdpter extends BaseAdapter
{
	private LayoutInflater				la;

	private ArrayList<PhotoInfo>		lsPhotos;

	/**
	 * Directory of photo files, each named by Common.getNameFromeUrl of its URL.
	 */
	private String						sPhotoPath;

	private OnPhotoDownloadListen		onPhotoDownloadListen;

	/**
	 * Read once from PhotoView and used as both width and height for the sampled decode.
	 */
	private int							iWidth;
	
	private int							iBorderColor;

	public PersonPhotosAdpter(Context context, ArrayList<PhotoInfo> lsPhotos, String sDir,
			OnPhotoDownloadListen onPhotoDownloadListen)
	{
		la = LayoutInflater.from(context);
		this.lsPhotos = lsPhotos;
		this.sPhotoPath = sDir;
		this.onPhotoDownloadListen = onPhotoDownloadListen;
		this.iWidth = PhotoView.getPhotoViewWidth();
		iBorderColor = context.getResources().getColor(R.color.COLOR_PHOTO_BORDER);
	}

	public ArrayList<PhotoInfo> getList()
	{
		return lsPhotos;
	}

	/**
	 * Keeps the caller's list itself, not a copy, and redraws.
	 */
	public void refresh(ArrayList<PhotoInfo> lsPhoto)
	{
		lsPhotos = null;
		lsPhotos = lsPhoto;
		notifyDataSetChanged();
	}

	public int getCount()
	{
		// lsPhotos must not be null, since size() is called on it directly.
		return lsPhotos.size();
	}

	public PhotoInfo getItem(int position)
	{
		return lsPhotos.get(position);
	}

	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are not stable across a refresh.
		return position;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key)
	{
		return MeChatApp.mInstance.getBitmapFromMemCache(key);
	}
	
	/**
	 * Decodes the default gallery image once and keeps it in the shared cache under a fixed key,
	 * so every item reuses the same bitmap.
	 */
	public Bitmap getDefaultIcon(View view)
	{
		String sName = "photoview_default";
		Bitmap bmp = getBitmapFromMemCache(sName);
		if (bmp == null)
		{
    		bmp = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.default_gallery_photo);
    		addBitmapToMemoryCache(sName, bmp);
		}
		return bmp;
	}

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = la.inflate(R.layout.mechat_photo_item, parent, false);
		}

		PhotoInfo photoInfo = lsPhotos.get(position);
		// The view tag holds the bound PhotoInfo, so code holding the item view can recover its
		// data.
		convertView.setTag(photoInfo);
		ImageView pvPhoto = (ImageView) convertView.findViewById(R.id.pvPhoto);
		LoadingImage imgvPhotoLoading = (LoadingImage) convertView.findViewById(R.id.imgvPhotoLoading);
		TextView tvPhotoPercent = (TextView) convertView.findViewById(R.id.tvPhotoPercent);
		TextView tvPhotoTips = (TextView) convertView.findViewById(R.id.tvPhotoTips);
		tvPhotoTips.setVisibility(View.GONE);
		if (photoInfo != null)
		{
			Bitmap bmp = null;
			// -1 marks the "add photo" item
			if (photoInfo.iPhotoId == -1)
			{
				String sName = "photoview_default_ADD";
				bmp = getBitmapFromMemCache(sName);
				if (bmp == null)
				{
					bmp = BitmapFactory.decodeResource(convertView.getResources(), R.drawable.btn_addphoto_gallery);
					addBitmapToMemoryCache(sName, bmp);
				}
				pvPhoto.setImageBitmap(bmp);
			}
			// placeholder item that shows the tip text
			else if (photoInfo.iPhotoId == -16777215)
			{
				bmp = getDefaultIcon(convertView);
				pvPhoto.setImageBitmap(bmp);
				tvPhotoTips.setVisibility(View.VISIBLE);
			}
			else
			{
				if (photoInfo.sUrl != null && photoInfo.sUrl.length() >= 1)
				{
					String sName = Common.getNameFromeUrl(photoInfo.sUrl);
		
					// Cache keys are file names, so a photo shown in several items is decoded only
					// once.
					bmp = getBitmapFromMemCache(sName);
					if (bmp == null)
					{
						File file = new File(sPhotoPath, sName);
						if (file.exists())
						{
							try
							{
								bmp = Common.LoadBitmapSampleEx2(file, iWidth, iWidth);
								addBitmapToMemoryCache(sName, bmp);
							}
							catch (IOException e)
							{
								bmp = null;
								e.printStackTrace();
							}
						}
						// Each bind of an item whose bitmap is still absent sends another download
						// request to the listener.
						if (bmp == null)
						{
							photoInfo.bFinish = false;
							if (onPhotoDownloadListen != null)
							{
								onPhotoDownloadListen.onDownload(photoInfo);
							}
							bmp = getDefaultIcon(convertView);
						}
					}
				}
				else
				{
					bmp = getDefaultIcon(convertView);
				}
				pvPhoto.setImageBitmap(bmp);
			}
			
			// Items with iEditType other than 0 or 2 show a spinner until bFinish is true. Types 0
			// and 2 show the upload percent instead, hidden at 100; for example, 37 shows "37%".
			if (photoInfo.iEditType != 2
					&& photoInfo.iEditType != 0)
			{
				if (photoInfo.bFinish == false)
				{
					// 处理显示
					tvPhotoPercent.setText("");
					imgvPhotoLoading.showLoading(true);
					tvPhotoPercent.setVisibility(View.VISIBLE);
					imgvPhotoLoading.setVisibility(View.VISIBLE);
				}
				else
				{
					imgvPhotoLoading.showLoading(false);
					tvPhotoPercent.setVisibility(View.GONE);
					imgvPhotoLoading.setVisibility(View.GONE);
				}
			}
			else
			{
				if (photoInfo.iPercent == 100)
				{
					tvPhotoPercent.setVisibility(View.GONE);
				}
				else
				{
					tvPhotoPercent.setVisibility(View.VISIBLE);
					tvPhotoPercent.setText(String.valueOf(photoInfo.iPercent) + "%");
				}
				imgvPhotoLoading.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Callback asked to fetch a photo that has no usable file yet. It receives the PhotoInfo with
	 * bFinish already set to false.
	 */
	public interface OnPhotoDownloadListen
	{
		public void onDownload(PhotoInfo stPhoto);
	}
}
