package com.ixvidex.costom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvidex.more.InterfaceImageViewRecycleCb;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

/**
 * Strip of shortcut pictures. It holds the adapter that any HorizontalListView can show the items
 * with, and its own strip (hlsVideoAndPics) over the same adapter, whose scroll position getX
 * gives so two strips can be kept in step. Each item is a recycleCbImageView with id pic_item
 * tagged with its item; the HandleImageView sets its picture (again after a recycle), is told
 * when the view passes to another item, and gets the taps on the own strip.
 */
public class VideoAndPicBar {

    public interface HandleImageView {
        void addImageView(ImageView view);

        void removeImageView(ImageView view);

        void onClick(View view, int position);
    }

    public VideoAndPicAdapter videoAndPicAdapter;
    public HorizontalListView hlsVideoAndPics;

    private Context context;
    private ArrayList<Object> list;
    private HandleImageView handleImageView;

    private InterfaceImageViewRecycleCb interfaceImageViewRecycleCb = new InterfaceImageViewRecycleCb() {
        @Override
        public void recycleCb(View v) {
            if (handleImageView != null) {
                handleImageView.addImageView((ImageView) v);
            }
        }
    };

    public VideoAndPicBar(Context context, ArrayList<Object> list, HandleImageView handleImageView) {
        this.context = context;
        this.list = list;
        this.handleImageView = handleImageView;
        videoAndPicAdapter = new VideoAndPicAdapter();
        hlsVideoAndPics = new HorizontalListView(context);
        hlsVideoAndPics.setAdapter(videoAndPicAdapter);
        hlsVideoAndPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (VideoAndPicBar.this.handleImageView != null) {
                    VideoAndPicBar.this.handleImageView.onClick(view.findViewById(R.id.pic_item), position);
                }
            }
        });
    }

    /**
     * Scroll position of the own strip.
     */
    public int getX() {
        return hlsVideoAndPics.getCurrX();
    }

    public class VideoAndPicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            recycleCbImageView pic;
            if (convertView == null) {
                pic = new recycleCbImageView(context);
                pic.setId(R.id.pic_item);
                pic.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                pic = (recycleCbImageView) convertView;
                if (handleImageView != null) {
                    handleImageView.removeImageView(pic);
                }
            }
            pic.setTag(list.get(position));
            pic.setRecycleCb(interfaceImageViewRecycleCb);
            if (handleImageView != null) {
                handleImageView.addImageView(pic);
            }
            return pic;
        }
    }
}
