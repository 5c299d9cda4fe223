/*
 * Playback callback that reports a duration as an int, plus start and pause.
 */
package com.ixvidex.more;

//播放回调接口
public interface interfacePlayCb {
	void onDuration(int iDuration);
	void onStar();
	void onPause();
}
