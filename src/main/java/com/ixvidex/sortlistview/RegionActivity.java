/*
 * Shows a searchable, letter-indexed list of countries and returns the chosen dialling code to the
 * caller as an "id" extra prefixed with "+". onCreate wires up the search box, builds a fixed
 * shortlist shown as a header of the main list, and loads the full list from a string resource
 * through getRegionSource. The side bar jumps to the first entry for a letter, and typing filters
 * the full list by name. lsRegion holds the unfiltered sorted list and is built once; later calls
 * only rebind it. Choosing from either list sets RESULT_OK and finishes.
 */
package com.ixvidex.sortlistview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class RegionActivity extends Activity{
	private ArrayList<RegionInfo> lsRegion = null;
	private RegionAdapter adpRegion;
	private RegionTopAdapter adpRegionTop;
	private ListView lvRegion;
	private View mFooterView;
	private TextView tvTitle;
	private EditText etRegion;
	private Drawable mIconSearchDefault;
	private Drawable mIconSearchClear;
	private RegionComparator regionComparator;
	
	/**
	 * These are parallel arrays: entry i of RegionTopName pairs with entry i of RegionTopCode, so
	 * both must keep the same length and order.
	 */
	public final String[] RegionTopName = {"Indonesia", "Malaysia", "Thailand", "Philippines", "Singapore", "Vietnam"};
	public final String[] RegionTopCode = {"62", "60", "66", "63", "65", "84"};
	private ListView lvRegionTop;
	private ArrayList<RegionInfo> lsRegionTop = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_region);

		mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
		mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
		etRegion = (EditText) findViewById(R.id.etRegion);
		etRegion.addTextChangedListener(tbxSearch_TextChanged);
		etRegion.setOnTouchListener(txtSearch_OnTouch);
		etRegion.setCompoundDrawablesWithIntrinsicBounds(
				mIconSearchDefault, null, null, null);
		etRegion.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The search key hides the keyboard and filters at once. Other actions return
				// false, so their default handling still runs.
				boolean handledHere = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					MeChatApp.mInstance.HideKeyboard(etRegion);
					getFilterData(v.getText().toString().trim());
					handledHere = true;
				}
				return handledHere;
			}
		});

		tvTitle = (TextView) findViewById(R.id.tvTitle); 
		tvTitle.setText(R.string.STR_REGION);
		
		this.lsRegionTop = new ArrayList<RegionInfo>();
		for (int i = 0; i < RegionTopName.length; ++i) {
			RegionInfo regionInfo = new RegionInfo();
			regionInfo.setName(RegionTopName[i]);
			regionInfo.setID(RegionTopCode[i]);

			this.lsRegionTop.add(regionInfo);
		}
		
		// The shortlist view is inflated without a parent and later added as a header of lvRegion,
		// so it scrolls with the full list and shifts its positions by one.
		mFooterView = LayoutInflater.from(this).inflate(R.layout.mechat_region_top, null);
		
		this.lvRegionTop = (ListView)mFooterView.findViewById(R.id.lvRegionTop);
		this.lvRegionTop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MeChatApp.mInstance.HideKeyboard(view);
				// The item comes from the shortlist adapter, so the id is a bare code from
				// RegionTopCode; for example, "62" is returned as "+62".
				RegionInfo smTmp = (RegionInfo)parent.getItemAtPosition(position);
				Intent intent = new Intent(); 
				intent.putExtra("id", "+" + smTmp.getID());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		this.adpRegionTop = new RegionTopAdapter(this, lsRegionTop);
		this.lvRegionTop.setAdapter(adpRegionTop);
		
		lvRegion = (ListView) findViewById(R.id.lvRegion);
		lvRegion.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		lvRegion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MeChatApp.mInstance.HideKeyboard(view);
				// Here position counts the header view, and getItemAtPosition resolves it through
				// the adapter wrapped by the ListView rather than indexing lsRegion directly.
				RegionInfo smTmp = (RegionInfo)parent.getItemAtPosition(position);
				Intent intent = new Intent(); 
				intent.putExtra("id", "+" + smTmp.getID());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		lvRegion.addHeaderView(mFooterView);
		
		mFooterView.setVisibility(View.VISIBLE );
		
		// This call must come after lvRegion is found, because it sets the adapter on it. It also
		// assigns adpRegion, which the side bar listener reads when it fires.
		getRegionSource();
	
		TextView tvDlgRegion = (TextView) findViewById(R.id.tvDlgRegion);
		ChatSideBar sbRegion = (ChatSideBar) findViewById(R.id.sbRegion);
		sbRegion.setTextView(tvDlgRegion);
		sbRegion.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// getFirstPosition searches the adapter's current list, which may be filtered. A
				// result of -1 means no entry starts with that letter, and the list stays where it
				// is.
				int position = adpRegion.getFirstPosition(s.charAt(0));
				if (position != -1) {
					// list positions include the header view
					lvRegion.setSelection(position + lvRegion.getHeaderViewsCount());
				}
			}
		});
		
		ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MeChatApp.mInstance.HideKeyboard(v);
			    finish();
			}
		});
	}
	

	/**
	 * Parses the same resource as getRegionSource but through the given context, and neither sorts
	 * the list nor sets an adapter. When lsRegion already exists, it only pushes that list to
	 * adpRegion.
	 */
	public void getCountryByCode(Context context) {		
		if (lsRegion == null) {
			lsRegion = new ArrayList<RegionInfo>();
			String sCode = context.getText(R.string.STR_COUNTRY_CODE).toString();
			if (sCode != null) {
				// Entries are separated by comma-space, each written as code:name:sortLetters. For
				// example, "62:Indonesia:I" gives ID "62", name "Indonesia" and sort letters "I".
				// Entries with fewer than three fields are skipped, and fields past the third are
				// ignored.
				String[] sList = sCode.split(", ");
				if (sList != null) {
					for (int i = 0; i < sList.length; i++) {
						String[] sSort = sList[i].split(":");
						if (sSort != null && sSort.length >= 3) {
							RegionInfo smTmp = new RegionInfo();
							smTmp.setID(sSort[0]);
							smTmp.setName(sSort[1]);
							smTmp.setSortLetters(sSort[2]);
							lsRegion.add(smTmp);
						}
					}		
				}
			}

		} else {
			adpRegion.updateListView(lsRegion);
		}
	}
	
	/**
	 * The first call builds lsRegion, sorts it and creates the adapter. Later calls, such as
	 * clearing the search box, rebind the full list and so undo any filter.
	 */
	private void getRegionSource() {
		if (lsRegion == null) {
			lsRegion = new ArrayList<RegionInfo>();
			String sCode = this.getText(R.string.STR_COUNTRY_CODE).toString();
			if (sCode != null) {
				String[] sList = sCode.split(", ");
				if (sList != null) {
					for (int i = 0; i < sList.length; i++) {
						String[] sSort = sList[i].split(":");
						if (sSort != null && sSort.length >= 3) {
							RegionInfo smTmp = new RegionInfo();
							smTmp.setID(sSort[0]);
							smTmp.setName(sSort[1]);
							smTmp.setSortLetters(sSort[2]);
							lsRegion.add(smTmp);
						}
					}
					
					
					// The comparator is kept in a field because getFilterData reuses it to sort
					// filtered results.
					this.regionComparator = new RegionComparator();
					Collections.sort(lsRegion, regionComparator);
					
					adpRegion = new RegionAdapter(this, lsRegion);
					lvRegion.setAdapter(adpRegion);
				}
			}

		} else {
			adpRegion.updateListView(lsRegion);
		}
	}
	
	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		// Records whether the box was empty after the previous edit, so the icons and shortlist
		// visibility change only when the box switches between empty and non-empty.
		private boolean isnull = true;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s)) {
				if (!isnull) {
					getRegionSource();
					etRegion.setCompoundDrawablesWithIntrinsicBounds(
							mIconSearchDefault, null, null, null);
					
					isnull = true;
					lvRegionTop.setVisibility(View.VISIBLE);
				}
			} else {
				if (isnull) {
					etRegion.setCompoundDrawablesWithIntrinsicBounds(
							mIconSearchDefault, null, mIconSearchClear, null);
					
					isnull = false;
					lvRegionTop.setVisibility(View.GONE);
				}
				
				
				// Each non-empty edit filters again from the full list, so both narrowing and
				// widening the text work.
				getFilterData(etRegion.getText().toString().trim());
			}
		}
	};
	
	private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// a tap on the clear icon at the right edge empties the field
				int curX = (int) event.getX();
				// 48dp is converted to pixels by display density. For example, at density 2.0 in a
				// 600px-wide box, taps past x=504 count as hitting the clear icon.
				if (curX > (v.getWidth()
						- 48 * getResources().getDisplayMetrics().density
						)
						&& !TextUtils.isEmpty(etRegion.getText())) {
					etRegion.setText("");
					// The field still receives this touch, but with input type TYPE_NULL. The
					// saved type is restored at once, so later typing behaves as before.
					int cacheInputType = etRegion.getInputType();
					etRegion.setInputType(InputType.TYPE_NULL);
					etRegion.onTouchEvent(event);
					etRegion.setInputType(cacheInputType);
					handled = true;
				}
				break;
			default:
				break;
			}
			return handled;
		}
	};
	
	/**
	 * Matching is a case-insensitive substring test on the name using US locale rules; for
	 * example, the filter "NES" matches "Indonesia". An empty filter reuses lsRegion itself rather
	 * than a copy, so the sort then runs on the full list in place.
	 */
	private void getFilterData(String sFilter) {
		ArrayList<RegionInfo> filterDateList = new ArrayList<RegionInfo>();
		if (TextUtils.isEmpty(sFilter)) {
			filterDateList = lsRegion;
		} else {
			String s = sFilter.toLowerCase(Locale.US);
			filterDateList.clear();
			for (RegionInfo stInfo : lsRegion) {
				String name = stInfo.getName();

				if (name.toLowerCase(Locale.US).contains(s)) {
					filterDateList.add(stInfo);
				}
			}
		}

		Collections.sort(filterDateList, regionComparator);
		adpRegion.updateListView(filterDateList);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Hides the keyboard whenever the screen stops, which includes after finish().
		MeChatApp.mInstance.HideKeyboard(etRegion);
	}
	
	/**
	 * Returns the list by reference. Once setLsRegion supplies a list, getRegionSource skips
	 * parsing and only rebinds that list, which requires adpRegion to exist already.
	 */
	public ArrayList<RegionInfo> getLsRegion() {
		return lsRegion;
	}

	public void setLsRegion(ArrayList<RegionInfo> lsRegion) {
		this.lsRegion = lsRegion;
	}
}
