/*
 * Extends the sticker callback with page scrolls that carry a StickerPageInfo and with type
 * clicks.
 */
package com.ixvidex.more;

import com.ixvidex.stickers.StickerPageInfo;

public interface interfaceStickerTypeEx extends interfaceSticker {
	void pageScrolled(StickerPageInfo spi);
	void typeClick(int position);
}
