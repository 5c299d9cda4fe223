/*
 * Callbacks a CostomHttpClient makes for a task id: response received, error, and body stream
 * finished.
 */
package com.ixvidex.network;

public interface HttpInterface {

	void net_responsesuccess(CostomHttpClient.HttpResponeWrapper r, int iTaskId);

	void net_responseerror(CostomHttpClient.HttpResponeWrapper r, String sdeserror,
			int iStatusCode, int iTaskId);

	void net_streamfinish(boolean bRet, int iTask, long contentLength);
}
