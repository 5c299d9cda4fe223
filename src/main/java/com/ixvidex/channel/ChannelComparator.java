/*
 * Orders channels by sLetter, ignoring case, and places every "#" entry after all other entries.
 */
package com.ixvidex.channel;

import java.util.Comparator;

public class ChannelComparator implements Comparator<ChannelInfo> {

	@Override
	public int compare(ChannelInfo o1, ChannelInfo o2) {
		if (!o1.sLetter.equals("#") && o2.sLetter.equals("#"))
		{
			return -1;
		}
		else if (o1.sLetter.equals("#") && !o2.sLetter.equals("#"))
		{
			return 1;
		}
		else
		{ 
			return o1.sLetter.compareToIgnoreCase(o2.sLetter);
		}
	}

}
