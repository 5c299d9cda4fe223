/*
 * Shows a strip of round avatars for a list of image URLs, one avatar per entry. Each is sized by
 * Common.dip2px(context,25) in both directions. An empty URL shows the channel's default profile
 * drawable, or icon_default_egov when that is zero. update replaces the list reference and
 * redraws.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.talk1.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GovernmentOutlineLikeAdapter extends BaseAdapter {

    private List<String> list;
    private Context context;
    private ChannelInfo channelInfo;

    public GovernmentOutlineLikeAdapter(List<String> list,Context context,ChannelInfo channelInfo) {
        this.list = list;
        this.context = context;
        this.channelInfo = channelInfo;
    }

    public void update(List<String> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Unlike the outline adapter, a null list gives no rows at all.
        return list != null?list.size():0;
    }

    @Override
    public Object getItem(int i) {
        return list != null?list.get(i):null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if(list == null){
            // With a null list getCount is 0, so this branch only guards direct calls.
            return null;
        }
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_avatar_like,null);
        }

        ImageView like_avatar_iv = (ImageView)convertView.findViewById(R.id.like_avatar_iv);
        String url = list.get(i);
        if(!TextUtils.isEmpty(url)){
            // Cancels any load still pending for this recycled ImageView so a previous URL cannot
            // replace the new avatar.
            Picasso.with(convertView.getContext()).cancelRequest(like_avatar_iv);
            Picasso.with(context).load(url).resize(Common.dip2px(context,25),Common.dip2px(context,25)).centerCrop().placeholder(channelInfo.default_profile == 0?R.drawable.icon_default_egov:channelInfo.default_profile).transform(new CircleTransform()).into(like_avatar_iv);
        }else {
            Picasso.with(convertView.getContext()).cancelRequest(like_avatar_iv);
            // Empty URLs load the default drawable directly, not as a placeholder.
            Picasso.with(context).load(channelInfo.default_profile == 0?R.drawable.icon_default_egov:channelInfo.default_profile).resize(Common.dip2px(context,25),Common.dip2px(context,25)).centerCrop().transform(new CircleTransform()).into(like_avatar_iv);
        }

        return convertView;
    }
}
