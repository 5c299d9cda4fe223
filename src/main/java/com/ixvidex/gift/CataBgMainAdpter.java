/*
 * Shows background and wallpaper thumbnails through a BaseAdapter, and holds the data types and
 * storage-path helpers they use. getView looks up each item's thumbnail in the app-wide bitmap
 * cache first, then in a small file on external storage, and otherwise asks the
 * OnPicDownloadListen listener to download it while a shared default image fills the cell.
 * Thumbnails it decodes, and the default image, pass through GetRoundedCornerBitmap at the cell
 * size computed in the constructor. The nested ChatBg class builds and caches the small and big
 * directories for each action, and getView checks for the big file to decide whether the set
 * button appears. Downloads and set clicks reach the caller only after setOnPicDownloadListen has
 * been called.
 */
package com.ixvidex.gift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.costom.HalfImageView;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.InterfaceImageViewRecycleCb;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatNotify;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CataBgMainAdpter extends BaseAdapter {

    private LayoutInflater la;
    private List<BackgroundInfo> lsBackground = null;
    private Context context;
    /**
     * Border colour that GetRoundedCornerBitmap draws around each thumbnail; it is read once from
     * resources in the constructor.
     */
    private int iColor = 0;
    private Bitmap bmpDefault;
    /**
     * Chooses the storage folders in ChatBg: 0 uses the chat background folders and any other
     * value uses the wallpaper folders.
     */
    private int iAction;
    /**
     * Cell size in pixels for thumbnails; the height is always one and a half times the width.
     */
    private int iWidth, iheight;

    public CataBgMainAdpter(Context context, ArrayList<BackgroundInfo> lsBackgroundIn, int iAction) {
        this.context = context;
        lsBackground = lsBackgroundIn;
        this.iAction = iAction;
        iColor = MeChatApp.mInstance.getResources().getColor(R.color.COLOR_CHAT_BG_BRODER);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Three columns share the screen width minus a density-scaled spacing from HalfImageView;
        // for example, a 1080 px screen with a 60 px spacing gives (1080 - 60) / 3 = 340 wide and
        // 340 * 1.5 = 510 high.
        iWidth = (dm.widthPixels - (int) (dm.density * HalfImageView.iSpage)) / 3;
        iheight = (int) (iWidth * 1.5);
    }

    /**
     * Keeps the placeholder in a field and also in the shared cache under the class's simple name,
     * so adapters of this class reuse one decoded copy; it is rebuilt only when both copies are
     * missing or recycled.
     */
    Bitmap getDefaultBitmap() {
        if (bmpDefault == null || bmpDefault.isRecycled()) {
            bmpDefault = getBitmapFromMemCache(getClass().getSimpleName());
            if (bmpDefault == null || bmpDefault.isRecycled()) {
                bmpDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumb_default);
                // Scaled and bordered like real thumbnails so placeholder cells and loaded cells
                // line up; GetRoundedCornerBitmap recycles the decoded resource.
                bmpDefault = GetRoundedCornerBitmap(bmpDefault, iWidth, iheight, iColor, 10, 2);
                if (bmpDefault != null) {
                    addBitmapToMemoryCache(getClass().getSimpleName(), bmpDefault);
                }
            }
        }
        return bmpDefault;
    }

    /**
     * Both cache helpers delegate to the application-wide cache, so entries outlive this adapter
     * until removeAllBmp evicts them.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return MeChatApp.mInstance.getBitmapFromMemCache(key);
    }

    @Override
    public int getCount() {
        return lsBackground.size();
    }

    @Override
    public BackgroundInfo getItem(int position) {
        return lsBackground.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One listener serves every item's set button; the button tag set in getView carries the
     * BackgroundInfo, and clicks are dropped when no listener is set.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            if (object instanceof BackgroundInfo) {
                BackgroundInfo bgInfo = (BackgroundInfo) object;
                if (onPicDownloadListen != null) {
                    onPicDownloadListen.onSetClick(bgInfo);
                }
            }
        }
    };

    /**
     * Given to each HalfImageView; when a view calls it, the whole list is redrawn, so getView
     * runs again and reloads the bitmaps.
     */
    InterfaceImageViewRecycleCb interfaceImageViewRecycleCb = new InterfaceImageViewRecycleCb() {
        @Override
        public void recycleCb(View view) {
            CataBgMainAdpter.this.notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows are reused as they are; every child view is looked up and reset below, so
        // nothing from the previous item stays visible.
        if (view == null) {
            la = LayoutInflater.from(context);
            view = la.inflate(R.layout.mechat_chat_background_item, null);
        }

        BackgroundInfo bgInfo = lsBackground.get(position);
        if (bgInfo != null) {
            HalfImageView himgvChat = (HalfImageView) view.findViewById(R.id.himgvChat);
            Button btnSet = (Button) view.findViewById(R.id.btnSet);
            btnSet.setOnClickListener(onClickListener);
            TextView tvBgName = (TextView) view.findViewById(R.id.tvBgName);
            TextView tvBgHits = (TextView) view.findViewById(R.id.tvBgHits);
            Bitmap bmpInfo = null;

            // The file name taken from the URL keys both the memory cache and the files on disk;
            // the cache is searched only when that name is non-empty.
            String sIcon = Common.getNameFromeUrl(bgInfo.sUrl);
            if (sIcon != null && sIcon.length() >= 1) {
                bmpInfo = getBitmapFromMemCache(sIcon);
            }
            // A recycled cached bitmap is only logged here; bmpInfo stays non-null, so the loading
            // branch below is skipped for it.
            if (bmpInfo != null && bmpInfo.isRecycled()) {
                Common.LogEx("sIcon:" + sIcon);
            }

            ImageView imgvbgNew = (ImageView) view.findViewById(R.id.imgvbgNew);
            if (bgInfo.bNew) {
                imgvbgNew.setVisibility(View.VISIBLE);
            } else {
                imgvbgNew.setVisibility(View.GONE);
            }

            // bDownload is recomputed on every bind from whether the full-size file exists, so a
            // finished download shows the set button the next time the row is drawn.
            String sPath = null;
            if (sIcon == null) {
                bgInfo.bDownload = false;
            } else {
                sPath = ChatBg.getChatBgBigPath(sIcon, iAction);
                File file = new File(sPath);
                if (file.exists()) {
                    bgInfo.bDownload = true;
                } else {
                    bgInfo.bDownload = false;
                }
            }

            // Fallback order is the cached bitmap, then the small file decoded at cell size, then
            // the default image; a missing small file also triggers a download request.
            if (bmpInfo == null) {
                if (sIcon == null) {
                    bmpInfo = getDefaultBitmap();
                } else {
                    sPath = ChatBg.getChatBgSmallPath(sIcon, iAction);
                    File file = new File(sPath);
                    if (file.exists()) {
                        try {
                            bmpInfo = Common.LoadBitmapSample(file, iWidth, iheight);
                            if (bmpInfo != null) {
                                bmpInfo = GetRoundedCornerBitmap(bmpInfo, iWidth, iheight, iColor, 10, 2);
                                addBitmapToMemoryCache(sIcon, bmpInfo);
                            } else {
                                bmpInfo = getDefaultBitmap();
                            }
                        } catch (Exception e) {
                            // A failed decode leaves the placeholder in the cell and blanks sUrl,
                            // which later binds and removeAllBmp pass to Common.getNameFromeUrl.
                            bmpInfo = getDefaultBitmap();
                            bgInfo.sUrl = "";
                            e.printStackTrace();
                        }
                    } else {
                        // The download is requested on every bind while the small file is missing,
                        // and the placeholder fills the cell in the meantime.
                        if (onPicDownloadListen != null) {
                            onPicDownloadListen.onDownload(bgInfo.sUrl, sIcon);
                        }
                        bmpInfo = getDefaultBitmap();
                    }
                }
            }
            himgvChat.setImageBitmap(bmpInfo);
            himgvChat.setRecycleCb(interfaceImageViewRecycleCb);

            if (bgInfo.bDownload) {
                btnSet.setVisibility(View.VISIBLE);
            } else {
                btnSet.setVisibility(View.GONE);
            }
            // The tag links the shared click listener back to this item.
            btnSet.setTag(bgInfo);
            tvBgName.setText(bgInfo.sName);
            String sText;
            // Counts above 5000 are shown in whole thousands and counts above 999999 in whole
            // millions, truncated: 5001 gives 5k, 999999 gives 999k and 2500000 gives 2m, while
            // 5000 and below are shown in full.
            if (bgInfo.iHits > 5000 && bgInfo.iHits <= 999999) {
                sText = String.valueOf(bgInfo.iHits / 1000) + "k " + view.getContext().getString(R.string.STR_HITS);
            } else if (bgInfo.iHits > 999999) {
                sText = String.valueOf(bgInfo.iHits / 1000000) + "m " + view.getContext().getString(R.string.STR_HITS);
            } else {
                sText = String.valueOf(bgInfo.iHits) + " " + view.getContext().getString(R.string.STR_HITS);
            }
            tvBgHits.setText(sText);
        }
        return view;
    }

    private OnPicDownloadListen onPicDownloadListen;

    public void setOnPicDownloadListen(OnPicDownloadListen onPicDownloadListen) {
        this.onPicDownloadListen = onPicDownloadListen;
    }

    /**
     * Evicts each item's thumbnail from the shared cache by its URL file name; the default image
     * stored under the class name stays cached.
     */
    public void removeAllBmp() {
        if (lsBackground != null) {
            String sName;
            for (BackgroundInfo bgInfo : lsBackground) {
                sName = Common.getNameFromeUrl(bgInfo.sUrl);
                if (sName != null) {
                    MeChatApp.mInstance.removeBitmap(sName);
                }
            }
        }
    }

    /**
     * getView calls onDownload when a small thumbnail file is missing, and calls onSetClick when
     * an item's set button is pressed.
     */
    public interface OnPicDownloadListen {
        void onDownload(String sUrl, String sName);

        void onSetClick(BackgroundInfo bgInfo);
    }

    /**
     * One background or wallpaper entry; this adapter reads or writes only sName, iHits, bNew,
     * sUrl and bDownload, and it overwrites bDownload on each bind.
     */
    public static class BackgroundInfo {
        public int iId;
        public String sName;
        public int iHits;
        public boolean bNew;
        public String sUrl;
        public String sBigUrl;
        public long iCata;
        public int iAction;
        public int iDownload;

        public boolean bHits;
        public boolean bDownload;
        public boolean bLoading;
    }

    /**
     * A category with its entries in lsBg; ChatBg gives its Top and New pseudo-categories negative
     * ids.
     */
    public static class BgCata {
        public int iId;
        public String sName;
        public String sIconUrl;
        public int iHits;
        public boolean bHits;

        public ArrayList<BackgroundInfo> lsBg;
        public boolean bCanUpdate;
    }

    public static class BgCataGather {
        public ArrayList<BgCata> lsCatas;
        public boolean bCanUpdate;
    }

    /**
     * Result message that pairs a category, held as Object, with the page number it was loaded
     * for.
     */
    public static class BgCataRank {
        public Object bgCata;
        public int iPage;
    }

    /**
     * Storage locations for each action plus the category state held for one action; each static
     * directory string is computed once and then reused.
     */
    public static class ChatBg {
        public final static int TYPE_TOP = 0;
        public final static int TYPE_NEW = 1;
        public final static int TYPE_ALL = 2;

        /**
         * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
         */
        public final static long MAX_UPDATE_TIME = 24 * 3600 * 1000L;
        public final static int CATA_TOP_ID = -1;
        public final static int CATA_NEW_ID = -2;
        public static String CHAT_BG_DIR = "imes_ChatBG";
        public static String WALLPATER_DIR = "imes_Wallpater";

        public static String CHAT_SMALL_DIR = ".small";
        public static String CHAT_BIG_DIR_OLD = "big";
        public static String CHAT_BIG_DIR_NEW = "imes_ChatBG";
        public static String WALLPATER_BIG_DIR = "imes_Wallpater";

        public static String sChatBgBigDir = null;
        public static String sChatBgSmallDir = null;
        public static String sWallpaterBigDir = null;
        public static String sWallpaterSmallDir = null;

        public String sSelectName;
        public BgCata bgCataTopOrNew[] = new BgCata[2];
        public BgCataGather bgCataGather;
        public long iUpdateTime;
        public BgCata bgCataSelect;

        /**
         * Builds external storage/imes/<folder>/.small, creates it if needed and caches it, where
         * the folder is imes_ChatBG for action 0 and imes_Wallpater otherwise; a null or empty
         * cached value causes the path to be built again.
         */
        public static String getChatBgSmallDir(int iAction) {
            StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
            String sDir;
            if (iAction == 0) {
                if (sChatBgSmallDir != null && sChatBgSmallDir.length() > 0)
                    return sChatBgSmallDir;
                sDir = CHAT_BG_DIR;
            } else {
                if (sWallpaterSmallDir != null && sWallpaterSmallDir.length() > 0)
                    return sWallpaterSmallDir;
                sDir = WALLPATER_DIR;
            }

            sbTmp.append(Environment.getExternalStorageDirectory().toString()).append("/").append("imes").append("/")
                    .append(sDir).append("/").append(CHAT_SMALL_DIR);
            File file = new File(sbTmp.toString());
            if (!file.exists()) {
                file.mkdirs();
            }
            if (iAction == 0) {
                sChatBgSmallDir = sbTmp.toString();
                return sChatBgSmallDir;
            } else {
                sWallpaterSmallDir = sbTmp.toString();
                return sWallpaterSmallDir;
            }
        }

        /**
         * Renames only when the target does not exist and the source does, so an existing new
         * folder is never replaced; the result of renameTo is ignored.
         */
        public static void renameDir(String sOld, String sNew) {
            File fileNew = new File(sNew);
            if (!fileNew.exists()) {
                File fileOld = new File(sOld);
                if (fileOld.exists()) {
                    fileOld.renameTo(fileNew);
                }
            }
        }

        /**
         * Caches the same way as getChatBgSmallDir; the big folder sits inside the action folder
         * under the same name, for example imes/imes_ChatBG/imes_ChatBG.
         */
        public static String getChatBgBigDir(int iAction) {
            StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
            String sDir, sOld;
            // the legacy "big" folder is moved to the current folder name
            if (iAction == 0) {
                if (sChatBgBigDir != null && sChatBgBigDir.length() > 0)
                    return sChatBgBigDir;
                sDir = CHAT_BG_DIR;
                sbTmp = sbTmp.append(Environment.getExternalStorageDirectory().toString()).append("/").append("imes")
                        .append("/").append(sDir).append("/");
                // The legacy path is taken before the new name is appended to the same builder.
                sOld = sbTmp.toString() + CHAT_BIG_DIR_OLD;
                sbTmp = sbTmp.append(CHAT_BIG_DIR_NEW);
                renameDir(sOld, sbTmp.toString());
            } else {
                if (sWallpaterBigDir != null && sWallpaterBigDir.length() > 0)
                    return sWallpaterBigDir;
                sDir = WALLPATER_DIR;
                sbTmp = sbTmp.append(Environment.getExternalStorageDirectory().toString()).append("/").append("imes")
                        .append("/").append(sDir).append("/");
                sOld = sbTmp.toString() + CHAT_BIG_DIR_OLD;
                sbTmp = sbTmp.append(WALLPATER_BIG_DIR);
                renameDir(sOld, sbTmp.toString());
            }

            File file = new File(sbTmp.toString());
            if (!file.exists()) {
                file.mkdirs();
            }
            if (iAction == 0) {
                sChatBgBigDir = sbTmp.toString();
                return sChatBgBigDir;
            } else {
                sWallpaterBigDir = sbTmp.toString();
                return sWallpaterBigDir;
            }
        }

        /**
         * Joins the cached small directory with the file name, and fills the cache first if it has
         * never been computed.
         */
        public static String getChatBgSmallPath(String sName, int iAction) {
            StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
            if (iAction == 0) {
                if (sChatBgSmallDir == null) {
                    getChatBgSmallDir(iAction);
                }
                sbTmp.append(sChatBgSmallDir).append("/").append(sName);
            } else {
                if (sWallpaterSmallDir == null) {
                    getChatBgSmallDir(iAction);
                }
                sbTmp.append(sWallpaterSmallDir).append("/").append(sName);
            }
            return sbTmp.toString();
        }

        /**
         * Counterpart for full-size files; getView checks this path to decide whether the set
         * button is shown.
         */
        public static String getChatBgBigPath(String sName, int iAction) {
            StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
            if (iAction == 0) {
                if (sChatBgBigDir == null) {
                    getChatBgBigDir(iAction);
                }
                sbTmp.append(sChatBgBigDir).append("/").append(sName);
            } else {
                if (sWallpaterBigDir == null) {
                    getChatBgBigDir(iAction);
                }
                sbTmp.append(sWallpaterBigDir).append("/").append(sName);
            }
            return sbTmp.toString();
        }

        /**
         * Returns a File directly inside imes/imes_ChatBG and creates that folder but not the
         * file, so the returned file may or may not exist.
         */
        public static File getChatBgDesPath(String sName) {
            StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
            sbTmp = sbTmp.append(Environment.getExternalStorageDirectory().toString()).append("/").append("imes")
                    .append("/").append(CHAT_BG_DIR);
            File file = new File(sbTmp.toString());
            if (!file.exists()) {
                file.mkdirs();
            }
            sbTmp.append("/").append(sName);
            File file1 = new File(sbTmp.toString());

            return file1;
        }

        /**
         * Sets up the two fixed pseudo-categories, Top at index 0 and New at index 1, with no
         * entries yet and updates allowed, and records the current time as the update time.
         */
        public ChatBg() {
            for (int i = 0; i < bgCataTopOrNew.length; i++) {
                bgCataTopOrNew[i] = new BgCata();
                if (i == 0) {
                    bgCataTopOrNew[i].iId = CATA_TOP_ID;
                    bgCataTopOrNew[i].sName = "Top";
                } else {
                    bgCataTopOrNew[i].iId = CATA_NEW_ID;
                    bgCataTopOrNew[i].sName = "New";
                }
                bgCataTopOrNew[i].sIconUrl = "";
                bgCataTopOrNew[i].iHits = 0;
                bgCataTopOrNew[i].bHits = false;
                bgCataTopOrNew[i].lsBg = null;
                bgCataTopOrNew[i].bCanUpdate = true;
            }

            bgCataGather = new BgCataGather();
            bgCataGather.bCanUpdate = true;
            bgCataGather.lsCatas = null;
            iUpdateTime = MeChatApp.mInstance.getDateTime().getNow();
            bgCataSelect = null;
        }
    }

    /**
     * Scales the source to exactly iWidth by iheight, clips it to corners of iBorderCorners dp and
     * strokes an iBorderWidth dp border. On success the source is recycled and the new bitmap is
     * returned, so callers must use only the return value; if anything throws, the source comes
     * back unchanged, and null input returns null.
     */
    public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap, int iWidth, int iheight, int iBorderColor,
            int iBorderCorners, int iBorderWidth) {
        if (bitmap != null) {
            try {
                Bitmap output = Bitmap.createBitmap(iWidth, iheight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                canvas.drawARGB(0, 0, 0, 0);
                // An opaque black rounded rectangle marks the area where the source is then drawn
                // with the ChatNotify mask transfer mode.
                final int color = 0xff000000;
                paint.setColor(color);
                RectF localRectF = new RectF(0, 0, iWidth, iheight);
                canvas.drawRoundRect(localRectF, iBorderCorners * MeChatApp.mInstance.fDp, iBorderCorners * MeChatApp.mInstance.fDp,
                        paint);
                paint.setXfermode(ChatNotify.MASK_XFERMODE);
                Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect desRect = new Rect(0, 0, iWidth, iheight);
                // The source rectangle covers the whole bitmap and the target covers the whole
                // output, so the aspect ratio is not kept.
                canvas.drawBitmap(bitmap, srcRect, desRect, paint);
                drawBorder(canvas, iWidth, iheight, iBorderColor, iBorderCorners, iBorderWidth);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = output;
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * The stroke is centred on the bounds, so only about half its width falls inside the image.
     */
    private static void drawBorder(Canvas canvas, int width, int height, int iBorderColor, int iBorderCorners,
            int iBorderWidth) {
        if (canvas != null) {
            Paint mBorderPaint = new Paint();
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setFilterBitmap(true);
            mBorderPaint.setColor(iBorderColor);
            mBorderPaint.setStrokeWidth(iBorderWidth * MeChatApp.mInstance.fDp);
            RectF localRectF = new RectF(0, 0, width, height);
            canvas.drawRoundRect(localRectF, iBorderCorners * MeChatApp.mInstance.fDp, iBorderCorners * MeChatApp.mInstance.fDp,
                    mBorderPaint);
        }
    }
}
