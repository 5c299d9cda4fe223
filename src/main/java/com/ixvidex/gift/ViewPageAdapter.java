/*
 * Feeds a pager from a list of views that are already built. The key object of each page is the
 * view itself, so isViewFromObject compares identity, and pages are only attached to and detached
 * from the container.
 */
package com.ixvidex.gift;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages a fixed list of views that are already built.
 */
public class ViewPageAdapter extends PagerAdapter {
	private List<View> listViews;

	public ViewPageAdapter(List<View> listViews) {
		this.listViews = listViews;
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = listViews.get(position);
		// A view can have only one parent, so destroyItem must detach it before the same position
		// is shown again.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
