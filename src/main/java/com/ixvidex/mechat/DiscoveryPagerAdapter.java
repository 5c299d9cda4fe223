/*
 * Feeds a ViewPager an endless run of image pages built from a list of DiscoveryPagerInfo entries,
 * picking each page's entry by taking the pager position modulo the list size. Each page is
 * inflated from a layout, and its DiscoveryImageView is tagged with its entry. The view is handed
 * to the HandleImage callback when the page is created or recycled, and handed back for removal
 * when the page is destroyed. Clicks on any image go through this adapter to HandleImage.addClick.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvidex.costom.DiscoveryImageView;
import com.ixvidex.entity.DiscoveryPagerInfo;
import com.ixvidex.more.InterfaceImageViewRecycleCb;
import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class DiscoveryPagerAdapter extends PagerAdapter implements View.OnClickListener
{
    private LayoutInflater           flateInflater      = null;

    /**
     * Receives image registration, removal and click events; it may be null, in which case add and
     * remove are skipped.
     */
    HandleImage handleImage = null;
    
    public interface HandleImage {

        public void addClick(View v);
        
        public void addImage(View view);
        
        public void removeImageView(View view);
        
    }
    
    /**
     * 图片视图被回收复用时，重新设置监听并交给外部处理。
     */
    InterfaceImageViewRecycleCb interfaceImageViewRecycleCb = new InterfaceImageViewRecycleCb()
    {
        @Override
        public void recycleCb(View view)
        {
            showImageView(view);
        }
    };
    
    private ArrayList<DiscoveryPagerInfo> list;
    private Context                context;

    /**
     * The list is kept by reference, and update replaces it.
     */
    public DiscoveryPagerAdapter(Context context, ArrayList<DiscoveryPagerInfo> list,HandleImage handleImage)
    {
        this.list = list;
        this.context = context;
        flateInflater = LayoutInflater.from(context);
        this.handleImage = handleImage;
    }

    public void update(ArrayList<DiscoveryPagerInfo> list)
    {
        this.list = list;
        // Because getItemPosition returns POSITION_NONE, this makes the pager drop and rebuild
        // every page against the new list.
        notifyDataSetChanged();
        return;
    }

    @Override
    public int getCount()
    {
        // Reports an effectively unbounded count so swiping never ends; entries repeat, e.g. with
        // 3 entries position 7 shows entry 7 % 3 = 1.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        if (null == object)
        {
            return;
        }
        final View view = (View) object;
        DiscoveryImageView pager_icon = (DiscoveryImageView) view.findViewById(R.id.pager_icon);
        // If the image has lost its tag, the tag is restored from the list before the handler sees
        // it, so the removal still carries its entry.
        if (null == pager_icon.getTag() && null != list && 0 != list.size())
        {
            int pageNum = position % list.size();
            pager_icon.setTag(list.get(pageNum));
        }
        if(handleImage != null) {
            handleImage.removeImageView(pager_icon);
        }
        container.removeView(view);
        
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View view = null;
        // With no entries no page is built, and null is returned as the key.
        if (null == list || 0 == list.size())
        {
            return view;
        }
        
        int pageNum = position % list.size();
        final DiscoveryPagerInfo info = list.get(pageNum);
        view = flateInflater.inflate(R.layout.layout_discovery_pagerimg, null);
        final DiscoveryImageView imageView = (DiscoveryImageView) view.findViewById(R.id.pager_icon);
        imageView.setTag(info);
        showImageView(imageView);
        container.addView(view);
        return view;
    }

    @Override
    public void onClick(View v)
    {
        handleImage.addClick(v);
        return;
    }
    
    public void showImageView(View view) {
        final DiscoveryImageView imageView = (DiscoveryImageView) view;
        // The recycle callback calls back into this method, so a recycled view regains both its
        // click listener and its handler registration.
        imageView.setRecycleCb(interfaceImageViewRecycleCb);
        imageView.setOnClickListener(this);
        if(handleImage != null) {
            handleImage.addImage(imageView);
        }
    }
}
