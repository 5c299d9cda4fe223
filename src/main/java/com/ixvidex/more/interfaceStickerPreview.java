/*
 * Callback that reports the position whose icon is missing.
 */
package com.ixvidex.more;

//缺失图标回调接口
public interface interfaceStickerPreview {
	void noneIcon(int position);
}
