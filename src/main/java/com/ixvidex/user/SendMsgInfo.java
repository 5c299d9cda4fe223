/*
 * Builds an outgoing text message as a ChatInfo, addressed by number, with type code 11.
 */
package com.ixvidex.user;

public class SendMsgInfo extends ChatInfo
{
	public SendMsgInfo(String sNumber,String sText)
	{
		sRevNumber = sNumber;
		sContent = sText;
		iType = 11;
	}
}
