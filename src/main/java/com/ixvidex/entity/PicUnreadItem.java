/*
 * Mutable holder that pairs a picture count with an unread value kept as a String and with a
 * picture path; the single constructor sets all three.
 */
package com.ixvidex.entity;

public class PicUnreadItem {
	private int picNum = 0;
	private String unRead;
	private String picPath;

	public PicUnreadItem(int picNum, String unRead, String path) {
		this.picNum = picNum;
		this.unRead = unRead;
		this.picPath = path;
	}

	public int getPicNum() {
		return picNum;
	}

	public void setPicNum(int picNum) {
		this.picNum = picNum;
	}

	public String getUnRead() {
		return unRead;
	}

	public void setUnRead(String unRead) {
		this.unRead = unRead;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

}
