/*
 * Holds one tip's title, content, image reference, action, param, id and date, as filled by TipsDB
 * from JSON or database rows. The static helpers map a tip's image to a file path under the tips
 * image folder, fetching that folder from TipsDB once and caching it.
 */
package com.ixvidex.music;

import com.ixvidex.mechat.MeChatApp;

public class TipsInfo {
	public static String sIconDir = null;
	private String sTitle;
	private String sContent;
	private String sImage;
	private String sAction;
	private String sParam;
	private long iId;
	private long iDate;
	
	/**
	 * Returns null for a null or empty name; otherwise it joins the cached image folder and the
	 * name.
	 */
	public static String geIconPath(String sName){
		if(sName == null || sName.length() < 1){
			return null;
		}
		if(sIconDir == null){
			sIconDir = TipsDB.getEventImageFolder();
		}
		StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
		sbTmp.append(sIconDir).append("/").append(sName);
		return sbTmp.toString();
	}
	
	public static String geIconPath(TipsInfo eventInfo){
		return geIconPath(eventInfo.getImageOnlyName());
	}
	public String getTitle() {
		return sTitle;
	}

	public void setTitle(String title) {
		this.sTitle = title;
	}

	public String getContent() {
		return sContent;
	}

	public void setContent(String sContent) {
		this.sContent = sContent;
	}
	/**
	 * Keeps only the text after the last '/'. Example: "dir/pic.png" gives "pic.png", while a
	 * leading slash alone at index 0 is left as is.
	 */
	public String getImageOnlyName(){
		String sImageUrl = getImage();
		if(sImageUrl != null){
			int iIndex = sImageUrl.lastIndexOf('/');
			if(iIndex > 0){
				sImageUrl = sImageUrl.substring(iIndex + 1);
			}
		}
		return sImageUrl;
	}
	public String getImage() {
		return sImage;
	}

	public void setImage(String sImage) {
		this.sImage = sImage;
	}

	public String getAction() {
		return sAction;
	}

	public void setAction(String sAction) {
		this.sAction = sAction;
	}

	public String getParam() {
		return sParam;
	}

	public void setParam(String sParam) {
		this.sParam = sParam;
	}

	public long getId() {
		return iId;
	}

	public void setId(long iId) {
		this.iId = iId;
	}

	

	public long getDate() {
		return iDate;
	}

	public void setDate(long iDate) {
		this.iDate = iDate;
	}
}
