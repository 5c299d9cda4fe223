/*
 * Reads the device address book or the SIM contact table through a ContentResolver and turns each
 * phone row into a FriendInfo with a normalized international number. getPhoneContacts filters out
 * bad numbers and rewrites the rest with the current user's country code from MeChatApp. It skips
 * the user's own number while saving that row's name, drops later duplicates and sorts the result.
 * getImageByPhotoId loads a contact's photo, and getPhoneContact returns the first number behind a
 * given contact URI.
 */
package com.ixvidex.friend;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;

import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CostomContact {
  
	private Context context;
	
	public CostomContact( Context context) {
		this.context = context.getApplicationContext();
		
	}

	/**
	 * Returns null unless photoid is positive; the photo itself is looked up by contactid, so
	 * photoid acts only as a has-photo check. Any exception during lookup or decoding yields null.
	 */
	public static Bitmap getImageByPhotoId(Context context, long photoid, long contactid) {
	    Bitmap bmp = null;
	    InputStream input = null;
	    if (photoid > 0) {
	        ContentResolver cr = context.getContentResolver();
	        try {
	            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactid);
	            input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
	            bmp=BitmapFactory.decodeStream(input);
	        } catch (Exception e) {
	        	bmp = null;
	        	if(input != null){
	        		try {
						input.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
	        	}
	            e.printStackTrace();
	        }
	    }
	    return bmp;
	}
    /**
     * Column order here does not matter, because every read in getPhoneContacts goes through
     * getColumnIndex.
     */
    private static final String[] PHONES_PROJECTION = new String[] {
        Phone.DISPLAY_NAME, 
        Phone.NUMBER, 
        Photo.PHOTO_ID,
        Phone.CONTACT_ID};


    /**
     * Appends to the caller's list and then sorts the whole list, including entries already there;
     * a null list makes it do nothing. An exception partway through leaves the rows added so far
     * in the list, unsorted.
     */
    public void getPhoneContacts( ArrayList<FriendInfo> lsContact, boolean isSim) {
        Cursor phoneCursor = null;
        
        if( lsContact  != null) {
        	try {
        		ContentResolver resolver = context.getContentResolver();
        		
        		if(isSim){
        			Uri uri = Uri.parse("content://icc/adn");
	           		phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null,null);
        		}else{
	    			phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION, null, null, null);	
        		}
	            if(phoneCursor != null &&  phoneCursor.getCount() >= 1) {
	            	phoneCursor.moveToFirst();
	            	int phoneIndex = phoneCursor.getColumnIndex(Phone.NUMBER);
	            	int nameIndex	= phoneCursor.getColumnIndex(Phone.DISPLAY_NAME);
	            	int idIndex	= phoneCursor.getColumnIndex(Phone.CONTACT_ID);
	            	int photoIndex = phoneCursor.getColumnIndex(Phone.PHOTO_ID);
		           // Accepts a number only if it contains none of / ? * < > ' : | or a double
		           // quote.
		           String sPattern="^[^\\/?*<>':|\"]*$";    
		           Pattern p =Pattern.compile(sPattern);   
		           HashMap<String, FriendInfo> hashMap = new HashMap<String, FriendInfo>();
		           do {  
		               String phoneNumber = phoneCursor.getString(phoneIndex);
		               
		               // continue inside a do-while jumps to the moveToNext condition, so skipped
		               // rows still advance the cursor.
		               if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 3)
		                    continue;
		                Matcher m =p.matcher(phoneNumber);   
		                if(!m.matches()) continue;   
		               
		              // Each character other than a digit or '+' is removed, then only a leading
		              // '+' is kept: "+62 (812) 3-4+5" becomes "+62812345".
		              phoneNumber = phoneNumber.replaceAll("[^0-9+]?", "");
		              if(phoneNumber.startsWith("+"))
		            	  phoneNumber = "+" + phoneNumber.replace("+", "");
		              else
		            	  phoneNumber = phoneNumber.replace("+", "");
		              
		              // sSrc keeps this cleaned but not yet country-adjusted form as the
		              // FriendInfo's source number.
		              String sSrc = phoneNumber;
		              User stUser = MeChatApp.mInstance.getUser_2();
		              String sCode = Common.RemoveAdd(stUser.sCode);
		              boolean bAdd = phoneNumber.startsWith("+");
		              boolean bOO = phoneNumber.startsWith("00");
		              // Bring the number to international form without a leading '+' or "00"
		              if(!bAdd && !bOO){
		            	  // With user code "62", a local "0812345" becomes "62812345", and a
		            	  // number already starting with "62" stays as it was; any other case just
		            	  // gets the code prefixed, so code "1" turns "5551234" into "15551234".
		            	  if( sCode.equals( "62") &&  phoneNumber.startsWith("0") ){
		            		  phoneNumber = sCode + phoneNumber.substring(1);
		            	  }else
		            		  if( sCode.equals( "62") &&  phoneNumber.startsWith("62") ){
			            		  phoneNumber = sCode + phoneNumber.substring(2);
			            	  }else 
			            		  phoneNumber = sCode  + phoneNumber;
		            	  
		              }else if(bAdd ) {
		            	  phoneNumber = Common.RemoveAdd(phoneNumber);
		              }else{
		            	  // Drops the "00" international prefix: "0044123" becomes "44123".
		            	  phoneNumber =  phoneNumber.substring(2);
		              }

		              String sName = phoneCursor.getString(nameIndex);
		              // A row carrying the user's own number is not listed; if its display name is
		              // non-empty, that name becomes the user's saved name.
		              if( phoneNumber.equals( stUser.sNumber  ) )
		              {
		            	  Common.LogEx("get user from contact:" + sName + "[]");
		            	  if( sName != null && sName.length() > 0 ){
		            		  stUser.sName =	sName;
		            		  MeChatApp.mInstance.saveUser();
		            	  }
		              }
		              else
		              {
		            	  FriendInfo contactInfo = new FriendInfo();
		            	  contactInfo.setPhoneNumber( phoneNumber );
		            	  contactInfo.setSrcNumber(sSrc);
		            	  contactInfo.setName(sName);
		            	  String sortString = HanziToPinyin.getFirstPinYin(sName);
		            	  contactInfo.setSortLetters(sortString);
		            	  contactInfo.setID( phoneCursor.getLong(idIndex) );

		            	  // SIM rows get photo ID 0, which getImageByPhotoId treats as no photo.
		            	  if( isSim ){
		            		  contactInfo.setPhotoID( 0 );
		            	  }else{
		            		  contactInfo.setPhotoID( phoneCursor.getLong(photoIndex) );
		            	  }
		            	  
		            	  contactInfo.setContact( true );
	
		            	  // Duplicates are judged on the normalized number, so "0812345" and
		            	  // "62812345" under code "62" collide; the first row seen is kept, and
		            	  // later ones are only logged.
		            	  FriendInfo oldFriendInfo = hashMap.get(contactInfo.getPhoneNumber());
		            	  if( oldFriendInfo != null ){
		            		  Common.LogEx("The contact :" + oldFriendInfo.getPhoneNumber() + "name :" + oldFriendInfo.getName());
		            		  Common.LogEx("Some contact :" + contactInfo.getPhoneNumber() + "name :" + contactInfo.getName());
		            	  } else {
		            		  hashMap.put(contactInfo.getPhoneNumber(), contactInfo);
			            	  lsContact.add( contactInfo );   
		            	  }
		              }
		           } while( phoneCursor.moveToNext() );
		           hashMap.clear();
		           
		           // Sorted by FriendComparator once all rows are read; the map served only for
		           // duplicate checks and has already been cleared.
		           Collections.sort( lsContact,  new FriendComparator());
		           phoneCursor.close();
		           phoneCursor = null;
	            }
	            // Closes the cursor when the query returned no rows; after a full pass it was
	            // already closed and set to null above.
	            if( phoneCursor != null ){
	            	phoneCursor.close();
	            	phoneCursor = null;
	            }
        	} catch( Exception e ){
        		if( phoneCursor != null )
        		{
        			phoneCursor.close();
        			phoneCursor = null;
        		}
        			
        		e.printStackTrace();
        	}
        }
    }

    /**
     * Reads only the number column and returns the first row's value, or null when the query gives
     * no cursor, gives no rows or throws.
     */
    public String getPhoneContact(Uri uri){ 
    	
    	ContentResolver resolver = context.getContentResolver();
    	Cursor phoneCursor = null;
    	String phoneNumber = null;
    	try {
    		String[] PHONES_NUMBER = {Phone.NUMBER};
    		phoneCursor = resolver.query(uri, PHONES_NUMBER, null, null, null);
    		if (phoneCursor != null &&  phoneCursor.getCount() >= 1) {
    			phoneCursor.moveToFirst();
    			
    			int phoneIndex = phoneCursor.getColumnIndex(Phone.NUMBER);

    			phoneNumber = phoneCursor.getString(phoneIndex);
    		}
    		if( phoneCursor != null )
    			phoneCursor.close();
    	}catch( Exception e ){
    		if( phoneCursor != null )
    			phoneCursor.close();
    		e.printStackTrace();
    	}
    	
    	return phoneNumber;
    }
}
