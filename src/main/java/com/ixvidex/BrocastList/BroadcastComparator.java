/*
 * Orders broadcasts by sort letter, ignoring case, with "#" entries placed after every other
 * letter. Two "#" entries compare as equal.
 */
package com.ixvidex.BrocastList;

import com.ixvidex.BrocastList.BroadcastListAdpter.BroadcastInfo;

import java.util.Comparator;

public class BroadcastComparator implements Comparator<BroadcastInfo>{
	public int compare(BroadcastInfo o1, BroadcastInfo o2) {
		if( !o1.sLetter.equals("#") && o2.sLetter.equals("#"))  return -1;
    	else if( o1.sLetter.equals("#") && !o2.sLetter.equals("#") ) return 1;
    	else {
            return o1.sLetter.compareToIgnoreCase(o2.sLetter);
    	}
	}
}
