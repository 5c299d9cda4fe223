/*
 * Holds one sticker's names; its cache key is sIcon followed by StickerTypeInfo.sThFolder.
 */
package com.ixvidex.stickers;

//单个表情对象
public class StickerItemInfo {

    public String sName = null;
    public String sIcon = null;
    public String sSmallIon = null;


    public String getThSaveNameString() {
        return sIcon + StickerTypeInfo.sThFolder;
    }

}
