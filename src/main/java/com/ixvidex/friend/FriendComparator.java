/*
 * Orders friends case-insensitively by sort letters, always placing "#" entries after all others.
 */
package com.ixvidex.friend;

import java.util.Comparator;

public class FriendComparator implements Comparator<FriendInfo> {
	
	public int compare(FriendInfo o1, FriendInfo o2) {
		if (!o1.getSortLetters().equals("#") && o2.getSortLetters().equals("#")){
			return -1;
		} else if (o1.getSortLetters().equals("#") && !o2.getSortLetters().equals("#")){
			return 1;
		} else {
			 return o1.getSortLetters().compareToIgnoreCase(o2.getSortLetters());
		}
	}
}
