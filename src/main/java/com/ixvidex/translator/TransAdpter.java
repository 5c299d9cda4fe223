/*
 * Builds the list of languages shown on a wheel picker from the JSON asset "language.dat", parsing
 * it once in the constructor. Each entry has a display name and a code. The wheel reads names
 * through getItemText and the item count. Callers fetch the code with getItemCode and can turn a
 * typed name into a wheel index with getLanBySearch.
 */
package com.ixvidex.translator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixvidex.talk1.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransAdpter extends AbstractWheelTextAdapter {
	
	/**
	 * Its order is the wheel's index order, so getItemText, getItemCode and getLanBySearch all
	 * share the same indices.
	 */
	private ArrayList<LangInfo> lsLang;
	
	protected TransAdpter(Context context) {
		super(context, R.layout.mechat_trans_item, NO_RESOURCE);
		setItemTextResource(R.id.tvLanItem);
		lsLang = new ArrayList<TransAdpter.LangInfo>();
		
		getLanguageList();
	}
	
	@Override
	public View getItem(int index, View cachedView, ViewGroup parent){
		View view = super.getItem(index, cachedView, parent);
		
		return view;
	}
	
	
    @Override
    public int getItemsCount() {
        return lsLang.size();
    }

	@Override
	protected CharSequence getItemText(int index) {			
		return lsLang.get(index).sName;
	}
	
	protected CharSequence getItemCode(int index) {			
		return lsLang.get(index).sCode;
	}
	
	/**
	 * Reads the asset twice: the first pass only counts bytes, so the second can fill a buffer of
	 * exactly that size, looping because one read may return fewer bytes than asked. On a JSON or
	 * IO error the trace is printed and the list keeps whatever entries were already added,
	 * possibly none.
	 */
	private void getLanguageList() {
		InputStream is = null;
		try {
			is = context.getAssets().open("language.dat");
			int iTotal = 0;
			int iCount;
			byte[] buffer = new byte[1024];
			while ((iCount = is.read(buffer))!= -1) {
				iTotal += iCount;
			}
			is.close();
			is = null;
			int iHaveRead = 0;
			is = context.getAssets().open("language.dat");
			buffer = new byte[iTotal];
			do {
				iCount = is.read(buffer, iHaveRead, iTotal - iHaveRead);
				iHaveRead += iCount;
			} while (iCount != -1 && iHaveRead != iTotal);
			is.close();
			is = null;
			String sData = new String(buffer);
			JSONObject jInfo = new JSONObject(sData);
			// Expects an object whose "language" array holds objects with "name" and "code"; a
			// missing key throws JSONException and stops the loop early.
			JSONArray jonArray = jInfo.getJSONArray("language");
			for (int i = 0; i < jonArray.length(); i++) {
				JSONObject jonChild = jonArray.getJSONObject(i);
				LangInfo info = new LangInfo();
				info.sName = jonChild.getString("name");
				info.sCode = jonChild.getString("code");
				lsLang.add(info);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Case-insensitive substring match that returns the first hit, e.g. "eng" finds "English";
	 * returns -1 when nothing matches. Locale.US keeps the lowercasing independent of the device
	 * locale.
	 */
	public int getLanBySearch(String sLan) {
		String sInput = sLan.toLowerCase(Locale.US);
		LangInfo info;
		for (int i = 0; i < lsLang.size(); i++) {
			info = lsLang.get(i);
			String sName = info.sName.toLowerCase(Locale.US);
			if (sName.contains(sInput)) {
				return i;
			}
		}
		
		return -1;
	}
	
	public static class LangInfo {
		public String sName;
		public String sCode;
	}
}
