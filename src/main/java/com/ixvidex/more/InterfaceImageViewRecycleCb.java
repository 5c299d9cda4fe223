/*
 * Callback contract that passes a View to the implementer through recycleCb.
 */
package com.ixvidex.more;

import android.view.View;

public interface InterfaceImageViewRecycleCb {
	public void recycleCb(View v);
}
