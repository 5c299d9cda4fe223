/*
 * Drives the sticker panel: a horizontal strip of sticker types above an endlessly cycling pager
 * of grid pages, plus four page-indicator dots. initData builds the type list, with a folderless
 * emoji entry first and then the app's downloaded types, and flattens every type into consecutive
 * grid pages, recording where each type's pages start. Pager swipes highlight the matching type
 * and refresh the dots, and type clicks jump the pager to that type's first page. checkSticker and
 * updateView rebuild everything when the downloaded set changes, and sticker or emoji taps go to
 * interfaceSticker when one is set.
 */
package com.ixvidex.stickers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixvidex.costom.CustomViewPager;
import com.ixvidex.costom.HorizontalListView;
import com.ixvidex.gift.StickerMainActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceSticker;
import com.ixvidex.more.interfaceStickerTypeEx;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.List;

public class StickerManager {
    Activity activity = null;

    StickerTypeAdpter stickerTypeAdpter = null;
    HorizontalListView hlvSticketType = null;
    GridView gvStickerPage = null;

    LayoutInflater la = null;

    ArrayList<StickerTypeInfo> lsStickerTypeInfos = null;
    /**
     * initData refills this list in place, and the page adapter holds the same reference, so it
     * sees the refill; lsStickerTypeInfos is replaced instead and must be handed over again.
     */
    ArrayList<StickerPageInfo> lsStickerGridPageInfos = new ArrayList<StickerPageInfo>();

    interfaceSticker interfaceSticker = null;

    List<ImageView> lsPageCounts = new ArrayList<ImageView>();
    Drawable drawableCurrent = null;
    Drawable drawableNormal = null;

    StickerPageAdpter stickerPageAdpter = null;

    private CustomViewPager mPager;
    private List<View> listViews;

    public CustomViewPager getPager() {
        return mPager;
    }

    public StickerManager(Activity activity) {
        this.activity = activity;
        la = LayoutInflater.from(activity);
        Button btnAdd = (Button) activity.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivityForResult(new Intent(activity,
                        StickerMainActivity.class), 17);
            }
        });

        // The dots are gathered before initData because initData already calls setPageCount for
        // the emoji page.
        ImageView imgvPage1 = (ImageView) activity.findViewById(R.id.page1);
        lsPageCounts.add(imgvPage1);
        ImageView imgvPage2 = (ImageView) activity.findViewById(R.id.page2);
        lsPageCounts.add(imgvPage2);
        ImageView imgvPage3 = (ImageView) activity.findViewById(R.id.page3);
        lsPageCounts.add(imgvPage3);
        ImageView imgvPage4 = (ImageView) activity.findViewById(R.id.page4);
        lsPageCounts.add(imgvPage4);
        drawableCurrent = activity.getResources().getDrawable(
                R.drawable.btn_checkbox_checked);
        drawableNormal = activity.getResources().getDrawable(
                R.drawable.btn_checkbox);

        // initData runs first so the page list is non-empty when getCenterPosition divides by its
        // size.
        initData();
        mPager = (CustomViewPager) activity.findViewById(R.id.pageSticketGrid);
        stickerPageAdpter = new StickerPageAdpter(activity,
                lsStickerGridPageInfos, interfaceStickerTypeEx);

        mPager.setAdapter(stickerPageAdpter);
        // Starting at the centre leaves thousands of pages to swipe in both directions, and the
        // centre is a multiple of the page count, so the emoji page is shown first.
        mPager.setCurrentItem(stickerPageAdpter.getCenterPosition());
        // The listener uses stickerTypeAdpter and hlvSticketType, which are assigned further down;
        // it is attached after setCurrentItem, so the initial selection does not reach it.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int pageIndex) {

                // Reduces the pager position to a real page; for example, with 5 pages, position
                // 5003 is page 3.
                int index = pageIndex % stickerPageAdpter.getReadlCount();
                StickerPageInfo currentGridPageInfo = lsStickerGridPageInfos
                        .get(index);
                setPageCount(currentGridPageInfo);
                // Highlights the selected page's type, or entry 0 for the emoji page, which has no
                // type.
                if (currentGridPageInfo.stickerTypeInfo != null) {
                    stickerTypeAdpter
                            .setHintIndex(currentGridPageInfo.stickerTypeInfo);
                } else {
                    stickerTypeAdpter.setHintIndex(0);
                }
                stickerTypeAdpter.notifyDataSetChanged();
                hlvSticketType.goBackHL();
            }

        });
        hlvSticketType = (HorizontalListView) activity
                .findViewById(R.id.hlvSticketType);
        stickerTypeAdpter = new StickerTypeAdpter(activity, lsStickerTypeInfos,
                new StickerTypeAdpter.OnDownloadStickTypePic() {

                    @Override
                    public void download(StickerTypeInfo sTypeInfo) {
                        // Type icon downloads are passed on only when a listener was given through
                        // the second constructor.
                        if (interfaceSticker != null) {
                            interfaceSticker.downStickerType(sTypeInfo);
                        }
                    }
                });
        hlvSticketType.setAdapter(stickerTypeAdpter);
        hlvSticketType
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                            int arg2, long arg3) {
                        stickerTypeAdpter.setHintIndex(arg2);
                        stickerTypeAdpter.notifyDataSetChanged();

                        if (arg2 == 0) {
                            mPager.setCurrentItem(stickerPageAdpter
                                    .getCenterPosition());
                        } else {
                            StickerTypeInfo stickerTypeInfo = lsStickerTypeInfos
                                    .get(arg2);
                            // The centre is a multiple of the page count, so adding iFirstPage
                            // lands on that type's first page; for example, with 8 pages and
                            // iFirstPage 4, position 5000 + 4 maps to page 4.
                            if (stickerTypeInfo.iFirstPage >= 0) {
                                int iFirstPage = stickerTypeInfo.iFirstPage;
                                mPager.setCurrentItem(stickerPageAdpter
                                        .getCenterPosition()
                                        + stickerTypeInfo.iFirstPage);
                            }
                        }
                    }

                });

    }

    public StickerManager(Activity activity,
                          interfaceSticker interfaceSticker) {
        // interfaceSticker is set only after the full setup; the listeners read it at call time,
        // so taps after construction reach it.
        this(activity);
        this.interfaceSticker = interfaceSticker;
    }

    /**
     * Rebuilds both lists from the app's downloaded types and stores the kept count in iCount for
     * checkSticker.
     */
    void initData() {

        lsStickerTypeInfos = new ArrayList<StickerTypeInfo>();
        // 初始化贴图
        StickerTypeInfo stickerTypeInfo = new StickerTypeInfo();
        stickerTypeInfo.sFolder = null;
        lsStickerTypeInfos.add(stickerTypeInfo);

        // 获取下载好的所有表情包
        ArrayList<StickerTypeInfo> lsCurrentArrayList = MeChatApp.mInstance
                .getStickerTypeInfos();
        if (lsCurrentArrayList != null) {
            // Walking backwards keeps remove(i) from shifting entries not yet visited; types whose
            // InitStickerType fails are dropped, and the pruned list is written back to the app.
            for (int i = lsCurrentArrayList.size() - 1; i >= 0; i--) {
                StickerTypeInfo stickerType = lsCurrentArrayList.get(i);
                if (!stickerType.InitStickerType()) {
                    lsCurrentArrayList.remove(i);
                }
                MeChatApp.mInstance.setStickerTypeInfos(lsCurrentArrayList);
            }
            // iCount is only assigned here, so it stays -1 until the app returns a non-null list.
            iCount = lsCurrentArrayList.size();
            lsStickerTypeInfos.addAll(lsCurrentArrayList);
        }

        lsStickerGridPageInfos.clear();
        for (int i = 0; i < lsStickerTypeInfos.size(); i++) {
            StickerTypeInfo stickerType = lsStickerTypeInfos.get(i);
            // A folderless type becomes one page with no type and a single dot.
            if (stickerType.sFolder == null) {
                // 表情单元
                StickerPageInfo stickerGridPageInfo = new StickerPageInfo(); // 默认首页的格子总页数为1
                stickerGridPageInfo.iTotalCount = 1;
                stickerGridPageInfo.iCurrentCount = 0;
                stickerGridPageInfo.stickerTypeInfo = null;
                lsStickerGridPageInfos.add(stickerGridPageInfo);
                setPageCount(stickerGridPageInfo);
                continue;
            }
            List<StickerPageInfo> lsInfos = StickerPageInfo
                    .getPageInfos(stickerType);
            if (lsInfos == null) {
                continue;
            }
            // Records where this type's pages start in the flat list; for example, with the emoji
            // page at 0, a 40-icon type takes pages 1 to 3 and the next type starts at 4.
            stickerType.iFirstPage = lsStickerGridPageInfos.size();
            lsStickerGridPageInfos.addAll(lsInfos);
        }

    }

    private Boolean canScroll = true;

    /**
     * Rebuilds only when needed: before any count was recorded (iCount -1), when a type fails
     * InitStickerVaild and is removed, or when the number of types differs from the last build.
     */
    public void checkSticker() {
        boolean bNeedUpdate = false;
        ArrayList<StickerTypeInfo> lInfos = MeChatApp.mInstance
                .getStickerTypeInfos();
        boolean isRemove = false;
        if (iCount < 0) {
            bNeedUpdate = true;
        }

        if (lInfos != null) {
            for (int i = lInfos.size() - 1; i >= 0; i--) {
                StickerTypeInfo stickerTypeInfo = lInfos.get(i);
                if (!stickerTypeInfo.InitStickerVaild()) {
                    bNeedUpdate = true;
                    isRemove = true;
                    lInfos.remove(i);
                }
            }

            if (lInfos.size() != iCount) {
                bNeedUpdate = true;
            }
        }
        if (bNeedUpdate) {
            // The app list is written back only when entries were removed here.
            if (isRemove) {
                MeChatApp.mInstance.setStickerTypeInfos(lInfos);
            }
            updateView();
        }

    }

    public void updateView() {
        initData();
        // The page adapter goes first because its updateView resets the cached count, so
        // getCenterPosition below uses the new page total.
        stickerPageAdpter.updateView(lsStickerGridPageInfos);
        stickerTypeAdpter.updateView(lsStickerTypeInfos);

        // Two full cycles past the centre is still a multiple of the page count, so this lands on
        // the emoji page; for example, with 5 pages, 5000 + 10 maps to page 0.
        mPager.setCurrentItem(stickerPageAdpter.getCenterPosition()
                + stickerPageAdpter.getReadlCount() * 2);
    }

    public void refreshStickType() {
        stickerTypeAdpter.notifyDataSetChanged();
    }

    /**
     * Dots at or past the type's page total are hidden, and the dot at the current page index gets
     * the checked drawable; a type with more than four pages only gets dots for its first four.
     */
    void setPageCount(StickerPageInfo stickerGridPageInfo) {
        for (int i = 0; i < lsPageCounts.size(); i++) {
            ImageView imgv = lsPageCounts.get(i);
            if (i >= stickerGridPageInfo.iTotalCount) {
                imgv.setVisibility(View.GONE);
            } else {
                imgv.setVisibility(View.VISIBLE);
            }
            if (i == stickerGridPageInfo.iCurrentCount) {
                imgv.setImageDrawable(drawableCurrent);
            } else {
                imgv.setImageDrawable(drawableNormal);
            }
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this is already set when it
     * is passed to the page adapter; only sticker and emoji taps are forwarded.
     */
    interfaceStickerTypeEx interfaceStickerTypeEx = new interfaceStickerTypeEx() {

        @Override
        public void clicksticker(String sFolder, String iStickerIndex) {
            if (interfaceSticker != null) {
                interfaceSticker.clicksticker(sFolder, iStickerIndex);
            }
        }

        @Override
        public void downStickerType(StickerTypeInfo sTypeInfo) {

        }

        @Override
        public void clickEmoji(int iIndex) {
            if (interfaceSticker != null) {
                interfaceSticker.clickEmoji(iIndex);
            }
        }

        @Override
        public void typeClick(int iIndex) {

        }

        @Override
        public void pageScrolled(StickerPageInfo currentGridPageInfo) {

        }

    };

    /**
     * -1 means no type count was recorded yet, which checkSticker treats as needing a rebuild.
     */
    private int iCount = -1;

    /**
     * stickerPageAdpter.removeAllBmp clears the app-wide bitmap cache that the sticker grids fill.
     */
    public void onDestoy() {
        stickerTypeAdpter.removeAllBmp();
        stickerPageAdpter.removeAllBmp();
    }
}
