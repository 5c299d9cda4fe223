/*
 * Feeds a list view with request-log rows, each showing a date and a message whose part between
 * braces is drawn larger. The caller owns the ArrayList. The adapter reads it by position, remove
 * drops an entry without redrawing, and refresh swaps in a new list and notifies the view. getView
 * reuses one SpannableStringBuilder and three span objects for every row.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvidex.talk1.R;

import java.util.ArrayList;

public class MyRequestLogAdpter extends BaseAdapter {
	
	/**
	 * The LOG_TYPE_ constants are the values for iType. getView reads only sContent and iDate from
	 * an entry.
	 */
	public static class RequestLogInfo {
		public static final int LOG_TYPE_INVITE			= 0;
		public static final int LOG_TYPE_FRIEND_INVITE	= 1;
		public static final int LOG_TYPE_ACCPET			= 2;
		public static final int LOG_TYPE_FRIEND_ACCPET	= 3;
		public static final int LOG_TYPE_DENY_INVITE	= 4;
		public static final int LOG_TYPE_FRIEND_DENY_INVITE	= 5;
		public static final int LOG_TYPE_CANCEL_INVITE	= 6;
		public static final int LOG_TYPE_FRIEND_CANCEL_INVITE	= 7;
		public static final int LOG_TYPE_BLOCK				= 8;
		public static final int LOG_TYPE_UNBLOCK			= 9;
		public static final int LOG_TYPE_UNBLOCK_ALL		= 10;
		
		
		public int 		iType;
		public String 	sContent;
		public long		iDate;
		public int 		iId;
		
		public int 		iCustomerID;
		public String 	sName;
		public String 	sNumber;
	}
 
	private Context 						context = null;
	private LayoutInflater 					la;
	private ArrayList<RequestLogInfo> 		lsRequestLogInfos = null;
	private TextAppearanceSpan 					spanNormalLeft, spanNormalRight, spanLarge;
	private SpannableStringBuilder 		style;
    
    public MyRequestLogAdpter(Context context, ArrayList<RequestLogInfo> lsRequestLogInfos){
		this.context = context;
		spanNormalLeft = new TextAppearanceSpan(context, R.style.LogNormalStyle);
		// Left and right normal spans are separate objects even with the same style, because a
		// span instance can sit only once in a Spannable, and setting it again moves it instead of
		// adding a second range.
		spanNormalRight = new TextAppearanceSpan(context, R.style.LogNormalStyle);
		spanLarge = new TextAppearanceSpan(context, R.style.LogLargeStyle);
		style = new SpannableStringBuilder();
		this.lsRequestLogInfos = lsRequestLogInfos;
	}
    
    /**
     * Removes the entry from the caller's list without calling notifyDataSetChanged, so the view
     * shows the change only after a later refresh or notify.
     */
    public void remove(int pos) {
    	lsRequestLogInfos.remove(pos);
    }
	
	@Override
	public int getCount() {
		return lsRequestLogInfos.size();
	}

	@Override
	public RequestLogInfo getItem(int position) {
		return lsRequestLogInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Keeps the passed list itself, not a copy, then asks the attached view to redraw.
	 */
	public void refresh(ArrayList<RequestLogInfo> lsRequestLogInfos){
		this.lsRequestLogInfos = lsRequestLogInfos;
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	    // Inflates only when no recycled row is offered for reuse.
	    if(convertView == null){
			la = LayoutInflater.from(context);
			convertView = la.inflate(R.layout.mechat_request_log_item, null);
	    }
	    RequestLogInfo requestLogInfo = lsRequestLogInfos.get(position);
	    // Replaces a null message with an empty string in the stored entry itself, so the brace
	    // search below never sees null.
	    if(requestLogInfo.sContent == null) {
			requestLogInfo.sContent = "";
		}
	    
	    TextView tvDate = (TextView)convertView.findViewById(R.id.tvLogDate);
	    String sDate = Common.ParseLongToStrDate(requestLogInfo.iDate, "MM/dd/yyyy");
	    tvDate.setText(sDate);
	    
	    TextView tvLog = (TextView)convertView.findViewById(R.id.tvLog);
	    // The text between "{" and "}" is shown in the large style, the rest in the normal one
	    int iStart = requestLogInfo.sContent.indexOf("{");
	    int iEnd = requestLogInfo.sContent.indexOf("}");
	    
	    String sTop = null, sBottom = null, sMiddle = null;
	    style.clear();
	    // Worked example: "Call {Bob} now" gives iStart 5 and iEnd 9, so sTop is "Call ", sMiddle
	    // "Bob" and sBottom " now". The shown text "Call Bob now" gets normal 0-5, large 5-8 and
	    // normal 8-12, and both braces are dropped.
	    if (iStart >= 0 && iEnd >= 0) {
	    	if (iStart != 0) {
	    		sTop = requestLogInfo.sContent.substring(0, iStart);
	    	}
	    	
	    	sMiddle = requestLogInfo.sContent.substring(iStart + 1, iEnd);
	    	
	    	if (iEnd < requestLogInfo.sContent.length() - 1) {
	    		sBottom = requestLogInfo.sContent.substring(iEnd + 1);
	    	}
	    	
	    	if (sTop != null) {
	    		style = style.append(sTop);
	    	}
	    	style = style.append(sMiddle);
	    	if (sBottom != null) {
	    		style = style.append(sBottom);
	    	}
	    	
	    	// From here iStart is an offset into the built text, not into sContent. It stays 0
	    	// when the message starts with the brace.
	    	if (iStart != 0) {
	    		iStart = sTop.length();
	    		style.setSpan(spanNormalLeft, 0, iStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	}
	    	style.setSpan(spanLarge, iStart, iStart + sMiddle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	iStart += sMiddle.length();
	    	if (iEnd < requestLogInfo.sContent.length() - 1) {
	    		style.setSpan(spanNormalRight, iStart, iStart + sBottom.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	}
	    }
	    else{
	    	// Without both braces the whole message gets the normal style. An empty message gives
	    	// a zero-length span.
	    	style.append(requestLogInfo.sContent);
	    	style.setSpan(spanNormalLeft, 0, requestLogInfo.sContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    tvLog.setText(style);
	    
		return convertView;
	}
}
