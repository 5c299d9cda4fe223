/*
 * Holds one credits entry's public text fields; CreditsAdpter reads name, product and URL.
 */
package com.ixvidex.other;

public class CreditsInfo
{
	public String sName = null;
	public String sIcon = null;
	public String sProduct = null;
	public String sUrl = null;
}
