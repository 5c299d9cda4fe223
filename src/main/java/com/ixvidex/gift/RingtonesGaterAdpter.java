/*
 * Shows a grid of catalog collections, each as an oval-masked thumbnail with its name and hit
 * count. For each cell, the thumbnail comes from the app-wide memory cache, keyed by the file name
 * taken from the icon URL. Failing that, it comes from a file in the gather folder, decoded at
 * cell size, masked and cached. Otherwise the listener is asked to download it while a default
 * image is shown. The cell size comes from the screen width, and GetRoundedCornerBitmap draws
 * every thumbnail at that size and recycles its input.
 */
package com.ixvidex.gift;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.ixvidex.costom.HalfImageView;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatNotify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** 歌曲集锦 图片成为椭圆形，进行遮罩操作 */
public class RingtonesGaterAdpter extends BaseAdapter{
    private LayoutInflater la;
    private Bitmap bmpDefault;
    private Context context;
    private int iWidth,iheight;
    
    private List<RingtonesDB.RingtonesCata> lsCatas = null;
    private OnGatherDownloadListen onGatherDownloadListen;
    
    public RingtonesGaterAdpter(Context context ,ArrayList<RingtonesDB.RingtonesCata> lsCatas) {
        this.context = context;
        this.lsCatas = lsCatas;
        
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A third of the screen width minus the spacing, for example 1080 px wide with a 30 px
        // spacing gives 350 and a height of 525.
        iWidth = (dm.widthPixels-(int)(dm.density*HalfImageView.iSpage))/3;
        iheight = (int)(iWidth*1.5);
        
        bmpDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumb_default_2);
        // The default image is masked once and shared by every cell; the decoded original is
        // recycled in the call.
        bmpDefault = GetRoundedCornerBitmap(bmpDefault);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Bitmap Cache
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
    }
    
    public Bitmap getBitmapFromMemCache(String key) {
        return MeChatApp.mInstance.getBitmapFromMemCache(key);
    }
    
    @Override
    public int getCount() {
        // A null list here throws, unlike RingtonesAdpter.
        return lsCatas.size();
    }

    @Override
    public RingtonesDB.RingtonesCata getItem(int position) {
        return lsCatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        
        if (view == null) {
            la = LayoutInflater.from(context);
            view = la.inflate(R.layout.mechat_bg_gather_item, null);
        }
        
        RingtonesDB.RingtonesCata ringtonesCata = lsCatas.get(position);
        if(ringtonesCata!=null){
            GifGatherImageView himgvChat = (GifGatherImageView)view.findViewById(R.id.himgvChat);
            TextView tvBgName = (TextView)view.findViewById(R.id.tvBgName);
            TextView tvBgHits = (TextView)view.findViewById(R.id.tvBgHits);

            String sIcon = Common.getNameFromeUrl(ringtonesCata.sIconUrl);
            Bitmap bmp = null;
            // An empty name skips the cache, and only a null name goes straight to the default
            // image; an empty one still reaches the file lookup.
            if(sIcon!=null && sIcon.length()>=1){
                bmp = getBitmapFromMemCache(sIcon);
            }
            if(bmp==null){
                if(sIcon==null){
                    bmp = bmpDefault;
                }else{
                    String sPath = RingtonesDB.getGatherPicPath(sIcon);
                    File file = new File(sPath);
                    if(file.exists()){
                        try {
                            bmp = Common.LoadBitmapSample(file,iWidth,iheight);
                            if(bmp!=null){
                                // The image is masked before it is cached, so cache hits need no
                                // further work.
                                bmp = GetRoundedCornerBitmap(bmp);
                                addBitmapToMemoryCache(sIcon, bmp);
                            }else{
                                bmp = bmpDefault;
                            }
                        } catch (IOException e) {
                            bmp = bmpDefault;
                            // On a read failure the default is shown and the URL is cleared.
                            ringtonesCata.sIconUrl = "";
                            e.printStackTrace();
                        }
                    }else{
                        // The listener gets the URL and the file name under which the image is
                        // looked up; once that file exists, a later getView loads it.
                        if(onGatherDownloadListen != null){
                            onGatherDownloadListen.onDownload(ringtonesCata.sIconUrl,sIcon);
                        }
                        bmp = bmpDefault;
                    } 
                }
            }
            himgvChat.setImageBitmap(bmp);
            tvBgName.setText(ringtonesCata.sName);
            String sText = null;
            // Same thresholds as RingtonesAdpter: 5001 shows as 5k and 1500000 as 1m.
            if (ringtonesCata.iHits > 5000 && ringtonesCata.iHits <= 999999){
                sText = String.valueOf(ringtonesCata.iHits/1000) + "k " + view.getContext().getString(R.string.STR_HITS);
            }else if (ringtonesCata.iHits > 999999) {
                sText = String.valueOf(ringtonesCata.iHits / 1000000) + "m " + view.getContext().getString(R.string.STR_HITS);
            }else{
                sText = String.valueOf(ringtonesCata.iHits) + " " + view.getContext().getString(R.string.STR_HITS);
            }
            tvBgHits.setText(sText);
        }

        return view;
    }
    
    public void setOnGatherDownloadListen(OnGatherDownloadListen mOnGatherDownloadListen){
        this.onGatherDownloadListen = mOnGatherDownloadListen;
    }
    
    public interface OnGatherDownloadListen {
        public void onDownload(String sUrl , String sName);
    }

    public void removeAllBmp(){
        // Uses the same file-name key as getView, so each collection's cached thumbnail is
        // dropped.
        if(lsCatas != null){
            for(RingtonesDB.RingtonesCata ringtonesCata:lsCatas){
                String sName = Common.getNameFromeUrl(ringtonesCata.sIconUrl);
                if(sName!=null) {
                    MeChatApp.mInstance.removeBitmap(sName);
                }
            }
        }
    }
    
    public Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = null;
        try {
            // Output is always the cell size, whatever the input's size.
            output = Bitmap.createBitmap(iWidth, iheight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);
    
            // Inset of 4 dp, for example 12 px when fDp is 3, which leaves room for the border.
            int iSpace = (int) (4 * MeChatApp.mInstance.fDp);
        
            RectF localRectF = new RectF(iSpace, iSpace, iWidth - iSpace, iheight - iSpace);
            // The black oval is the mask, and the bitmap drawn next is combined with it through
            // the transfer mode.
            canvas.drawOval(localRectF, paint);
            
            paint.setXfermode(ChatNotify.MASK_XFERMODE);
    
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect desc = new Rect(0, 0, iWidth, iheight);
            // The whole source is stretched to the cell without keeping its aspect, for example
            // 200×200 into 350×525.
            canvas.drawBitmap(bitmap, src, desc, paint);
            drawBorder(canvas, iWidth, iheight);
            // The input is recycled, so callers must use only the returned bitmap; if anything
            // throws before this, the input is returned unchanged.
            bitmap.recycle();
            bitmap = null;
        } catch (Exception e) {
            output = bitmap;
        }
        return output;
    }
    
    private void drawBorder(Canvas canvas, int width, int height) {
        if (canvas == null) {
            return;
        }
        int iColor = context.getResources().getColor(R.color.COLOR_CHAT_BG_BRODER);
        int iSpace = (int) (4 * MeChatApp.mInstance.fDp);
        
        Paint mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(iColor);
        mBorderPaint.setStrokeWidth(iSpace);

        // The stroke is centered on an oval inset by half its width, so a 12 px stroke covers the
        // band from the edge to 12 px, matching the mask inset.
        RectF localRectF = new RectF(iSpace/2, iSpace/2, iWidth - iSpace/2, iheight - iSpace/2);
        canvas.drawOval(localRectF, mBorderPaint);
    }
}
