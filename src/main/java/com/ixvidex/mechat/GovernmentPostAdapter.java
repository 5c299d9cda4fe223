/*
 * Shows thumbnails of local image files followed by one trailing cell. The trailing cell shows an
 * add button until the limit is reached. The adapter keeps its own copy of the paths, with the
 * sentinel string "last" appended, so the caller's list is never modified. Every position before
 * the last is treated as a file path.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.ixvidex.talk1.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GovernmentPostAdapter extends BaseAdapter {

    /**
     * Always ends with the "last" sentinel once constructed, so its size is the number of paths
     * plus one.
     */
    private List<String> list = new ArrayList<String>();
    private Context context;

    public GovernmentPostAdapter(Context context,List<String> list) {
        for(String str:list){
            this.list.add(str);
        }
        this.list.add("last");
        this.context = context;
    }


    public void update(List<String> list) {
        // Cleared and refilled so the sentinel is never duplicated across updates.
        this.list.clear();
        for(String str:list){
            this.list.add(str);
        }
        this.list.add("last");
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int i) {
        return this.list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_select_item, null);
        }

        ImageView iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
        // A light grey background sits behind the thumbnail while it loads.
        iv_select.setBackgroundColor(Color.parseColor("#f5f5f5"));
        Button add_btn = (Button) convertView.findViewById(R.id.add_btn);
        if(i < list.size()-1){
            iv_select.setVisibility(View.VISIBLE);
            add_btn.setVisibility(View.GONE);
            Picasso.with(convertView.getContext()).cancelRequest(iv_select);
            // Entries are loaded as local files, centre-cropped to 100x100.
            Picasso.with(context).load(new File(list.get(i).toString())).centerCrop().resize(100,100).into(iv_select);
        }else{
            // The size includes the sentinel: 8 paths give size 9 and show the add button, while 9
            // paths give size 10 and hide it.
            if(list.size() < 10){
                iv_select.setVisibility(View.GONE);
                add_btn.setVisibility(View.VISIBLE);
            }else{
                iv_select.setVisibility(View.GONE);
                add_btn.setVisibility(View.GONE);
            }

        }

        return convertView;
    }
}
