/*
 * Maps a SIM's IMSI string to a country calling code by scanning the imsi.xml asset.
 * GetCountryCode returns the cached result once one exists; otherwise GetCodeByMcc splits the IMSI
 * into an MCC and two MNC candidates. It collects every "string" element whose MCC attribute
 * contains that MCC, then picks one code from the matches. The SAX callback and the selection loop
 * share the matching state through instance fields, which each lookup resets before parsing.
 */
package com.ixvidex.region;

import android.content.Context;

import com.ixvidex.mechat.Common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class CountryCode { 
	private String g_sCountryCode;
	private String g_sCurMcc;
	private String g_sCurMnc1;
	private String g_sCurMnc2;
	private Context context;
	
    public class AreaCode {
    	public String sName;
        public String sCountryCode;
        public String sMcc;
        public String sMnc;
    }
    
    private ArrayList<AreaCode> g_lsAreaCode;
 	
    public CountryCode(Context context) {
    	this.context = context;
        
    	g_sCountryCode = null;
        g_lsAreaCode = new ArrayList<AreaCode>();
    }


	public String GetCountryCode(String sImsi) {
		// Only a non-null result is cached. An empty IMSI, no match or a read failure leaves the
		// field null, so the next call parses the asset again.
		if (g_sCountryCode != null) return g_sCountryCode;
		
    	return GetCodeByMcc(sImsi);
	}
    
    
    private String GetCodeByMcc(String sImsi) {
        if (sImsi == null || sImsi.trim().length() < 1) {
            return "";
        }

        // For example, an IMSI starting 123456 gives MCC "123", two-digit MNC "45" and three-digit
        // MNC "456". The IMSI needs at least six characters for these substrings.
        g_sCurMcc = sImsi.substring(0, 3);//mcc
        g_sCurMnc1 = sImsi.substring(3, 5);//mnc
        g_sCurMnc2 = sImsi.substring(3, 6);//mnc
        // Cleared first so that matches from an earlier IMSI cannot mix into this lookup.
        g_sCountryCode = null;
        g_lsAreaCode.clear();
        
        
		SaxParserEx.SaxParserExInterface callback = new SaxParserEx.SaxParserExInterface() {
			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) {
				if (localName.equalsIgnoreCase("string")) {
					// Attributes are read by position: 0 name, 1 country code, 2 MCC text, 3 MNC
					// text. The contains test matches the MCC anywhere in that text, not only by
					// equality.
					String sMcc = attributes.getValue(2);
					if (sMcc.contains(g_sCurMcc)) {
						AreaCode stAreaCode = new AreaCode();
						stAreaCode.sName = attributes.getValue(0);
					    stAreaCode.sCountryCode = attributes.getValue(1);
					    stAreaCode.sMcc = attributes.getValue(2);
					    stAreaCode.sMnc = attributes.getValue(3);
					    g_lsAreaCode.add(stAreaCode);
					}
				}

			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (localName.equalsIgnoreCase("string")) {

				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {

			}
		};

		InputStream in = null;
		try {
			in = this.context.getAssets().open("imsi.xml");
			if (in != null) {
				SaxParserEx sax = new SaxParserEx(callback);
				sax.Parse(in);
			}
			in.close();
			in = null;
			
			
		    
		    int iCount = g_lsAreaCode.size();
		    if (iCount < 1) {
		    	g_sCountryCode = null;
		    }
		    
		    // With one match the MNC is ignored. With several, an entry with an empty MNC serves
		    // as a fallback, and a later empty entry overrides an earlier one. The first entry
		    // whose MNC text contains either candidate wins and stops the loop. With zero matches
		    // the loop does nothing and null is returned.
		    if (iCount == 1) {
		    	AreaCode stCode = g_lsAreaCode.get(0);
		    	g_sCountryCode = stCode.sCountryCode;
		    } else {
		    	for (int i = 0; i < iCount; ++i) {
		    		AreaCode stCode = g_lsAreaCode.get(i);
		    		if ("".equals(stCode.sMnc)) {
		    			g_sCountryCode = stCode.sCountryCode;
		    		}
		    		
		    		if (stCode.sMnc.contains(g_sCurMnc1) || stCode.sMnc.contains(g_sCurMnc2)) {
		    			g_sCountryCode = stCode.sCountryCode;
		    			break;
		    		}
		    	}
		    }
		    
		    return g_sCountryCode;
		} catch (IOException e) {
			// On a read failure the stream is closed if it is still open, and the method falls
			// through to return null.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					Common.LogEx("GetCodeByMcc IOException el error:" + e1.getMessage());
				}
			} 
			Common.LogEx("GetCodeByMcc IOException e error:" + e.getMessage());
		}

		return null;
    } 
}
