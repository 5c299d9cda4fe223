/*
 * Holds the data for one selectable entry: an id, a title, an icon, selected and sticky flags, and
 * an arbitrary tag object. All of this state is set and read through plain setters and getters,
 * with no checks or side effects.
 */
package com.ixvidex.popuwin;

import android.graphics.drawable.Drawable;

public class ActionItem {
	private Drawable icon;
	private String title;
	private int actionId = -1;
	private boolean selected;
	private boolean sticky;
	private Object mTag;
	
	/**
	 * Selected and sticky start false. The tag stays null until setTag is called.
	 */
	public ActionItem(int ActionId, String Title, Drawable Icon) {
		title = Title;
		icon = Icon;
		actionId = ActionId;
	}
	
	public void setTag(Object Tag) {
		this.mTag=Tag;
	}
	
	public Object getTag() {
		return this.mTag;
	}
	
	public void setTitle(String Title) {
		this.title = Title;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setIcon(Drawable Icon) {
		this.icon = Icon;
	}
	
	public Drawable getIcon() {
		return this.icon;
	}

	public void setActionId(int ActionId) {
		actionId = ActionId;
	}
	
	public int getActionId() {
		return actionId;
	}

	public void setSticky(boolean Sticky) {
		sticky = Sticky;
	}
	
	public boolean getSticky() {
		return sticky;
	}
	
	public void setSelected(boolean Selected) {
		selected = Selected;
	}
	
	public boolean getSelected() {
		return selected;
	}
}
