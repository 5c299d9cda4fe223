/*
 * Holds one event's fields, filled from database rows or from server JSON by EventDB, and maps its
 * image name to a file in the event image folder. The folder path is cached in the shared sIconDir
 * after the first lookup.
 */
package com.ixvidex.music;

import com.ixvidex.mechat.MeChatApp;

public class EventInfo {
	private String 	sTitle ;
	private	String	sContent;
	private	String	sImage;
	
	private String 	sAction;
	private	String	sParam;
	
	private	long	iId ;
	private long	iDate;
	
	/**
	 * Filled from EventDB.getEventImageFolder on first use and shared by all events.
	 */
	public	static String		sIconDir = null;
	
	static public String geIconPath(EventInfo p) {
		return geIconPath(p.getImageOnlyName());
	}
	/**
	 * Returns null for a null or empty name. Otherwise it joins the icon folder and the name with
	 * "/".
	 */
	static public String geIconPath(String sName) {
		String	sPath = null;
		if (sName!=null && sName.length()>=1) {
			if (sIconDir==null) sIconDir = EventDB.getEventImageFolder();
			StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
			sbTmp.append(sIconDir).append("/").append(sName);
			sPath = sbTmp.toString();
		}
		
		return sPath;
	}
	
	public String getTitle() {
		return sTitle;
	}

	public void setTitle(String sTitle) {
		this.sTitle = sTitle;
	}

	public String getContent() {
		return sContent;
	}

	public void setContent(String sContent) {
		this.sContent = sContent;
	}
	
	/**
	 * Keeps only the text after the last '/': "a/b.png" gives "b.png". A slash only at index 0 is
	 * kept, so "/b.png" is returned unchanged.
	 */
	public String getImageOnlyName() {
		String	sImageUrl = getImage();
		if (sImageUrl!=null) {
			int	iIndex = sImageUrl.lastIndexOf('/');
			if (iIndex>0) sImageUrl = sImageUrl.substring(iIndex +1);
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
