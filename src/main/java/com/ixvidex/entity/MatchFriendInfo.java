/*
 * Mutable profile record for a matched user, filled either all at once through the long
 * constructor or field by field through setters, plus a photo list that grows one entry at a time.
 * The long constructor sets every profile field except the photo list and the downloading flag,
 * which keep their defaults. Static fields name a folder on external storage and a JSON file name
 * shared by all instances.
 */
package com.ixvidex.entity;

import android.os.Environment;

import com.ixvidex.friend.FriendExtensionInfo;

import java.util.ArrayList;

public class MatchFriendInfo {
	private int userId;
	private String nickName;
	private String phone;
	private String avatar;
	private String status;
	private String cCode;

	private String banner;
	private String birthday;

	private int hideBirthYear;

	private int gender;
	private int relationship;
	private String aboutMe;
	private String country;
	private String city;
	private int age;
	private String gellery;
	private String path;
	/**
	 * Boxed Boolean that starts as true, so a new record counts as downloading until
	 * setDownloading changes it; setDownloading(null) is accepted, and getDownloading then returns
	 * null.
	 */
	private Boolean downloading = true;
	/**
	 * Computed once when the class loads, from the external storage directory at that moment;
	 * being public and non-final, any code can reassign it for every instance.
	 */
	public static String fileDirString = Environment
			.getExternalStorageDirectory() + "/Zippi/.Match";
	public static String jsonFileName = "match.json";
	/**
	 * Left null by both constructors and created only on the first addToPhotoList call.
	 */
	private ArrayList<FriendExtensionInfo.PhotoInfo> lsPhotoInfos;

	/**
	 * Argument order matters: many parameters share a type, so swapped Strings such as country and
	 * city, or swapped ints such as gender and relationship, compile without error.
	 */
	public MatchFriendInfo(int userId, String nickName, String phone,
			String avatar, String status, String cCode, String banner,
			String birthday, int hideBirthYear, int gender, int relationship,
			String aboutMe, String country, String city, int age, String gellery , String path) {
		this.userId = userId;
		this.nickName = nickName;
		this.phone = phone;
		this.avatar = avatar;
		this.status = status;
		this.cCode = cCode;
		this.banner = banner;
		this.birthday = birthday;
		this.hideBirthYear = hideBirthYear;
		this.gender = gender;
		this.relationship = relationship;
		this.aboutMe = aboutMe;
		this.country = country;
		this.city = city;
		this.age = age;
		this.gellery = gellery;
		this.path = path;
	}

	public MatchFriendInfo() {
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getcCode() {
		return cCode;
	}

	public void setcCode(String cCode) {
		this.cCode = cCode;
	}

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getHideBirthYear() {
		return hideBirthYear;
	}

	public void setHideBirthYear(int hideBirthYear) {
		this.hideBirthYear = hideBirthYear;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getRelationship() {
		return relationship;
	}

	public void setRelationship(int relationship) {
		this.relationship = relationship;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getGellery() {
		return gellery;
	}

	public void setGellery(String gellery) {
		this.gellery = gellery;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Boolean getDownloading() {
		return downloading;
	}

	public void setDownloading(Boolean downloading) {
		this.downloading = downloading;
	}
	/**
	 * Creates the list lazily, then appends; null and duplicate entries are kept as given, in
	 * insertion order.
	 */
	public void addToPhotoList(FriendExtensionInfo.PhotoInfo pi){
		if(lsPhotoInfos == null){
			lsPhotoInfos = new ArrayList<FriendExtensionInfo.PhotoInfo>();
		}
		lsPhotoInfos.add(pi);
	}
	/**
	 * Returns null before any addToPhotoList call, otherwise the field's own list, so changes the
	 * caller makes to it show up in this record.
	 */
	public ArrayList<FriendExtensionInfo.PhotoInfo> getPhotoList(){
		return lsPhotoInfos;
	}
}
