/*
 * Holds one value of any type together with an integer type tag.
 */
package com.ixvidex.user;

public class JsonData {

	public Object	object;
	public int		iType;
}
