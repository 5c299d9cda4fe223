/*
 * Mutable record for one discovery page item, whose image files sit under one external-storage
 * folder shared by all instances.
 */
package com.ixvidex.entity;

import android.os.Environment;

public class DiscoveryPagerInfo {
	public  String title;				
	public int action;			 
	public  String param;				
	public  String imgName;	
	public  String imgPath;	
	public  String imgUrl;	
	public int id;
	public  static String fileDirString = Environment.getExternalStorageDirectory() + "/imes/.Discovery"; 
	public  static String jsonFileName = "discovery.json";
	public Boolean flag = false;
	
	public DiscoveryPagerInfo(){
		
	}
	/**
	 * Uses only the argument, not the imgName field: "a.png" gives <external
	 * storage>/imes/.Discovery/a.png.
	 */
	public void setImgPath(String imgName){
		imgPath = fileDirString + "/" + imgName;
	}
}
