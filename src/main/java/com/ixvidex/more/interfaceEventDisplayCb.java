/*
 * Single-method callback, noneImage, that receives an untyped object.
 */
package com.ixvidex.more;

public interface interfaceEventDisplayCb {
	public void noneImage(Object obj);
}
