package com.ixvidex.sortlistview;

import java.util.Comparator;

/**
 * Orders regions by their sort letters, "#" last, and by name within the same letters.
 */
public class RegionComparator implements Comparator<RegionInfo> {

	@Override
	public int compare(RegionInfo o1, RegionInfo o2) {
		boolean b1 = "#".equals(o1.getSortLetters());
		boolean b2 = "#".equals(o2.getSortLetters());
		if (b1 != b2)
			return b1 ? 1 : -1;
		int iRet = o1.getSortLetters().compareToIgnoreCase(o2.getSortLetters());
		if (iRet != 0)
			return iRet;
		return o1.getName().compareToIgnoreCase(o2.getName());
	}
}
