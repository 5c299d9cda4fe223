/*
 * Shows a swipeable image carousel with page-indicator dots above a grid of seven fixed service
 * entries, all in one inflated layout. The constructor fills the grid list, inflates the layout
 * into this view, then builds the pager and the grid. The carousel stays empty until updateHead
 * supplies a list, which rebuilds the dots and installs a new pager adapter. The adapter reports
 * an unbounded page count and maps each position back into the list by modulo, so swiping wraps
 * around. Tapping a carousel image goes to the HandleImage callback; tapping a grid icon starts
 * GovernmentAcitivity with that entry's title and drawable id.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.entity.DiscoveryPagerInfo;
import com.ixvidex.mechat.DiscoveryPagerAdapter;
import com.ixvidex.mechat.GovernmentAcitivity;
import com.ixvidex.talk1.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/***
 * 公共服务控制数据容器
 * 
 */
public class MyLinearLayout extends LinearLayout {

    /**
     * Holds what inflate returns; because the layout is attached to this container, that is this
     * layout itself.
     */
    private View view; // 公共服务窗口view

    private DeViewPager viewPager;

    private GridView gridView;

    /**
     * Carousel entries, cast to DiscoveryPagerInfo when pages are built; while null, initPager
     * leaves the pager and dots untouched.
     */
    private List<Object> list_head;

    /**
     * Grid entries; init fills it with seven DiscoveryPagerInfo items whose action field holds a
     * drawable resource id.
     */
    private List<Object> list_banner;

    private DiscoveryPagerAdapter.HandleImage handleImage;

    private CustomerPagerAdapter customerPagerAdapter;

    /**
     * One indicator dot per carousel entry, indexed like list_head.
     */
    private ImageView[] tips; // 小圆点图片

    /**
     * Shared by every getView call and overwritten on each one, so it only describes the row
     * currently being bound.
     */
    ViewHolder viewHolder;

    private LinearLayout viewGroup; // 小圆点容器

    /**
     * Size of list_head at the last rebuild; the page listener uses it to turn a pager position
     * into a dot index.
     */
    private int pageNum = 0;

    public MyLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setHandleImage(DiscoveryPagerAdapter.HandleImage handleImage) {
        this.handleImage = handleImage;
    }

    public List<Object> getList_head() {
        return list_head;
    }

    /**
     * Only stores the list; the pager and dots are rebuilt by updateHead, not here.
     */
    public void setList_head(List<Object> list_head) {
        this.list_head = list_head;
    }

    public List<Object> getList_banner() {
        return list_banner;
    }

    public void setList_banner(List<Object> list_banner) {
        this.list_banner = list_banner;
    }

    /**
     * Replaces the carousel data and rebuilds the dots, adapter and start position in one step.
     */
    public void updateHead(List<Object> list) {
        this.list_head = list;
        initPager();
    }

    /**
     * The inflate must come before initPager and initGrid, since both look up their views by id
     * inside the inflated layout.
     */
    private void init(Context context) {

        list_banner = new ArrayList<Object>();

        DiscoveryPagerInfo info_1 = new DiscoveryPagerInfo();
        info_1.action = R.drawable.btn_e_government;
        info_1.title = getResources().getString(R.string.STR_E_GOVERNMENT);
        list_banner.add(info_1);

        DiscoveryPagerInfo info_2 = new DiscoveryPagerInfo();
        info_2.action = R.drawable.btn_province;
        info_2.title = getResources().getString(R.string.STR_PROVINCE);
        list_banner.add(info_2);

        DiscoveryPagerInfo info_3 = new DiscoveryPagerInfo();
        info_3.action = R.drawable.btn_entertainment;
        info_3.title = getResources().getString(R.string.STR_ENTERTAINMENT);
        list_banner.add(info_3);

        DiscoveryPagerInfo info_4 = new DiscoveryPagerInfo();
        info_4.action = R.drawable.btn_organization;
        info_4.title = getResources().getString(R.string.STR_ORGANIZATION);
        list_banner.add(info_4);

        DiscoveryPagerInfo info_5 = new DiscoveryPagerInfo();
        info_5.action = R.drawable.icon_business;
        info_5.title = getResources().getString(R.string.STR_BUSINESS);
        list_banner.add(info_5);

        DiscoveryPagerInfo info_6 = new DiscoveryPagerInfo();
        info_6.action = R.drawable.icon_sport;
        info_6.title = getResources().getString(R.string.STR_SUPPORT);
        list_banner.add(info_6);

        DiscoveryPagerInfo info_7 = new DiscoveryPagerInfo();
        info_7.action = R.drawable.icon_it;
        info_7.title = getResources().getString(R.string.STR_IT_AND_TELCO);
        list_banner.add(info_7);

        // 初始化view和数据
        view = LayoutInflater.from(context).inflate(R.layout.layout_govement_discovery, this, true);
        // 初始化轮播图数据
        initPager();
        // 初始化功能宫格
        initGrid();

    }

    /***
     * 首页轮播图数据初始化数据
     */
    private void initPager() {

        // Looked up on each call because initPager runs both from init and from updateHead.
        viewPager = (DeViewPager) findViewById(R.id.head_pager);
        viewGroup = (LinearLayout) findViewById(R.id.viewGroup);

        if (list_head != null) {

            pageNum = list_head.size();
            // 获取图片的存放容器
            tips = new ImageView[pageNum];
            // Clears the dots of an earlier list so a second updateHead does not add a second row
            // of dots.
            viewGroup.removeAllViews();

            for (int i = 0; i < tips.length; i++) {
                ImageView iv = new ImageView(getContext());
                iv.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
                tips[i] = iv;
                // The first dot starts highlighted because the start position set below always
                // maps to entry 0.
                if (i == 0) {
                    tips[i].setBackgroundResource(R.drawable.icon_banner_dot_over);
                } else {
                    tips[i].setBackgroundResource(R.drawable.icon_banner_dot);
                }

                LayoutParams params = new LayoutParams(new ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                params.leftMargin = (int) getResources().getDimension(R.dimen.NORMAL_LITTLE_MARGIN);
                params.rightMargin = (int) getResources().getDimension(R.dimen.NORMAL_LITTLE_MARGIN);
                viewGroup.addView(iv, params);
            }

            // A new adapter on each rebuild makes the pager create its pages afresh from the
            // current list_head.
            customerPagerAdapter = new CustomerPagerAdapter();
            viewPager.setAdapter(customerPagerAdapter);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageSelected(int arg0) {
                    int len = pageNum;
                    if (len > 0) {
                        // Maps an unbounded pager position to a dot: with 3 entries, position 301
                        // gives 301 % 3 = 1, the second dot.
                        setImageBackground(arg0 % len);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
            if (pageNum == 1) {
                viewPager.setCurrentItem(0);
            } else {
                // Starts far from position 0 so the user can also swipe backwards; with 3 entries
                // the start is 300, and 300 % 3 = 0 keeps it on the first entry.
                viewPager.setCurrentItem(tips.length * 100);
            }

        }

    }

    /**
     * Highlights exactly one dot, the one at selectItem, and resets every other dot to the plain
     * image.
     */
    private void setImageBackground(int selectItem) {
        for (int i = 0; i < tips.length; i++) {
            if (i == selectItem) {
                tips[i].setBackgroundResource(R.drawable.icon_banner_dot_over);
            } else {
                tips[i].setBackgroundResource(R.drawable.icon_banner_dot);
            }
        }
    }

    /***
     * 初始化公共服务items
     * 
     */
    private void initGrid() {
        gridView = (GridView) findViewById(R.id.banner_grid);
        gridView.setAdapter(new GridAdapter());
    }

    /**
     * Binds list_banner to the grid, reusing rows through a tag-stored ViewHolder.
     */
    public class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list_banner.size();
        }

        @Override
        public Object getItem(int position) {
            return list_banner.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View conventView, ViewGroup parent) {

            if (conventView == null) {
                conventView = LayoutInflater.from(getContext()).inflate(R.layout.layout_goverment_banner_item, null);
                viewHolder = new ViewHolder();
                viewHolder.banner_img = (RecyclerImageView) conventView.findViewById(R.id.banner_img);
                viewHolder.banner_title = (TextView) conventView.findViewById(R.id.banner_title);
                conventView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) conventView.getTag();
            }
            // Captured as final so each row's click listener opens the entry of its own position,
            // even after the row is reused.
            final DiscoveryPagerInfo info = (DiscoveryPagerInfo) list_banner.get(position);
            viewHolder.banner_title.setText(info.title);

            DisplayMetrics dm = getResources().getDisplayMetrics();

            // Loads the drawable id and scales it to a square a quarter of the screen width, such
            // as 270 by 270 pixels on a 1080-pixel-wide screen.
            Picasso.with(getContext()).load(info.action).resize(dm.widthPixels / 4, dm.widthPixels / 4)
                    .into(viewHolder.banner_img);
            viewHolder.banner_img.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Passes the entry's title as "param" and its drawable id as "action" to the
                    // started activity.
                    Intent intent = new Intent(getContext(), GovernmentAcitivity.class);
                    intent.putExtra("param", info.title);
                    intent.putExtra("action", info.action);
                    getContext().startActivity(intent);

                }
            });
            return conventView;
        }
    }

    public static class ViewHolder {
        public RecyclerImageView banner_img;
        public TextView banner_title;
    }

    /**
     * Pager adapter whose page count never ends; each page is the inflated view itself, which
     * isViewFromObject relies on.
     */
    public class CustomerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            // Reports the largest int so the carousel can be swiped without reaching an end;
            // instantiateItem wraps positions back into list_head.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every existing page as gone whenever the data set changes, so the pager
            // re-instantiates all visible pages.
            return POSITION_NONE;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Does nothing when there is no data or no page object to remove.
            if (list_head == null || list_head.size() == 0 || object == null)
                return;
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            if (list_head == null || list_head.size() == 0)
                return null;

            // 获取当前项
            int pagerNum = position % list_head.size();

            // Wraps the position into the list: with 4 entries, position 402 gives 402 % 4 = 2,
            // the third entry.
            final DiscoveryPagerInfo info = (DiscoveryPagerInfo) list_head.get(pagerNum);

            View convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_discovery_pagerimg, null);
            DiscoveryImageView imageView = (DiscoveryImageView) convertView.findViewById(R.id.pager_icon);

            DisplayMetrics dm = getResources().getDisplayMetrics();

            // Scales the remote image to the full screen width by half of it, cropping from the
            // center to fill that 2:1 box.
            Picasso.with(getContext()).load(info.imgUrl).centerCrop().resize(dm.widthPixels, dm.widthPixels / 2)
                    .into(imageView);

            // The entry is stored on the image so the HandleImage callback can read it back from
            // the clicked view.
            imageView.setTag(info);
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    handleImage.addClick(v);

                }
            });

            // The page must be added to the container here; destroyItem removes the same view when
            // the pager drops it.
            container.addView(convertView);

            return convertView;
        }
    }
}
