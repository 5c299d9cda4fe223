/*
 * Backs a list of outline rows, each drawn from an Item (author name, text, date and avatar URL).
 * When the list is null or empty, getCount still reports one row, and getView draws that row with
 * its background layout hidden. When the list has items, each row shows a round 40x40 avatar
 * loaded by Picasso, falling back to the channel's default profile image. Rows also get
 * alternating background colours, a comment icon only on the first row, and a footer view only on
 * the last row. update swaps in a new list and redraws.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.talk1.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GovernmentOutlineAdapter extends BaseAdapter {

    private Context context;
    private List<Object> list;
    /**
     * Only read when a row view is first inflated, so recycled rows keep the layout they were
     * created with. Set it before the list first draws.
     */
    private boolean bLiveStream = false;
    /**
     * Its default_profile is used as the avatar drawable when nonzero; zero falls back to
     * icon_default_egov.
     */
    ChannelInfo channelInfo;

    public GovernmentOutlineAdapter(Context context,List<Object> list,ChannelInfo channelInfo) {
        this.context = context;
        this.list = list;
        this.channelInfo = channelInfo;
    }

    /**
     * Keeps the caller's list reference rather than a copy, then asks the attached list to redraw.
     */
    public void update(List<Object> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setbLiveStream(boolean bLiveStream) {
        this.bLiveStream = bLiveStream;
    }
    /**
     * Every element of the adapter's list must be an Item, because getView casts each one.
     */
    public static class Item {
        public int iId;
        public int userId;
        public String name;
        public String content;
        public String imgUrl;
        public String date;
    }

    @Override
    public int getCount() {
        // A null or empty list still yields one row, so the view can show an empty placeholder;
        // for example 0 items gives 1 and 3 items gives 3.
        return list != null && list.size() != 0 ? list.size() : 1;
    }

    @Override
    public Object getItem(int i) {
        // The placeholder row has no data, so it returns null.
        return list != null && list.size() != 0 ? list.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        if (convertView == null) {
            if(bLiveStream){
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_government_outline_item_live, null);
            }else {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_government_outline_item, null);
            }
        }

        LinearLayout ll_bg = (LinearLayout) convertView.findViewById(R.id.ll_bg);
        // Reset to visible because a recycled view may have been hidden by the placeholder branch
        // below.
        ll_bg.setVisibility(View.VISIBLE);
        if (list != null && list.size() != 0) {
            Item item = (Item) list.get(i);
            ImageView img_outline_itme = (ImageView) convertView.findViewById(R.id.img_outline_itme);
            if (!TextUtils.isEmpty(item.imgUrl)) {
                // Cancelling any pending load on this recycled ImageView stops an older row's
                // image from arriving late and overwriting this row's avatar.
                Picasso.with(convertView.getContext()).cancelRequest(img_outline_itme);
                Picasso.with(context).load(item.imgUrl).centerCrop().resize(40, 40).placeholder(channelInfo.default_profile == 0?R.drawable.icon_default_egov:channelInfo.default_profile).transform(new CircleTransform()).into(img_outline_itme);
            } else {
                Picasso.with(convertView.getContext()).cancelRequest(img_outline_itme);
                // Without a URL the default drawable itself is loaded, with the same crop, size
                // and circle transform.
                Picasso.with(context).load(channelInfo.default_profile == 0?R.drawable.icon_default_egov:channelInfo.default_profile).centerCrop().resize(40, 40).transform(new CircleTransform()).into(img_outline_itme);
            }

            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(item.name);

            TextView content = (TextView) convertView.findViewById(R.id.content);
            content.setText(item.content);

            TextView date = (TextView) convertView.findViewById(R.id.date);
            date.setText(item.date);

            ImageView comment = (ImageView) convertView.findViewById(R.id.comment);
            // Made visible first because recycled views may carry INVISIBLE; only row 0 keeps the
            // icon.
            comment.setVisibility(View.VISIBLE);
            if (i != 0) {
                comment.setVisibility(View.INVISIBLE);
            }

            // Even rows get the comment background and odd rows white, so rows 0, 2 and 4 are
            // tinted.
            if (i % 2 == 0) {
                ll_bg.setBackgroundColor(content.getResources().getColor(R.color.COLOR_COMENT_BG));
            } else {
                ll_bg.setBackgroundColor(context.getResources().getColor(R.color.COLOR_WHITE));
            }

            TextView last_item = (TextView) convertView.findViewById(R.id.last_item);
            // The footer shows only on the final row; with 3 items that is row 2.
            if (i == list.size() - 1) {
                last_item.setVisibility(View.VISIBLE);
            } else {
                last_item.setVisibility(View.GONE);
            }
        } else {
            // INVISIBLE keeps the placeholder row's space while showing nothing.
            ll_bg.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
