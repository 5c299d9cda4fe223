/*
 * Describes one grid page of a sticker type: its page index, the type's page total and the type it
 * reads icons from. getPageInfos splits a type's icons into pages of 18, and the per-page getters
 * turn a cell position into an index in the type's icon list.
 */
package com.ixvidex.stickers;

import com.ixvidex.mechat.Common;

import java.util.ArrayList;
import java.util.List;

//一页图片对象
public class StickerPageInfo {

    public static int iMaxStickerNumberInOnePage = 18;
    public int iCurrentCount = 0;// 当前页
    public int iTotalCount = 0;// 当前类型所有页数
    public StickerTypeInfo stickerTypeInfo = null;

    /**
     * For example, page 2 starts at icon 36.
     */
    public int getFirstIndex() {
        return iCurrentCount * iMaxStickerNumberInOnePage;
    }

    /**
     * Counts the icons left from this page's start, capped at a full page; for example, with 40
     * icons, page 2 has 40 - 36 = 4. It needs a type, which the emoji page lacks.
     */
    public int getCount() {
        int iCount = stickerTypeInfo.lsIcons.size();
        iCount -= iCurrentCount * iMaxStickerNumberInOnePage;
        iCount = Math.min(iCount, iMaxStickerNumberInOnePage);
        return iCount;
    }

    public StickerItemInfo getItem(int arg0) {
        arg0 += getFirstIndex();
        return stickerTypeInfo.lsIcons.get(arg0);
    }

    public static List<StickerPageInfo> getPageInfos(StickerTypeInfo stickerTypeInfo) {
        if (stickerTypeInfo == null) {
            return null;
        }
        // The result of InitStickerType is not used; the icon list is checked directly below.
        stickerTypeInfo.InitStickerType();
        List<StickerPageInfo> lsGridPageInfos = new ArrayList<StickerPageInfo>();
        if (stickerTypeInfo.lsIcons == null) {
            return lsGridPageInfos;
        }
        int iCountOfIcons = stickerTypeInfo.lsIcons.size();
        if (iCountOfIcons == 0) {
            Common.LogEx("getPageInfos:error icon size = 0");
            return lsGridPageInfos;
        }
        // Rounds up: 40 icons make 2 full pages plus 1 partial page, so 3.
        int iTotalCount = iCountOfIcons / iMaxStickerNumberInOnePage;
        if (iCountOfIcons % iMaxStickerNumberInOnePage != 0) {
            iTotalCount++;
        }
        for (int i = 0; i < iTotalCount; i++) {
            StickerPageInfo stickerGridPageInfo = new StickerPageInfo();
            stickerGridPageInfo.iCurrentCount = i;
            stickerGridPageInfo.iTotalCount = iTotalCount;
            stickerGridPageInfo.stickerTypeInfo = stickerTypeInfo;
            lsGridPageInfos.add(stickerGridPageInfo);
        }
        return lsGridPageInfos;
    }

}
