/*
 * Sticker callback for emoji taps by position, sticker taps with a type, and downloading a
 * StickerTypeInfo.
 */
package com.ixvidex.more;

import com.ixvidex.stickers.StickerTypeInfo;

//表情操作接口
public interface interfaceSticker {
	void clickEmoji(int pos);
	void clicksticker(String sType, String sticker);
	void downStickerType(StickerTypeInfo sti);
}
