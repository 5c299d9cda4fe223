/*
 * Supplies emoji images and text conversion for a fixed set of emojis held in three parallel
 * arrays, where index k links a drawable resource name, a bracketed text label and a four-byte
 * value. As a BaseAdapter it feeds a grid or list one image per table entry, decoding each
 * drawable once into the app-wide bitmap cache. The static ReplaceEmoji overloads scan a string's
 * bytes for four-byte sequences equal to a table value. They then either lay ImageSpans over them
 * in a TextView or Editable, or write the text labels into a StringBuilder. fixString separately
 * swaps {number} placeholders for display names.
 */
package com.ixvidex.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.costom.CustomTextview;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Adapter positions map straight onto the emoji tables: getCount uses emojiName, getItem uses
 * emojiValue and getView uses emojiName, so the arrays must keep the same length and order.
 */
public class EmojiAdpter extends BaseAdapter{
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Drawable resource names, looked up by Common.getResourceId; the bitmap cache key is this
	 * name with an emoji_ prefix.
	 */
	public static final String emojiName[] = 
						{
		"smile","angry","blushing","confused","cry",
		"drooling","joking","kiss","laugh","love",
		"money","sad","sleeping","speechless","surprised",
		"tired","wink","yawn"
		};	
	
	/**
	 * Labels written by the StringBuilder overload of ReplaceEmoji; each label begins with a
	 * space, which lands in the output before the bracket.
	 */
	public static final String emojiTrans[]=
						{
		" [Smile]"," [Angry]"," [Blushing]"," [Confused]"," [Cry]",
		" [Drooling]"," [Joking]"," [Kiss]"," [Laugh]"," [Love]",
		" [Money]"," [Sad]"," [Sleeping]"," [Speechless]"," [Surprised]",
		" [Tired]"," [Wink]"," [Yawn]"
						};
	
	
	/**
	 * Each value is four bytes packed big-endian into an int, the same way the scanners pack the
	 * bytes they read; every entry begins with 0xF0 0x9F, the only prefix tested before the table
	 * is searched.
	 */
	public final static int emojiValue[] = 
							{
		0xf09f988a,0xf09f98a1,0xf09f988c,0xf09f98b0,0xf09f98ad,
		0xf09f989c,0xf09f989d,0xf09f9898,0xf09f9883,0xf09f988d,
		0xf09f92b0,0xf09f989e,0xf09f92a4,0xf09f9884,0xf09f9894,
		0xf09f98b3,0xf09f98a5,0xf09f98b2
							};
	
	/**
	 * Shared by every call of the TextView overload: cleared at the start of each call, then
	 * filled with UTF-16 start offset to table index for each match; offsets cannot repeat because
	 * s only grows.
	 */
	public static HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
	
	
	public EmojiAdpter(Context mContext)
	{		
		inflater = LayoutInflater.from(mContext);
		
		context = mContext;
	}

	@Override
	public int getCount() {
		return emojiName.length;
	}

	@Override
	public Integer getItem(int position) {
		return emojiValue[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
	}
	
	public Bitmap getBitmapFromMemCache(String key)
	{
		return MeChatApp.mInstance.getBitmapFromMemCache(key);
	}
	@Override
	public View getView(int position, View conView, ViewGroup paGroup) {

		if(conView == null)
		{
			// Inflated only when no recycled row is offered; a recycled row just gets its image
			// replaced below.
			conView = inflater.inflate(R.layout.mechat_emoji_item, paGroup, false);
		}
		
		String sName = "emoji_"+emojiName[position];
		
		Bitmap bitmap = getBitmapFromMemCache(sName);
		
		// On a cache miss the resource is decoded and stored under the same key, so later rows and
		// scrolling reuse the bitmap.
		if(bitmap == null)
		{
			int resid = Common.getResourceId(context, "drawable", emojiName[position]);
			
			bitmap = BitmapFactory.decodeResource(context.getResources(), resid);
			
			addBitmapToMemoryCache(sName,bitmap);
		}
		
		ImageView imgvFace = (ImageView)conView.findViewById(R.id.imgvFace);
		
		
		imgvFace.setImageBitmap(bitmap);
		
		return conView;
	}
	
	
	/**
	 * Clickable span that reports its URL through OnEmojiBitmp.onClick, telling a long press from
	 * a tap by how much time has passed since the CustomTextview recorded its touch-down time.
	 */
	private static class MyURLSpan extends ClickableSpan {

		private String mUrl;
		
		private EmojiAdpter.OnEmojiBitmp onEmojiBitmp;
		
		MyURLSpan(String url,OnEmojiBitmp onEmojiBitmp) {
			mUrl = url;
			
			this.onEmojiBitmp = onEmojiBitmp;
		}

		@Override
		public void onClick(View widget) {
			if(onEmojiBitmp != null)
			{
				// For any other view type no callback runs; only the log line below is written.
				if(widget instanceof CustomTextview)
				{
					long iTick = SystemClock.elapsedRealtime();
					
					CustomTextview tv = (CustomTextview)widget;
					
					// held longer than 500 ms counts as a long press
					if((iTick - tv.iDownTime) > 500)
					{					
						onEmojiBitmp.onClick(true,widget, mUrl);
					}
					else
					{
						
						onEmojiBitmp.onClick(false,widget, mUrl);
					}
				}
				
				Common.LogEx("MyURLSpan onClick mUrl:"+mUrl);
				
			}
			
		}
	}
	
	/**
	 * Appends one image-covered emoji to tvText. It rebuilds the emoji's string from its table
	 * value, covers the whole string with an ImageSpan and appends it. With a callback the bitmap
	 * comes from the caller's cache; without one the drawable is loaded straight from resources.
	 */
	private static void replace(Context context, int position, TextView tvText,OnEmojiBitmp	onEmojiBitmp)
	{
		Drawable drawable = null;
		
		int iValue = emojiValue[position];
		
		byte sTmp[] = Common.intToBytes2(iValue);
		
		String sValue = Common.byteToStr(sTmp);
		
		if(onEmojiBitmp != null)
		{
			String sName = "emoji_"+emojiName[position];
			Bitmap bitmap = onEmojiBitmp.getBitmap(sName);
			// On a cache miss the resource is decoded and handed back through setBitmap, so the
			// next lookup for this name hits.
			if(bitmap == null)
			{
				int resid = Common.getResourceId(context, "drawable", emojiName[position]);
				bitmap = BitmapFactory.decodeResource(context.getResources(), resid);
				
				onEmojiBitmp.setBitmap(sName, bitmap);
			}
			
			if(context != null)
			{
				drawable = new BitmapDrawable(context.getResources(), bitmap);
			}
			else
			{
				drawable = new BitmapDrawable(bitmap);
			}
		}
		else
		{
			int resid = Common.getResourceId(context, "drawable", emojiName[position]);
			
			drawable = context.getResources().getDrawable(resid);
		}
		
		
		// ImageSpan draws the drawable within its bounds, so they are set to its intrinsic size;
		// without this the image would have empty bounds.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BOTTOM);
		
		SpannableString spannableString = new SpannableString(sValue);
		spannableString.setSpan(span, 0, sValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		tvText.append(spannableString);
	}	
	
	/**
	 * Lets callers supply their own bitmap cache and receive span clicks; the third onClick
	 * argument receives the span's URL.
	 */
	public interface OnEmojiBitmp{
		Bitmap getBitmap(String sName);
		void setBitmap(String sName,Bitmap bitmap);
		
		void onClick(boolean bLongPress,View widget,String sPhoneNumber);
	}
	
	
	
	/**
	 * Two passes: the byte scan records where each matching emoji starts in UTF-16 units, then
	 * spans are laid over those offsets in a builder holding the full text, which replaces
	 * tvText's content.
	 */
	public static void ReplaceEmoji(Context context, String sText,TextView tvText, OnEmojiBitmp 	onEmojiBitmp)
	{
		// Null or empty text returns at once and leaves tvText unchanged.
		if(sText == null || sText.length() == 0)
			return ;
		
		// The scan assumes these bytes are UTF-8, since it decodes lead and continuation bytes by
		// their UTF-8 bit patterns.
		byte[] d = sText.getBytes();
        int i = 0; 
        int iCount = d.length;
        // s is the position in UTF-16 chars matching the byte position i
        int s = 0;
        hashMap.clear();
        
        // Runs while at least four bytes remain from i; fewer trailing bytes cannot hold a match,
        // and nothing after the last match needs an offset.
        l1:while (i+3 < iCount)
        {
            byte b0;

            // After this i points past the lead byte, so d[i] to d[i+2] are the three bytes that
            // follow it.
            b0 = d[i++];

            if (b0 == (byte)0xF0&&d[i] == (byte)0x9F)
            {
                // Example: bytes F0 9F AB CD pack to 0xF09FABCD, which is then compared with each
                // table value.
                int ivalue = ((b0 & 0xff) << 24) | ((d[i] & 0xff) << 16) | ((d[i+1] & 0xff) << 8) | (d[i+2] & 0xff);

                for(int k = 0;k < emojiValue.length;k++)
                {
                    if(ivalue == emojiValue[k])
                    {
                        // A match records the UTF-16 offset and skips the remaining three bytes; a
                        // four-byte sequence takes two UTF-16 units, hence s += 2. Example: "hi"
                        // followed by a matching emoji stores 2 -> k and leaves s at 4. A
                        // non-matching sequence falls through to the general decoding below.
                        hashMap.put(s, k);
                        s += 2;
                        i += 3;

                        continue l1;
                    }
                }
            }

            // A single ASCII byte is one UTF-16 unit.
            if ((b0 & 0x80) == 0)
            {
                s += 1; 
            }
            else if ((b0 & 0xE0) == 0xC0  ||
                     (b0 & 0xF0) == 0xE0  ||
                     (b0 & 0xF8) == 0xF0  ||
                     (b0 & 0xFC) == 0xF8  || 
                     (b0 & 0xFE) == 0xFC) 
            {
                // number of continuation bytes after the lead byte
                int bAdd = 1;
                if ((b0 & 0xF0) == 0xE0)
                {
                    bAdd = 2;
                }
                else if ((b0 & 0xF8) == 0xF0)
                {
                    bAdd = 3;
                }
                else if ((b0 & 0xFC) == 0xF8)
                {
                    bAdd = 4;
                }
                else if ((b0 & 0xFE) == 0xFC)
                {
                    bAdd = 5;
                }

                // A sequence cut off by the end of the bytes counts as one unit, and the scan
                // resumes at the next byte.
                if (i + bAdd > iCount)
                {
                    s += 1;

                    continue;
                }

                // Keeps the payload bits of the lead byte: mask 0x1f for bAdd 1 (110xxxxx), 0x0f
                // for bAdd 2 and 0x07 for bAdd 3.
                int bValue = b0 & (0x1f >> bAdd - 1);

                for (int j = 0; j < bAdd; j++)
                {
                    byte bXX = d[i++];

                    // A byte that is not 10xxxxxx ends the sequence early: the broken lead counts
                    // as one unit, and i steps back so this byte is read again as a new lead.
                    if ((bXX & 0xC0) != 0x80)
                    {
                        s += 1;
                        i--;

                        continue l1;
                    }

                    // Each continuation byte adds six bits. Example: C3 A9 gives (0x03 << 6) +
                    // 0x29 = 0xE9.
                    bValue = (bValue << 6) + (bXX & 0x3F);
                }

                if (bAdd != 2 && (bValue >= 0xD800 && bValue <= 0xDFFF))
                {
                    // all surrogate code point must not be encoded in UTF-8
                    s += 1;
                    continue;
                }

                // Values past the Unicode range count as one unit.
                if (bValue > 0x10FFFF)
                {
                    s += 1;
                    continue;
                }

                // Code points below 0x10000 are a single UTF-16 unit; the ones that pass this test
                // need a surrogate pair, hence s += 2 below.
                if (bValue < 0x10000)  // from 1 to 3 bytes
                {
                    s += 1;
                    continue;
                }

                s += 2;
                continue;
            }
            else
            {
                // Stray continuation bytes and bytes of the form 1111111x count as one unit each.
                s += 1;
            }
        }

		// Second pass; map order does not matter because matched ranges never overlap.
		Iterator<Map.Entry<Integer, Integer>> iter = hashMap.entrySet().iterator();

		// The builder holds the untouched text, so the offsets from the first pass index straight
		// into it.
		SpannableStringBuilder style = new SpannableStringBuilder(sText);
		
		
		while(iter.hasNext())
		{
			Map.Entry<Integer, Integer> entry = iter.next();
			
			int position  = entry.getValue();
			
			int iStart = entry.getKey();
			
			Drawable drawable = null;
			
			int iValue = emojiValue[position];
			
			byte sTmp[] = Common.intToBytes2(iValue);
			
			String sValue = Common.byteToStr(sTmp);
			
			if(onEmojiBitmp != null)
			{
				String sName = "emoji_"+emojiName[position];
				Bitmap bitmap = onEmojiBitmp.getBitmap(sName);
				if(bitmap == null)
				{
					int resid = Common.getResourceId(context, "drawable", emojiName[position]);
					bitmap = BitmapFactory.decodeResource(context.getResources(), resid);
					
					onEmojiBitmp.setBitmap(sName, bitmap);
				}
				
				if(context != null)
				{
					drawable = new BitmapDrawable(context.getResources(), bitmap);
				}
				else
				{
					drawable = new BitmapDrawable(bitmap);
				}
			}
			else
			{
				int resid = Common.getResourceId(context, "drawable", emojiName[position]);
				
				drawable = context.getResources().getDrawable(resid);
			}
			
			
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BOTTOM);
			
			// The span runs from the recorded offset across the length of the string rebuilt from
			// the table value.
			style.setSpan(span, iStart, sValue.length()+iStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// Only a CustomTextview gets auto-linking; LinkMovementMethod makes the link spans react
		// to touches.
		if(tvText instanceof CustomTextview)
		{
			Linkify.addLinks(style, Linkify.ALL);
			tvText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		
		// setText replaces tvText's content, unlike the private replace, which appends.
		tvText.setText(style);
		

	}
	
	/**
	 * Replaces each {number} placeholder with a name: the current user's number becomes the
	 * STR_YOU string, then a friend's name found by phone number, then the entry at the same
	 * position in the comma-separated sNameList, else the bare number. Example: "{111} added
	 * {222}" with list "A,B", where 111 is the user and 222 is no friend, yields the STR_YOU text
	 * followed by " added B". A null source returns null.
	 */
	public static String fixString(String sSourceString,String sNameList)
	{
		if(sSourceString != null)
		{
			
			String sArrayName[] = null;
			
			// A null or empty list leaves sArrayName null, so unknown numbers keep their bare
			// digits.
			if(sNameList != null && sNameList.length() > 0)
			{
				sArrayName = sNameList.split(",");
			}
			
			String sNewString = new String(sSourceString);
			User	stUser = MeChatApp.mInstance.getUser_2();
			
			int iNameIndex = 0;
			
			while(true)
			{
				// Each pass takes the first "{" left in the string, since earlier placeholders
				// have already been replaced; an unmatched "{" stops the loop.
				int iStart = sNewString.indexOf("{");
				
				if(iStart < 0)
					break;
				
				int iEnd = sNewString.indexOf("}",iStart);
				if(iEnd < 0)
					break;
				
				String sNumber = sNewString.substring(iStart,iEnd+1);
				
				String sOnlyNumber = sNumber.substring(1, sNumber.length()-1);
				
				if(stUser != null && sOnlyNumber.equals(stUser.sNumber))
				{
					// String.replace swaps every copy of this placeholder at once, not just the
					// first.
					sNewString = sNewString.replace(sNumber, MeChatApp.mInstance.getString(R.string.STR_YOU));
					
					// iNameIndex advances for every placeholder, whichever way it was resolved, so
					// sNameList entries line up with placeholder order.
					iNameIndex ++;
					
					continue;
				}
				
				boolean contain = false;
				
				ArrayList<FriendInfo> lsFriendInfos = MeChatApp.mInstance.getFriendList();
				if(lsFriendInfos != null && sOnlyNumber != null)
				{
					
				
					for (FriendInfo friendInfo : lsFriendInfos) {
						
						if(friendInfo.getPhoneNumber().equals(sOnlyNumber))
						{
							sNewString = sNewString.replace(sNumber, friendInfo.getName());
							
							sOnlyNumber = null;
							contain = true;
							iNameIndex ++;
							
							break;
						}
					}
				}
					
				if(contain == false && sOnlyNumber != null)
				{
					// The name list is used by position only when it reaches this index; otherwise
					// the braces are dropped and the number stays.
					if(sArrayName != null && iNameIndex < sArrayName.length)
					{
						sNewString = sNewString.replace(sNumber, sArrayName[iNameIndex]);
					}
					else
					{
						sNewString = sNewString.replace(sNumber, sOnlyNumber);
					}
					
					iNameIndex ++;
				}
			}
			
			sSourceString = sNewString;
		}
		
		return sSourceString;
	}
	
	/**
	 * Covers two chars of edit from iStart with the emoji image, matching the two UTF-16 units the
	 * scanner counts per matched sequence; the text itself stays in place.
	 */
	private static void replace(Context context, int position, int iStart,Editable edit,OnEmojiBitmp	onEmojiBitmp)
	{
		Drawable drawable = null;
		
		int iValue = emojiValue[position];
		
		byte sTmp[] = Common.intToBytes2(iValue);
		
		String sValue = Common.byteToStr(sTmp);
		
		if(onEmojiBitmp != null)
		{
			String sName = "emoji_"+emojiName[position];
			Bitmap bitmap = onEmojiBitmp.getBitmap(sName);
			if(bitmap == null)
			{
				int resid = Common.getResourceId(context, "drawable", emojiName[position]);
				bitmap = BitmapFactory.decodeResource(context.getResources(), resid);
				
				onEmojiBitmp.setBitmap(sName, bitmap);
			}
			
			if(context != null)
			{
				drawable = new BitmapDrawable(context.getResources(), bitmap);
			}
			else
			{
				drawable = new BitmapDrawable(bitmap);
			}
		}
		else
		{
			int resid = Common.getResourceId(context, "drawable", emojiName[position]);
			
			drawable = context.getResources().getDrawable(resid);
		}
		
		
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BOTTOM);
		
		edit.setSpan(span, iStart, iStart+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}	
	
	/**
	 * Same byte scan as the TextView overload, but each span is set as soon as its match is found,
	 * without the shared map. Offsets are counted within sText and shifted by iStart, so spans
	 * land on the emojis only if sText sits in edit starting at iStart.
	 */
	public static void ReplaceEmoji(Context context, String sText,Editable edit,int iStart,OnEmojiBitmp		onEmojiBitmp)
	{
		byte[] d = sText.getBytes();
        int i = 0; 
        int iCount = d.length;
        // s is the position in UTF-16 chars matching the byte position i
        int s = 0;
        	
        l1:while (i+3 < iCount)
        {
            byte b0;

            b0 = d[i++];
            
            if (b0 == (byte)0xF0&&d[i] == (byte)0x9F)
            {
                int ivalue = ((b0 & 0xff) << 24) | ((d[i] & 0xff) << 16) | ((d[i+1] & 0xff) << 8) | (d[i+2] & 0xff);

                for(int k = 0;k < emojiValue.length;k++)
                {
                    if(ivalue == emojiValue[k])
                    {
                    	replace(context,k, iStart+s, edit,onEmojiBitmp);
                    	
                        s += 2;
                        i += 3;

                        continue l1;
                    }
                }
            }

            if ((b0 & 0x80) == 0)
            {
                s += 1; 
            }
            else if ((b0 & 0xE0) == 0xC0  ||
                     (b0 & 0xF0) == 0xE0  ||
                     (b0 & 0xF8) == 0xF0  ||
                     (b0 & 0xFC) == 0xF8  || 
                     (b0 & 0xFE) == 0xFC) 
            {
                // number of continuation bytes after the lead byte
                int bAdd = 1;
                if ((b0 & 0xF0) == 0xE0)
                {
                    bAdd = 2;
                }
                else if ((b0 & 0xF8) == 0xF0)
                {
                    bAdd = 3;
                }
                else if ((b0 & 0xFC) == 0xF8)
                {
                    bAdd = 4;
                }
                else if ((b0 & 0xFE) == 0xFC)
                {
                    bAdd = 5;
                }

                if (i + bAdd > iCount)
                {
                    s += 1;

                    continue;
                }

                int bValue = b0 & (0x1f >> bAdd - 1);

                for (int j = 0; j < bAdd; j++)
                {
                    byte bXX = d[i++];

                    if ((bXX & 0xC0) != 0x80)
                    {
                        s += 1;
                        i--;

                        continue l1;
                    }

                    bValue = (bValue << 6) + (bXX & 0x3F);
                }

                if (bAdd != 2 && (bValue >= 0xD800 && bValue <= 0xDFFF))
                {
                    // all surrogate code point must not be encoded in UTF-8
                    s += 1;
                    continue;
                }

                if (bValue > 0x10FFFF)
                {
                    s += 1;
                    continue;
                }

                if (bValue < 0x10000)  // from 1 to 3 bytes
                {
                    s += 1;
                    continue;
                }

                s += 2;
                continue;
            }
            else
            {
                s += 1;
            }
        }
	}
	
	

	/**
	 * Appends the text label for table entry position.
	 */
	private static void replace(Context context, int position, StringBuilder sBuilder)
	{
		
		String sValue = emojiTrans[position];
		
		sBuilder.append(sValue);
	}	
	
	/**
	 * Copies sText into sBuilder with each matching four-byte sequence replaced by its label.
	 * Bytes since the last match stay pending and are decoded back into a String only when a match
	 * or the end of the text flushes them. Example: "ab" followed by a matching emoji appends
	 * "ab", then the label, and leaves nothing pending.
	 */
	public static void ReplaceEmoji(Context context, String sText,StringBuilder sBuilder)
	{
		byte[] bSrc = sText.getBytes();
		
		int iCount = bSrc.length;
		
		int index = 0;
		int iStartIndex = 0;
		
		while(index+3 < iCount)
		{
			
			
			// Unlike the other scanners, index still points at the lead byte here, so the packing
			// reads index to index+3.
			if(bSrc[index] == (byte)0xF0&&bSrc[index+1] == (byte)0x9F)
			{
				int ivalue = ((bSrc[index+0] & 0xff) << 24 | ((bSrc[index+1] & 0xff) << 16)
						| ((bSrc[index+2] & 0xff) << 8)|((bSrc[index+3] & 0xff)));

			    for(int k = 0;k < emojiValue.length;k++)
			    {
			        if(ivalue == emojiValue[k])
			        {
			            // Pending bytes before this match are flushed first, so the label follows
			            // them in order.
			            int iTmpLen = index-iStartIndex;
			            if(iTmpLen > 0)
			            {
			            	String sTmp = new String(bSrc,iStartIndex,iTmpLen);
			            	
			            	sBuilder.append(sTmp);
			            }
			        	
			        	replace(context,k, sBuilder);
			        	
			            iStartIndex = index+4;
			            
			            break;
			        }
			    }
			    
			    // Four bytes are skipped even without a match; iStartIndex stays put, so those
			    // bytes remain pending and are copied with the next chunk.
			    index+=4;
			    continue;
			}

			index++;
		}
		
		
		
		
		// Flushes any bytes after the last match, including a tail shorter than four bytes that
		// the loop never examined.
		if(iCount != iStartIndex)
		{
			int iTmpLen = iCount-iStartIndex;
			String sTmp = new String(bSrc,iStartIndex,iTmpLen);
			
			sBuilder.append(sTmp);
		}
		
	}	
}
