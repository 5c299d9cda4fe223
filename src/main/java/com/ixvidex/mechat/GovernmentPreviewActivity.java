/*
 * Shows a full-screen swipeable preview of the images in the static list, with a row of dots
 * marking the current page. Callers fill list and pass the extras position, title and type before
 * starting the activity. When type is "file", entries are local file paths. Otherwise entries are
 * URLs: "?w/240" is stripped from each, and the image is read from a download folder or requested
 * from mService through the handler. Decoded bitmaps go into the memory cache under the same keys
 * that destroyItem and onDestroy use to remove them, and onDestroy clears the static list.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.costom.LoadingImage;
import com.ixvidex.talk1.R;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GovernmentPreviewActivity extends BaseActivity {

    private int position = 0;
    /**
     * Must be non-null when onCreate runs, because its size is read there without a check.
     */
    public static List<String> list;
    private int pageNum = 0;
    public ViewPager viewPager;
    public MyAdapter myAdapter;
    private LinearLayout viewGroup;
    private ImageView[] tips;
    private String title = "";
    private ImageView preview_back;
    private TextView preview_title;
    /**
     * "file" selects local-path mode; any other value selects URL mode.
     */
    private String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_government_preview);
        setPage(106);

        Intent intent = getIntent();
        if(intent.hasExtra("position")){
            position = intent.getIntExtra("position",0);
        }

        if(intent.hasExtra("title")){
            title = intent.getStringExtra("title");
        }
        if(intent.hasExtra("type")){
            type = intent.getStringExtra("type");
        }

        preview_back = (ImageView) findViewById(R.id.preview_back);
        preview_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        preview_title = (TextView) findViewById(R.id.preview_title);
        preview_title.setText(title);

        viewGroup = (LinearLayout) findViewById(R.id.viewGroup);

        // One dot per image; pageNum is also the modulus in onPageSelected.
        pageNum = list.size();
        tips = new ImageView[pageNum];
        viewGroup.removeAllViews();
        for (int i = 0; i < tips.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            tips[i] = imageView;
            if (i == 0) {
                // 默认选中第一张图片
                (tips[i]).setBackgroundResource(R.drawable.icon_banner_dot_over);
            } else {
                (tips[i]).setBackgroundResource(R.drawable.icon_banner_dot);
            }

            // Each dot gets NORMAL_LITTLE_MARGIN on both sides; these params replace the 10x10
            // ones set above when the view is added.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.NORMAL_LITTLE_MARGIN);
            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.NORMAL_LITTLE_MARGIN);
            viewGroup.addView(imageView, layoutParams);
        }

        viewPager = (ViewPager) findViewById(R.id.government_preview_vp);
        myAdapter = new MyAdapter(list);
        viewPager.setAdapter(myAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // The check avoids modulo by zero. Because pageNum equals the page count, i %
                // pageNum is simply i, for example page 2 of 5 selects dot 2.
                if (pageNum > 0) {
                    setImageBackground(i % pageNum);
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Opens on the page requested by the caller, defaulting to 0.
        viewPager.setCurrentItem(position);

    }

    /**
     * Marks exactly one dot as selected when selectItems is in range; an out-of-range value leaves
     * every dot unselected.
     */
    private void setImageBackground(int selectItems) {
        for (int i = 0; i < tips.length; i++) {
            if (i == selectItems) {
                tips[i].setBackgroundResource(R.drawable.icon_banner_dot_over);
            } else {
                tips[i].setBackgroundResource(R.drawable.icon_banner_dot);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (list != null) {
            // Cache keys must match those used in instantiateItem: the raw path in file mode, the
            // URL without "?w/240" otherwise.
            if(type.equals("file")){
                for(String str:list){
                    removeBitmap(str);
                }
            }else {
                for(String str:list){
                    removeBitmap(str.replace("?w/240",""));
                }
            }
            // Clearing the static list means the next launch needs a freshly supplied list.
            list = null;
        }
    }

    @Override
    protected void onResume() {
        setPage(106);
        super.onResume();
    }

    @Override
    public boolean showMessageTip(int tipType, Object msgTIp) {

        // Because getItemPosition returns POSITION_NONE, this notify rebuilds every page, and each
        // page reloads its bitmap from cache or disk.
        if (tipType == 90) {
            myAdapter.notifyDataSetChanged();
        }

        return super.showMessageTip(tipType, msgTIp);
    }

    public final int HANDLER_DOWNLOAD_IMG = 0;

    /**
     * HANDLER_DOWNLOAD_IMG messages carry the image URL. If mService is not yet set, a copy of the
     * message is re-posted, so the request retries until the service exists. The copy is needed
     * because the original message is recycled after handling.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case HANDLER_DOWNLOAD_IMG:
                    if (mService == null) {
                        Message msg = Message.obtain(message);
                        handler.sendMessage(msg);
                    } else {
                        mService.downloadWallPic(message.obj.toString());
                    }
                    break;
            }
            return false;
        }
    });

    public class MyAdapter extends PagerAdapter {

        /**
         * Holds the same list object as the activity's static field, not a copy.
         */
        private List<String> stringList;

        public MyAdapter(List<String> list) {
            this.stringList = list;
        }

        @Override
        public int getCount() {
            return stringList != null?stringList.size():0;
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces every page to be destroyed and recreated on notifyDataSetChanged instead of
            // keeping stale views.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(stringList == null|| stringList.size() == 0){
                return;
            }
            if(object == null) {
                return;
            }
            // Removes the bitmap under the same key instantiateItem cached it with, so an
            // off-screen page releases its memory.
            if(type.equals("file")){
                removeBitmap(stringList.get(position));
            }else{
                removeBitmap(stringList.get(position).replace("?w/240",""));

            }
            container.removeView((View) object);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With no images no page view is created, and null is returned.
            if(stringList == null || stringList.size() == 0){
                return null;
            }
            View contentView = LayoutInflater.from(GovernmentPreviewActivity.this).inflate(R.layout.layout_government_preview, null);
            LoadingImage load_img = (LoadingImage) contentView.findViewById(R.id.load_img);
            // The spinner stays until a bitmap is set, or until the local-file decode fails.
            load_img.showLoading(true);
            GestureImageView preview_img = (GestureImageView) contentView.findViewById(R.id.preview_img);

            String path = stringList.get(position);
            if(type.equals("file")){

                // A cache miss decodes the file through Common.LoadBitmapSample with 960 by 960,
                // then caches the result under the path.
                Bitmap bitmap = getBitmapFromMemCache(path);
                if(bitmap == null){

                    File file = new File(path);
                    if(file.exists()){
                        try {
                            bitmap = Common.LoadBitmapSample(file,960,960);
                            if(bitmap != null){
                                addBitmapToMemoryCache(path,bitmap);
                            }
                        } catch (IOException e) {
                            // bitmap is assigned only on successful return, so it is still null
                            // when this handler runs.
                            if(bitmap != null){
                                bitmap.recycle();
                            }
                            e.printStackTrace();
                            load_img.showLoading(false);
                            MeChatApp.mInstance.showToast(R.string.STR_IMAGE_NOT_EXIST);
                        }
                    }else {
                        MeChatApp.mInstance.showToast(R.string.STR_IMAGE_NOT_EXIST);
                    }
                }
                if(bitmap != null){
                    load_img.showLoading(false);
                    preview_img.setImageBitmap(bitmap);
                }
            }else {
                // Stripping the suffix makes the cache key and the file name refer to the same
                // image, for example "a/b.jpg?w/240" becomes "a/b.jpg".
                path = path.replace("?w/240","");
                Bitmap bitmap = getBitmapFromMemCache(path);
                if(bitmap == null){

                    // The local copy is looked for under external storage, in
                    // GovernmentAcitivity.dir/.Government/Pic/, named by Common.getNameFromeUrl of
                    // the URL.
                    String NameFile = Environment.getExternalStorageDirectory()+ "/"+GovernmentAcitivity.dir+"/.Government/Pic/"+Common.getNameFromeUrl(path);

                    File file = new File(NameFile);
                    if(file.exists()){
                        try {
                            bitmap = Common.LoadBitmapSample(file,960,960);
                            if(bitmap != null){
                                addBitmapToMemoryCache(path,bitmap);
                            }
                        } catch (IOException e) {
                            if(bitmap != null){
                                bitmap.recycle();
                            }
                            e.printStackTrace();
                        }
                    }
                    // Missing or undecodable copies are handed to the handler for download; this
                    // page keeps its spinner until the pager is rebuilt.
                    if(bitmap == null){
                        Message message = new Message();
                        message.what = HANDLER_DOWNLOAD_IMG;
                        message.obj = path;
                        handler.sendMessage(message);
                    }

                }

                if(bitmap != null){
                    load_img.showLoading(false);
                    preview_img.setImageBitmap(bitmap);
                }

            }
            // The page view itself is returned as the key, which is what the identity check in
            // isViewFromObject expects.
            container.addView(contentView);
            return contentView;
        }
    }

}
