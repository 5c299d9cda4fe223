/*
 * Plain holder for one country: its display name, its dialling code stored as a string id, and
 * sort letters whose first character picks its index section.
 */
package com.ixvidex.sortlistview;

public class RegionInfo {
	private String sName;
	private String sID;
	private String sLetters;

	public String getName() {
		return sName;
	}

	public void setName(String sName) {
		this.sName = sName;
	}

	public String getID() {
		return sID;
	}

	public void setID(String sId) {
		this.sID = sId;
	}

	public String getSortLetters() {
		return this.sLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sLetters = sortLetters;
	}
}
