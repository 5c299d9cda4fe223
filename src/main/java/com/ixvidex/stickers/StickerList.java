/*
 * Finds the pull-to-refresh sticker list inside the given container view and keeps it; the
 * activity argument is not stored.
 */
package com.ixvidex.stickers;

import android.app.Activity;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.talk1.R;

public class StickerList {
    PullToRefreshListView lvSticker=null;

    public StickerList(Activity activity,View containerView){
        lvSticker=(PullToRefreshListView) containerView.findViewById(R.id.lvSticker);
    }
}
