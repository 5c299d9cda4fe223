/*
 * Gives the sticker pager a very large virtual page count so it can be swiped endlessly, folding
 * every position onto a real page modulo the page list size. Real page 0 is an emoji grid, and
 * every other page is a grid of up to 18 stickers from one type. Taps are forwarded to the
 * interfaceStickerTypeEx passed in.
 */
package com.ixvidex.stickers;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceStickerTypeEx;
import com.ixvidex.talk1.R;
import com.ixvidex.user.EmojiAdpter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerPageAdpter extends PagerAdapter {

    List<StickerPageInfo> lsGridPageInfos = null;
    private LayoutInflater la;

    Map<Integer, Object> mapView = new HashMap<Integer, Object>();
    interfaceStickerTypeEx interfaceStickerTypeEx = null;

    public StickerPageAdpter(Context context,
                             List<StickerPageInfo> lsGridPageInfos,
                             interfaceStickerTypeEx interfaceStickerTypeEx) {

        this.lsGridPageInfos = lsGridPageInfos;
        la = LayoutInflater.from(context);
        this.interfaceStickerTypeEx = interfaceStickerTypeEx;
    }

    void updateView(List<StickerPageInfo> lsGridPageInfos) {
        MaxInt = 0;
        this.lsGridPageInfos = lsGridPageInfos;
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Every cycle of positions maps to the same pages; for example, with 7 pages, position
        // 4993 is page 2.
        final int index = position % getReadlCount();

        Object object = mapView.get(index);
        if (object == null) {
            View view = la.inflate(R.layout.mechat_sticker_grid, null);

            GridView gvEmoji = (GridView) view.findViewById(R.id.gvEmoji);

            // Page 0 is the emoji grid; its page has no type, so it cannot use StickerItemAdpter.
            if (index == 0) {
                gvEmoji.setAdapter(new EmojiAdpter(container.getContext()));
            } else {
                StickerPageInfo stickerGridPageInfo = lsGridPageInfos
                        .get(index);

                gvEmoji.setAdapter(new StickerItemAdpter(view.getContext(),
                        stickerGridPageInfo, null));
            }
            gvEmoji.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (interfaceStickerTypeEx == null) {
                        return;
                    }
                    if (index == 0) {
                        interfaceStickerTypeEx.clickEmoji(arg2);
                    } else {
                        // The page is read from the list at tap time, so a rebuilt list is used.
                        // The tapped cell is offset by the page start; for example, cell 3 on page
                        // 1 of a type is icon 21.
                        StickerPageInfo stickerGridPageInfo = lsGridPageInfos
                                .get(index);
                        StickerTypeInfo stickerTypeInfo = stickerGridPageInfo.stickerTypeInfo;
                        StickerItemInfo stickerItemInfo = stickerTypeInfo.lsIcons
                                .get(stickerGridPageInfo.getFirstIndex() + arg2);


                        interfaceStickerTypeEx.clicksticker(stickerTypeInfo.sFolder, stickerItemInfo.sIcon);
                    }
                }
            });
            object = view;
        }
        container.addView((View) object);
        return object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        View view = (View) object;
        GridView gvEmoji = (GridView) view.findViewById(R.id.gvEmoji);
        // Clearing the adapter drops the grid's link to its cells once the page leaves.
        gvEmoji.setAdapter(null);

    }

    public int getCenterPosition() {

        // Takes half the virtual count and rounds it down to a multiple of the page count, so it
        // maps to page 0; for example, 7 pages give a count of 9994, half of that is 4997, and
        // 4997 minus 6 is 4991.
        int iCenter = getCount() / 2;
        iCenter = iCenter - iCenter % lsGridPageInfos.size();
        return iCenter;
    }

    private int MaxInt = 0;

    public int getReadlCount() {
        return lsGridPageInfos != null ? lsGridPageInfos.size() : 0;
    }

    @Override
    public int getCount() {
        if (MaxInt == 0) {
            // Computed once and kept until updateView resets it; subtracting 1000 % n keeps the
            // count near 10000. It divides by the page count, so at least one page is needed.
            MaxInt = 10000 - 1000 % getReadlCount();
        }
        return MaxInt;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself as its key.
        return arg0 == (View) arg1;
    }

    public void removeAllBmp() {
        MeChatApp.mInstance.clearAllBtimap();
    }
}
