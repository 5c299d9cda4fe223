/*
 * Callback that receives a clicked RingtonesInfo and returns a boolean to its caller.
 */
package com.ixvidex.more;

import com.ixvidex.gift.RingtonesInfo;

public interface interfaceItemDisplayCb {
    public boolean onClick(RingtonesInfo ringTonesInfo);
}
