/*
 * Shows a fixed four-page tutorial in a ViewPager that can only be advanced with the tvCurrent
 * button. On the last page the button label changes, and pressing it opens MechatEntry and
 * finishes this screen. Page images are decoded per locale and kept in the app-wide LruCache under
 * per-page keys. destroyItem and onDestory pass those keys to clearKeyUri. A static reference to
 * the running instance lets closeTuitorial finish it from outside.
 */
package com.ixvidex.tuitorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatEntry;
import com.ixvidex.talk1.R;
import com.squareup.picasso.LruCache;

public class TuitorialActivity extends Activity {
	
	/**
	 * Static so closeTuitorial can finish the running instance; cleared again in onDestroy.
	 */
	private static Activity activity = null;
	
	private ViewPager mPager;
	private TuitorialPageAdpter tuitorialPageAdpter;
	TextView tvCurrent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mechat_tuitorial);
		activity = this;
		mPager = (ViewPager) findViewById(R.id.vpImage);
		mPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch stops swiping, so pages change only through tvCurrent.
				return true;
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// Index 3 is the last of the four pages.
				if (arg0 == 3) {
					tvCurrent.setText(R.string.STR_GO_CHAT_NOW);
				}else {
					tvCurrent.setText(R.string.STR_NEXT);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		tuitorialPageAdpter = new TuitorialPageAdpter(this);
		mPager.setAdapter(tuitorialPageAdpter);
		
		tvCurrent = (TextView)findViewById(R.id.tvCurrent);
		tvCurrent.setText(R.string.STR_NEXT);
		tvCurrent.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int iCurrent = mPager.getCurrentItem();
				// On the last page, opens MechatEntry and finishes; on other pages, moves one page
				// forward with animation.
				if (iCurrent == 3) {
					startActivity(new Intent(TuitorialActivity.this, MechatEntry.class));
					finish();
				}else {
					mPager.setCurrentItem(++iCurrent, true);
				}
				
			}
		});
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		activity = null;
		tuitorialPageAdpter.onDestory();
	}
	
	public static void closeTuitorial(){
		if (activity != null) {
			activity.finish();
		}
		activity = null;
	}
	
	
	public class TuitorialPageAdpter extends PagerAdapter {
		
		private LayoutInflater inflater;
		Context context;
		
		public static final int TUITORIAL_PAGE_1 = 0;
		public static final int TUITORIAL_PAGE_2 = 1;
		public static final int TUITORIAL_PAGE_3 = 2;
		public static final int TUITORIAL_PAGE_4 = 3;
		public static final int TUITORIAL_PAGE_COUNT = 4;
		
		private LruCache lruCacheEx = null;
		
		public TuitorialPageAdpter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			lruCacheEx = MeChatApp.mInstance.getLruCache();
		}
		
		/**
		 * The cache key is the class's simple name plus the position, e.g. "TuitorialPageAdpter2"
		 * for the third page.
		 */
		private String getImageName(int postion) {
			String sName = this.getClass().getSimpleName() + postion;
			return sName;
		}
		
		public void onDestory() {
			for (int i = 0; i < TUITORIAL_PAGE_COUNT; i++) {
				lruCacheEx.clearKeyUri(getImageName(i));
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = inflater.inflate(R.layout.mechat_tuitorial_item, null);
			Bitmap bitmap;
			bitmap = lruCacheEx.get(getImageName(position));
			// Java's Locale reports Indonesian with the legacy code "in"; any other language gets
			// the en images.
			String sLan = getResources().getConfiguration().locale.getLanguage();
			
			if (bitmap == null) {
				int resId = -1;
				switch (position) {
				case TUITORIAL_PAGE_1:
					if (sLan.equalsIgnoreCase("in") ) {
						 resId = R.drawable.indo_tutorial_1;
					}else{
						resId = R.drawable.en_tutorial_1;
					}
					break;
				case TUITORIAL_PAGE_2:
					if (sLan.equalsIgnoreCase("in")) {
						resId = R.drawable.indo_tutorial_2;
					}else{
						resId = R.drawable.en_tutorial_2;
					}
					break;
				case TUITORIAL_PAGE_3:
					if (sLan.equalsIgnoreCase("in")) {
						resId = R.drawable.indo_tutorial_3;
					}else {
						resId = R.drawable.en_tutorial_3;
					}
					break;
				
				case TUITORIAL_PAGE_4:
					if (sLan.equalsIgnoreCase("in")) {
					resId = R.drawable.indo_tutorial_4;	
					}else{
						resId = R.drawable.en_tutorial_4;
					}
					break;

				default:
					break;
				}
				
				// resId stays -1 only for positions outside 0 to 3, which leaves bitmap null and
				// the page without an image.
				if (resId >= 0) {
					bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
				}
			}
			
			
			
			if (bitmap != null) {
				lruCacheEx.set(getImageName(position), bitmap);
				recycleCbImageView imgPage = (recycleCbImageView) view.findViewById(R.id.imgPage);
				imgPage.setImageBitmap(bitmap);
				
				// 宽高 540*900
				int iHeight = mPager.getMeasuredHeight();
				iHeight = (int) (iHeight * 0.96);
				int iWidth  = 540* iHeight/900;
				
				ViewGroup.LayoutParams param;
				param = imgPage.getLayoutParams();
				param.height = iHeight;
				param.width = iWidth;
				imgPage.setLayoutParams(param);
			}
			container.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			
			// Passes this page's key to clearKeyUri as the view is removed. instantiateItem
			// decodes the image again whenever the cache lookup comes back empty.
			lruCacheEx.clearKeyUri(getImageName(position));
		}
		
		@Override
		public int getCount() {
			return TUITORIAL_PAGE_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == (View) obj;
		}
	}
	
	

}
