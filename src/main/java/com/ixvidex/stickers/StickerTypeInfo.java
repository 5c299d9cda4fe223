/*
 * Holds one sticker pack (its id, title, icon, download URLs, artist details and list of sticker
 * items) and maps it onto folders under a home directory on external storage. Its fields come
 * either from a JSON reply through parseJsonString or from the sticker.config file in its folder.
 * InitStickerType reads that file once and hands it to MechatService.parseStickerTypeDetails. The
 * static helpers build paths through GetPath, which sets homeFolder lazily via buildDir and
 * creates the pack folder on the way. They then load sticker images from the big or th subfolder,
 * scaled to fixed sizes.
 */
package com.ixvidex.stickers;

import android.graphics.Bitmap;
import android.os.Environment;

import com.ixvidex.gift.StickerTypesDB;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerTypeInfo {
	public static final String STICKER_DIR = ".sticker";
    public static final String ICON_DIR = "icon";
    public static final String ICON_TH_DIR = "TH";
    public static final String CONFIG_FILE = "sticker.config";
    public static String sBigFolder = "big";
    public static String sThFolder = "th";
    /**
     * Set by buildDir on the first GetPath call and shared by every path helper.
     */
    public static String homeFolder = null;
    
    /**
     * Becomes true only after the config file has parsed; a failed attempt is retried on the next
     * call.
     */
    boolean isInit = false;
    public long iId;
    public long iCataId;
    public String sName;
    
    public long ifilesize;
    /**
     * Folder name under homeFolder; parseJsonString sets it to the decimal id.
     */
    public String sFolder;
    public String sSrcUrl;
    public String sJsonString;
    public long ihits; 
    public String sIcon;
    public ArrayList<StickerItemInfo> lsIcons = null;
    public int iFirstPage = -1;
    public String sDetail;
    public String sDownloadUrl;
    public String sDownloadThUrl;
    public String sArtistName,sArtistProduct,sArtistLink;
    public long iDownloadCount;
    public boolean bNew;
    float fPrice;
    public StickerTypeInfo(){
    	
    }
    public StickerTypeInfo(String sName){
    	this();
    	this.sName = sName;
    }
    
    public StickerTypeInfo(String sName, String  sfolder) {
        this();
        this.sName = sName;
        this.sFolder = sfolder;
    }
    /**
     * True only when the config has been parsed and sticker.config exists in the pack folder.
     */
    public boolean InitStickerVaild(){
    	boolean result = false;
    	if(InitStickerType()){
    		String configPath = GetPath(sFolder, CONFIG_FILE);
        	if(configPath != null && configPath.length() > 4){
        		File configFile = new File(configPath);
        		result = configFile.exists();
        	}
    	}
    	return result;
	}
    public boolean InitStickerType(){
    	if(!isInit){
    		String configString = getConfigString();
    		if(configString != null){
    			// The parser fills this same instance; a null return leaves isInit false.
    			StickerTypeInfo stickerTypeInfo = MechatService.parseStickerTypeDetails(configString,this);
    			if(stickerTypeInfo != null)
    				isInit = true;
    		}
    	}
    	return isInit;
    }
    /**
     * Expects an object whose boolean result is true and whose data holds at least an integer id;
     * optional fields that are absent keep their earlier values.
     */
    public boolean parseJsonString(String sJson){
    	boolean result = false;
    	JSONObject objRoot;
		// Any exception, such as malformed JSON or a missing result, data or id, gives false;
		// fields set before the failing key are not rolled back.
		try {
			objRoot = new JSONObject(sJson);
			boolean rst = objRoot.getBoolean("result");
	        if(rst){
	            JSONObject data = objRoot.getJSONObject("data");
	            // For id 42, iId becomes 42 and sFolder becomes "42".
	            iId = ((long)data.getInt("id"));
	            sFolder = String.valueOf(iId);
	            if(data.has("title")) {
	                sName = data.getString("title");
	            }
	            if(data.has("icon")) {
	                sIcon = data.getString("icon");
	            }
	            if(data.has("download")) {
	                sDownloadUrl = data.getString("download");
	            }
	            if(data.has("hits")) {
	                ihits = data.getInt("hits");
	            }
	            if(data.has("artist")) {
	                JSONObject artist = data.getJSONObject("artist");
	                if(artist != null){
	                    if(artist.has("name")) {
	                        sArtistName = artist.getString("name");
	                    }
	                    if(artist.has("product")) {
	                        sArtistProduct = artist.getString("product");
	                    }
	                    if(artist.has("link")) {
	                        sArtistLink = artist.getString("link");
	                    }
	                }
	            }
	            // A present list replaces all items: each string becomes a new StickerItemInfo
	            // whose sIcon is that string.
	            if(data.has("list")){
	                if(lsIcons == null){
	                    lsIcons = new ArrayList<StickerItemInfo>();
	                }
	                lsIcons.clear();
	                JSONArray jsonArray = data.getJSONArray("list");
	                if(jsonArray != null){
	                    for(int i = 0; i < jsonArray.length(); i++){
	                        String s = jsonArray.getString(i);
	                        StickerItemInfo stickerItemInfo = new StickerItemInfo();
	                        stickerItemInfo.sIcon = s;
	                        lsIcons.add(stickerItemInfo);
	                    }
	                }
	            }
	            result = true;
	        }
		} catch (Exception e) {

		}
		return result;
    }
    public static Bitmap getStickerBitmap(String sPathFolder, String sUrl){
    	if(sPathFolder != null && sUrl != null){
    		return getStickerBitmap(sPathFolder, sUrl,false);
    	}
    	return null;
    }
    /**
     * Reads homeFolder/sPathFolder/(th or big)/<name taken from sUrl>. Thumbnails are sampled
     * toward 100x100 and big images toward 320x320. The GetPath call also creates that subfolder
     * if it is missing.
     */
    public static Bitmap getStickerBitmap(String sPathFolder, String sUrl, boolean isTh){
    	Bitmap bitmap = null;
    	if(sPathFolder != null && sUrl != null){
    		String folder = sPathFolder;
    		if(isTh){
    			folder += "/" + sThFolder;
    		}else{
    			folder += "/" + sBigFolder;
    		}
    		String currentIcon = Common.getNameFromeUrl(sUrl);
    		String currentIconPath = GetPath(folder,currentIcon);
            File curentIconFile = new File(currentIconPath);
            if(curentIconFile.exists()){
            	try {
            		if(isTh){
            			bitmap = Common.LoadBitmapSample(curentIconFile, 100, 100);
            		}else{
            			bitmap = Common.LoadBitmapSample(curentIconFile, 320, 320);
            			if(bitmap != null){
            				// Marks the big image as 240 dpi, so drawing scales it relative to the
            				// screen density.
            				bitmap.setDensity(240);
            			}
            		}
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
    	}
    	return bitmap;
    }
    
    public static Bitmap getStickerBitmap(StickerTypeInfo stickerTypeInfo,StickerItemInfo stickerItemInfo){
    	return getStickerBitmap(stickerTypeInfo, stickerItemInfo, false);
    }
    
    public static Bitmap getStickerBitmap(StickerTypeInfo stickerTypeInfo,StickerItemInfo stickerItemInfo, boolean isTh){
    	// The guard requires the pack to have its own sIcon, while the file name comes from
    	// stickerItemInfo.sIcon and the folder from the pack's sFolder.
    	if(stickerTypeInfo != null && stickerTypeInfo.sIcon != null ){
    		return getStickerBitmap(stickerTypeInfo.sFolder , stickerItemInfo.sIcon, isTh);
    	}
    	return null;
    }

    
    /**
     * Checks only the big subfolder, so a pack that has only a thumbnail on disk reports false.
     */
    public static boolean isStickerExist(String sPathFolder, String sUrl){
    	String currentIcon = Common.getNameFromeUrl(sUrl);
    	String currentFolder = sPathFolder + "/" + sBigFolder;
		String currentIconPath = GetPath(currentFolder,currentIcon);
        File curentIconFile = new File(currentIconPath);
        return curentIconFile.exists();
    }

    /**
     * Pack icons live in the shared homeFolder/icon folder and are loaded at full size through
     * Common.loadBitmap.
     */
    public static Bitmap getIconBitmap(StickerTypeInfo stickerTypeInfo){
    	Bitmap bitmap = null;
    	if(stickerTypeInfo != null && stickerTypeInfo.sIcon != null){
    		String currentIcon = Common.getNameFromeUrl(stickerTypeInfo.sIcon);
    		String currentIconPath = GetIconPath(currentIcon);
            File curentIconFile = new File(currentIconPath);
            if(curentIconFile.exists()){
            	bitmap = Common.loadBitmap(curentIconFile);
            }
    	}
    	return bitmap;
    }
    
    /**
     * Uses the same saved-picture path and 72dp sampling as the adapter's getView, but without its
     * cache.
     */
    public static Bitmap getIconBitmap2(StickerTypeInfo stickerTypeInfo){
    	Bitmap bmp = null;
    	String sName = StickerTypesDB.getSaveName(stickerTypeInfo);
		String sPath = StickerTypesDB.getGatherPicPath(sName);
		File file = new File(sPath);
		if(file.exists())
		{
			try {
				bmp = Common.LoadBitmapSample(file, (int)(72 * MeChatApp.mInstance.fDp), (int)(72 * MeChatApp.mInstance.fDp));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bmp;
	}
    
    /**
     * Reads the whole sticker.config into one buffer sized from the file length, with a single
     * read call, and decodes it with the platform default charset; any failure is logged and
     * yields null.
     */
    public String getConfigString(){
    	String data = null;
    	String configPath = GetPath(sFolder, StickerTypeInfo.CONFIG_FILE);
    	if(configPath != null && configPath.length() > 4){
    		File configFile = new File(configPath);
    		if(configFile.exists()){
    			try {
    				FileInputStream fileInputStream = new FileInputStream(configFile);
	    			if(fileInputStream != null){
	    				byte[] buffer = new byte[(int)configFile.length()];
	    				fileInputStream.read(buffer);
	    				data = new String(buffer);
	    				fileInputStream.close();
	    			}
    			} catch (Exception e) {
    				Common.LogEx("getConfigString:" + e.getMessage());
    			}
	    		
    		}
    	}
    	return data;
    }
    
    public void setConfigString(String configString){
    	String configPath = GetPath(sFolder, StickerTypeInfo.CONFIG_FILE);
    	if(configPath != null && configPath.length() > 4){
    		File configFile = new File(configPath);
    		try {
    			// Passing false opens the file for overwrite, so it ends up holding only
    			// configString.
    			FileOutputStream fileOutputStream = new FileOutputStream(configFile,false);
    			if(fileOutputStream != null){
    				try {
    					fileOutputStream.write(configString.getBytes());
    				} finally {
    					fileOutputStream.close();
    				}
    			}
    		} catch (Exception e) {
    			Common.LogEx("setConfigString:" + e.getMessage());
    		}
    	}
    }
    
    /**
     * homeFolder becomes <external storage>/imes/.sticker; mkdirs on its icon subfolder creates
     * the whole chain at once.
     */
    public static void buildDir(){
        StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
        sbTmp.append(Environment.getExternalStorageDirectory().toString()).append("/").append("imes").append("/").append(STICKER_DIR);
        homeFolder = sbTmp.toString();
        sbTmp.append("/").append(ICON_DIR);
        File file = new File(sbTmp.toString());
        file.mkdirs();
    }

    /**
     * Unlike getStickerBitmap, this appends sUrl as given, without taking a file name out of it.
     */
    public static String GetBigPicPath(String sPathFolder, String sUrl){
        String currentFolder = sPathFolder + "/" + sBigFolder;
        return GetPath(currentFolder,sUrl);
    }
    /**
     * GetPath("42", "sticker.config") gives homeFolder/42/sticker.config and creates
     * homeFolder/42. A null folder uses homeFolder itself, and a null file returns the folder
     * path.
     */
    public static String GetPath(String sFolder,String sFile){
        if(homeFolder == null){
            buildDir();
        }
        String sFolderPath = homeFolder;
        if(sFolder != null){
            sFolderPath = homeFolder + "/" + sFolder;
            File folder = new File(sFolderPath);
            folder.mkdirs();
        }
        if(sFile != null){
            sFolderPath += "/" + sFile;
        }
        return sFolderPath;
    }
    public static String GetStickerPath(String sFolder){
        return GetPath(sFolder, null);
    }
    public static String GetIconPath(String sIcon){
        return GetPath(StickerTypeInfo.ICON_DIR, sIcon);
    }
}
