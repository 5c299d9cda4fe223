/*
 * Static helpers used across the app, grouped as logging, JSON reading and writing, device data,
 * string and file utilities, and bitmap loading. The device fields are built fresh on each call in
 * a fixed order and feed three outputs: a map merged into request parameters, a URL query and ten
 * multipart form parts. Bitmap loading reads a file's bounds, decodes at a power-of-two sample,
 * and can then scale, centre-crop, round the corners or cut an oval. The avatar and banner getters
 * use the app memory cache held by MeChatApp.mInstance, keyed by file name; they decode on a miss
 * and store the result, and a reload flag evicts the entry first. Apart from that cache and one
 * shared Random, the methods keep no state between calls.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.ixvidex.costom.CircleImageView;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.music.EventInfo;
import com.ixvidex.music.TipsInfo;
import com.ixvidex.user.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.apache.http.entity.mime.FormBodyPart;
import com.ixvidex.httpmine.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Static helpers shared by the whole app: logging, JSON, files, bitmaps, phone and device data.
 */
public class Common {

	/**
	 * Shared by both log helpers, so all of the app's output can be filtered under one tag.
	 */
	private static final String TAG = "imes";

	/**
	 * One generator serves every Rnd call; java.util.Random can be used from several threads at
	 * once.
	 */
	private static final Random random = new Random();

	/**
	 * String.valueOf makes a null message print as "null".
	 */
	public static void LogEx(String sLog) {
		Log.i(TAG, String.valueOf(sLog));
	}

	public static void LogDebug(String sLog) {
		Log.d(TAG, String.valueOf(sLog));
	}

	/************************************ JSON ************************************/

	/**
	 * {"<sFunc>":{map}}; a null sFunc gives the map itself as one object.
	 */
	public static String GenJson(String sFunc, HashMap<String, Object> hashMap) {
		// Example: GenJson("login", {"a":1}) gives {"login":{"a":1}}. Key order follows the
		// HashMap, not the order the keys were added.
		JSONObject jsonMap = new JSONObject(hashMap);
		if (sFunc == null) {
			return jsonMap.toString();
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(sFunc, jsonMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Null when the key is missing or JSON null.
	 */
	public static String getJsonString(JSONObject jsonObject, String sKey) {
		// The isNull check also catches an explicit JSON null, which optString would otherwise
		// turn into the text "null". Other values come back as text, e.g. 5 gives "5".
		if (jsonObject == null || jsonObject.isNull(sKey)) {
			return null;
		}
		return jsonObject.optString(sKey, null);
	}

	/**
	 * optInt converts a numeric string such as "12" to 12 and truncates a double. A value that is
	 * not a number yields iDefault.
	 */
	public static int getJsonInt(JSONObject jsonObject, String sKey, int iDefault) {
		if (jsonObject == null || jsonObject.isNull(sKey)) {
			return iDefault;
		}
		return jsonObject.optInt(sKey, iDefault);
	}

	/**
	 * Null for a null object, a missing key or a value that is not an array.
	 */
	public static JSONArray getJsonArray(JSONObject jsonObject, String sKey) {
		if (jsonObject == null) {
			return null;
		}
		return jsonObject.optJSONArray(sKey);
	}

	/************************************ device ************************************/

	/**
	 * The ten device fields sent with login, register, feedback and the ad/update queries.
	 */
	private static LinkedHashMap<String, String> getDeviceFields(Context context) {
		// Insertion order is the contract. GetFullUrl writes the query in this order, and
		// GetPhoneFormBoady maps entry i to slot i, so slot 0 is "imei" and slot 9 is "lang".
		// Adding or removing a field changes the count that GetPhoneFormBoady checks.
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		String sVersion = "";
		int iVersionCode = 0;
		// If the package lookup fails, appver stays "" and vercode stays 0 instead of failing the
		// request.
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pi.versionName != null) {
				sVersion = pi.versionName;
			}
			iVersionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The "imei" key holds the Settings.Secure ANDROID_ID value, or "" when none is returned.
		String sDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		fields.put("imei", sDeviceId == null ? "" : sDeviceId);
		fields.put("imsi", GetSubscriberId(context));
		fields.put("brand", Build.BRAND);
		fields.put("model", Build.MODEL);
		fields.put("os", "android");
		fields.put("osver", Build.VERSION.RELEASE);
		fields.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
		fields.put("appver", sVersion);
		fields.put("vercode", String.valueOf(iVersionCode));
		fields.put("lang", Locale.getDefault().toString());
		return fields;
	}

	/**
	 * putAll replaces any entry the caller already has under one of the ten keys.
	 */
	public static void CombineHash(Context context, HashMap<String, Object> hashMap) {
		hashMap.putAll(getDeviceFields(context));
	}

	/**
	 * sUrl ends with "?"; the device fields are appended as its query.
	 */
	public static String GetFullUrl(Context context, String sUrl) {
		StringBuilder sBuilder = new StringBuilder(sUrl);
		boolean bFirst = true;
		for (Map.Entry<String, String> entry : getDeviceFields(context).entrySet()) {
			// The flag puts "&" between pairs but not before the first, since the caller's URL
			// already ends with "?".
			if (!bFirst) {
				sBuilder.append("&");
			}
			bFirst = false;
			sBuilder.append(entry.getKey()).append("=").append(EncodeUrl(entry.getValue()));
		}
		return sBuilder.toString();
	}

	/**
	 * Fills slots 0 to 9 with the device fields.
	 */
	public static boolean GetPhoneFormBoady(Context context, FormBodyPart[] formBodyParts) {
		// An array shorter than ten would overflow in the loop, so it is refused up front. Slots
		// from 10 on are left as the caller set them.
		if (formBodyParts == null || formBodyParts.length < 10) {
			return false;
		}
		try {
			int i = 0;
			for (Map.Entry<String, String> entry : getDeviceFields(context).entrySet()) {
				// Each value becomes a UTF-8 text part named by its key.
				formBodyParts[i++] = new FormBodyPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The IMSI, or "" when there is no SIM or no permission.
	 */
	public static String GetSubscriberId(Context context) {
		// Any exception, such as a SecurityException without the phone-state permission, is
		// swallowed and yields "".
		String sImsi = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				sImsi = tm.getSubscriberId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sImsi == null ? "" : sImsi;
	}

	public static boolean CheckSimState(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY counts; an absent, locked or unknown card gives false.
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean isSimCardOK(Context context) {
		return CheckSimState(context);
	}

	/**
	 * Before 4.4 any app may handle SMS, so it counts as the default.
	 */
	public static boolean IsDefaultSms(Context context, int iApiVersion) {
		// From KitKat the default SMS app is a system setting. getDefaultSmsPackage may return
		// null, and equals then gives false.
		if (iApiVersion < Build.VERSION_CODES.KITKAT) {
			return true;
		}
		String sPackage = Telephony.Sms.getDefaultSmsPackage(context);
		return context.getPackageName().equals(sPackage);
	}

	public static boolean getExternalWritable() {
		// A card mounted read-only reports a different state, so it gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/************************************ strings ************************************/

	public static String EncryptMd5(String sSrc) {
		// The 16-byte digest is written as 32 lowercase hex digits. The & 0xff keeps a negative
		// byte such as -1 from printing as ffffffff, giving "ff". A null input fails inside the
		// try and returns null.
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(sSrc.getBytes("UTF-8"));
			StringBuilder sBuilder = new StringBuilder();
			for (byte b : bytes) {
				sBuilder.append(String.format("%02x", b & 0xff));
			}
			return sBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Null becomes "", so GetFullUrl never writes "null". Spaces are encoded as "+".
	 */
	public static String EncodeUrl(String sText) {
		if (sText == null) {
			return "";
		}
		try {
			return URLEncoder.encode(sText, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sText;
	}

	/**
	 * The part after the last "/", without a query: empty when the URL ends in "/", null only for
	 * a null URL.
	 */
	public static String getNameFromeUrl(String sUrl) {
		if (sUrl == null) {
			return null;
		}
		int iQuery = sUrl.indexOf('?');
		String sPath = iQuery >= 0 ? sUrl.substring(0, iQuery) : sUrl;
		return sPath.substring(sPath.lastIndexOf('/') + 1);
	}

	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * A random number from iMin to iMax inclusive.
	 */
	public static int Rnd(int iMin, int iMax) {
		// nextInt needs a positive bound, so iMax must be at least iMin. For example, Rnd(3, 5)
		// draws 0..2 and returns 3..5, and Rnd(4, 4) always gives 4.
		return iMin + random.nextInt(iMax - iMin + 1);
	}

	/**
	 * Empty and null are not numbers. Character.isDigit also accepts non-ASCII digits, while
	 * signs, spaces and "+62" give false.
	 */
	public static boolean isAllNumber(String sText) {
		if (sText == null || sText.length() < 1) {
			return false;
		}
		for (int i = 0; i < sText.length(); i++) {
			if (!Character.isDigit(sText.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops a leading "+", e.g. "+62" gives "62".
	 */
	public static String RemoveAdd(String sNumber) {
		// Only one "+" is dropped, so "++1" gives "+1". Null and numbers without "+" come back
		// unchanged.
		if (sNumber != null && sNumber.startsWith("+")) {
			return sNumber.substring(1);
		}
		return sNumber;
	}

	/**
	 * Big-endian bytes; 0xf09f988a gives the UTF-8 bytes of U+1F60A.
	 */
	public static byte[] intToBytes2(int iValue) {
		// Each shift moves the wanted byte to the low eight bits and the cast keeps just those,
		// most significant byte first.
		return new byte[] { (byte) (iValue >> 24), (byte) (iValue >> 16), (byte) (iValue >> 8), (byte) iValue };
	}

	public static String byteToStr(byte[] bytes) {
		// Bytes that are not valid UTF-8 decode to replacement characters instead of throwing.
		return new String(bytes, Charset.forName("UTF-8"));
	}

	public static String ParseLongToStrDate(long iDate, String sFormat) {
		// A new SimpleDateFormat is made per call because the class is not thread-safe. It formats
		// in the default locale and time zone, and an invalid pattern throws
		// IllegalArgumentException.
		SimpleDateFormat format = new SimpleDateFormat(sFormat, Locale.getDefault());
		return format.format(new Date(iDate));
	}

	/**
	 * "m:ss", e.g. 65000 gives "1:05".
	 */
	public static String millisecondsToTime(long iMilliseconds) {
		// Minutes do not wrap into hours: 3725000 ms is 3725 s, giving "62:05".
		long iSeconds = iMilliseconds / 1000;
		return String.format(Locale.US, "%d:%02d", iSeconds / 60, iSeconds % 60);
	}

	/************************************ files ************************************/

	public static void copyFile(File fileSrc, File fileDes) throws IOException {
		// The destination folder is created first, and an existing destination is overwritten.
		File parent = fileDes.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// The input is opened before the try, so a missing source throws with nothing left open.
		// From here on, the finally closes both streams even if a write fails.
		InputStream in = new FileInputStream(fileSrc);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileDes);
			byte[] buffer = new byte[8192];
			int iLen;
			while ((iLen = in.read(buffer)) > 0) {
				out.write(buffer, 0, iLen);
			}
			out.flush();
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Null when the file cannot be read.
	 */
	public static byte[] ReadBytes(File file) {
		// FileNotFoundException is an IOException, so a missing file also gives null. An empty
		// file gives an empty array.
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int iLen;
			while ((iLen = in.read(buffer)) > 0) {
				out.write(buffer, 0, iLen);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Decodes as UTF-8; null when ReadBytes fails.
	 */
	public static String ReadString(File file) {
		byte[] bytes = ReadBytes(file);
		if (bytes == null) {
			return null;
		}
		return new String(bytes, Charset.forName("UTF-8"));
	}

	/**
	 * Length of an audio file in milliseconds.
	 */
	public static int getAudioLength(File file) throws IOException {
		// release runs in finally, so a file that fails to prepare still frees the player. An
		// IOException from setDataSource or prepare goes to the caller.
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(file.toString());
			player.prepare();
			return player.getDuration();
		} finally {
			player.release();
		}
	}

	/************************************ views ************************************/

	public static int dip2px(Context context, float fDip) {
		// Adding 0.5 rounds to the nearest pixel for positive values: 3 dp at density 1.5 is 4.5,
		// and adding 0.5 gives 5.
		float fScale = context.getResources().getDisplayMetrics().density;
		return (int) (fDip * fScale + 0.5f);
	}

	/**
	 * setBackground exists from API 16; older devices need the deprecated setBackgroundDrawable,
	 * hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Recycles the bitmap behind a BitmapDrawable; other drawables are left alone.
	 */
	public static void recycleDraw(Drawable drawable) {
		// The bitmap cannot be drawn after this, so call it only once the drawable is no longer
		// shown.
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	public static int getResourceId(Context context, String sType, String sName) {
		// getIdentifier returns 0 when no resource of that type and name exists, e.g.
		// getResourceId(ctx, "drawable", "icon") for a missing icon.
		return context.getResources().getIdentifier(sName, sType, context.getPackageName());
	}

	/**
	 * Picasso request for a URL; null and "" load nothing and show the placeholder.
	 */
	public static RequestCreator getRequestCreator(Context context, String sUrl) {
		// Picasso rejects an empty path but accepts null, so "" is mapped to null.
		return Picasso.with(context).load(TextUtils.isEmpty(sUrl) ? null : sUrl);
	}

	/************************************ bitmaps ************************************/

	public static int GetBitmapSize(Bitmap bitmap) {
		// Bytes of pixel data: a 100 x 50 ARGB_8888 bitmap has 400 row bytes, giving 20000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are allocated.
	 * The stream is closed even if decoding throws.
	 */
	private static BitmapFactory.Options readBounds(File file) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		FileInputStream in = new FileInputStream(file);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		return options;
	}

	/**
	 * Decodes at full size with no sampling; null for a null or missing file.
	 */
	public static Bitmap loadBitmap(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.toString());
	}

	/**
	 * Halving continues while both halved sides still reach the target. Example: a 4000 x 3000
	 * picture for 1000 x 700 tries 2 (2000 x 1500), then 4 (1000 x 750), stops at 8 (500 wide) and
	 * returns 4. A zero or negative target gives 1, a full-size decode.
	 */
	private static int getSampleSize(BitmapFactory.Options options, int iWidth, int iHeight) {
		int iSample = 1;
		if (iWidth > 0 && iHeight > 0) {
			while (options.outWidth / (iSample * 2) >= iWidth && options.outHeight / (iSample * 2) >= iHeight) {
				iSample *= 2;
			}
		}
		return iSample;
	}

	/**
	 * Decodes with the largest power-of-two sample that keeps both sides at least the given size.
	 */
	public static Bitmap LoadBitmapSample(File file, int iWidth, int iHeight) throws IOException {
		// The file is opened twice because the bounds pass consumes the first stream. The decode
		// stream is closed in finally.
		BitmapFactory.Options options = readBounds(file);
		BitmapFactory.Options decode = new BitmapFactory.Options();
		decode.inSampleSize = getSampleSize(options, iWidth, iHeight);
		FileInputStream in = new FileInputStream(file);
		try {
			return BitmapFactory.decodeStream(in, null, decode);
		} finally {
			in.close();
		}
	}

	/**
	 * The same for a content Uri, e.g. a picture picked from the gallery.
	 */
	public static Bitmap LoadBitmapSample(Context context, Uri uri, int iWidth, int iHeight) throws IOException {
		// A content stream cannot be rewound, so the Uri is opened once for the bounds and again
		// for the decode.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		BitmapFactory.Options decode = new BitmapFactory.Options();
		decode.inSampleSize = getSampleSize(options, iWidth, iHeight);
		in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, decode);
		} finally {
			in.close();
		}
	}

	/**
	 * With bScale the sampled bitmap is also scaled down to fit inside iMaxWidth x iMaxHeight.
	 */
	public static Bitmap LoadBitmapSampleEx(File file, int iMaxWidth, int iMaxHeight, boolean bScale) throws IOException {
		// Example: a sampled 1000 x 750 with an 800 x 800 limit gives scale min(0.8, 1.07) = 0.8
		// and an 800 x 600 result. A picture already inside the limit is returned unscaled.
		Bitmap bitmap = LoadBitmapSample(file, iMaxWidth, iMaxHeight);
		if (bitmap == null || !bScale || iMaxWidth <= 0 || iMaxHeight <= 0) {
			return bitmap;
		}
		float fScale = Math.min(iMaxWidth * 1.0f / bitmap.getWidth(), iMaxHeight * 1.0f / bitmap.getHeight());
		if (fScale >= 1.0f) {
			return bitmap;
		}
		// Math.max keeps a very thin side from rounding down to 0 pixels, a size
		// createScaledBitmap cannot make.
		int iNewWidth = Math.max(1, Math.round(bitmap.getWidth() * fScale));
		int iNewHeight = Math.max(1, Math.round(bitmap.getHeight() * fScale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, iNewWidth, iNewHeight, true);
		// createScaledBitmap can hand back the same object, so the source is recycled only when a
		// new one was made.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * Sampled, then centre-cropped and scaled to exactly iWidth x iHeight.
	 */
	public static Bitmap LoadBitmapSampleEx2(File file, int iWidth, int iHeight) throws IOException {
		Bitmap bitmap = LoadBitmapSample(file, iWidth, iHeight);
		if (bitmap == null || iWidth <= 0 || iHeight <= 0) {
			return bitmap;
		}
		int iSrcWidth = bitmap.getWidth();
		int iSrcHeight = bitmap.getHeight();
		int iCropWidth = iSrcWidth;
		int iCropHeight = iSrcHeight;
		// Cross-multiplying compares aspect ratios without floats, and the side that is too long
		// is cut to the target ratio. Example: 1000 x 750 for 200 x 200 gives crop width 750 and
		// source rect (125, 0, 875, 750), drawn scaled into 200 x 200.
		if (iSrcWidth * iHeight > iSrcHeight * iWidth) {
			iCropWidth = iSrcHeight * iWidth / iHeight;
		} else {
			iCropHeight = iSrcWidth * iHeight / iWidth;
		}
		Bitmap result = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Rect src = new Rect((iSrcWidth - iCropWidth) / 2, (iSrcHeight - iCropHeight) / 2,
				(iSrcWidth + iCropWidth) / 2, (iSrcHeight + iCropHeight) / 2);
		canvas.drawBitmap(bitmap, src, new Rect(0, 0, iWidth, iHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		// The sampled source is always recycled, since only the new ARGB_8888 bitmap is returned.
		bitmap.recycle();
		return result;
	}

	/**
	 * True when the picture reaches the maximum size in either direction, so a larger original
	 * exists beside it.
	 */
	public static boolean HaveLargePic(File file, int iMaxWidth, int iMaxHeight) {
		try {
			// Only the header is read. A missing or unreadable file gives false.
			BitmapFactory.Options options = readBounds(file);
			return options.outWidth >= iMaxWidth || options.outHeight >= iMaxHeight;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The rotation stored in the picture's EXIF data, in degrees.
	 */
	public static int readPictureDegree(String sPath) {
		// Flipped and transposed orientations, a missing tag and an unreadable file all give 0.
		try {
			ExifInterface exif = new ExifInterface(sPath);
			int iOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (iOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Writes the bitmap to the file as a JPEG, making its folder; false when it cannot be written.
	 */
	public static boolean saveJpeg(Bitmap bitmap, File file) {
		// Quality 100 keeps the most detail at the largest file size. A file that cannot be opened
		// gives false, and the stream is closed either way.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A copy with rounded corners; the source is recycled.
	 */
	public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps bitmap pixels only
		// where the mask is opaque, so the corners stay transparent. The radius is 8 times
		// MeChatApp.mInstance.fDp, and the caller must not use the source bitmap afterwards.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		float fRound = 8 * MeChatApp.mInstance.fDp;
		canvas.drawRoundRect(new RectF(rect), fRound, fRound, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		bitmap.recycle();
		return output;
	}

	/**
	 * Avatar file decoded at the avatar size and made round; null when it is not on disk.
	 */
	private static Bitmap loadAvatar(Context context, String sPath) {
		// The sample target is the avatar size from MechatService. If
		// CircleImageView.createOvalBitmapEx gives null, the square sampled bitmap is returned
		// instead.
		if (sPath == null) {
			return null;
		}
		File file = new File(sPath);
		if (!file.exists()) {
			return null;
		}
		try {
			Bitmap bmp = LoadBitmapSample(file, MechatService.getMaxAvatarWidth(context), MechatService.getMaxAvatarHeight(context));
			if (bmp == null) {
				return null;
			}
			Bitmap bmpOval = CircleImageView.createOvalBitmapEx(context, bmp);
			if (bmpOval != null) {
				bmp.recycle();
				bmp = bmpOval;
			}
			return bmp;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Banner file decoded at screen width by half of it; null when it is not on disk.
	 */
	private static Bitmap loadBanner(Context context, String sPath) {
		// Example: a screen 1080 pixels wide samples against 1080 x 540.
		if (sPath == null) {
			return null;
		}
		File file = new File(sPath);
		if (!file.exists()) {
			return null;
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		try {
			return LoadBitmapSample(file, metrics.widthPixels, metrics.widthPixels / 2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Cached bitmaps sit in the app memory cache under their file name; bReload decodes the file
	 * again and replaces the entry.
	 */
	private static Bitmap getCached(String sKey, boolean bReload) {
		// With bReload the entry is evicted and null is returned, which makes the caller decode
		// the file again and store the new bitmap under the same key.
		if (sKey == null) {
			return null;
		}
		if (bReload) {
			MeChatApp.mInstance.removeBitmap(sKey);
			return null;
		}
		return MeChatApp.mInstance.getBitmapFromMemCache(sKey);
	}

	/**
	 * A friend's round avatar; for a group the banner is used.
	 */
	public static Bitmap getFriendBitmap(Context context, FriendInfo friendInfo, boolean bReload) {
		// The cache key is the file name alone. For a group, the banner name is resolved through
		// FriendInfo.getFriendIcon and made round like an avatar.
		if (friendInfo == null) {
			return null;
		}
		String sName = friendInfo.isGroup() ? friendInfo.getBannerOnlyName() : friendInfo.getIconOnlyName();
		if (sName == null) {
			return null;
		}
		Bitmap bmp = getCached(sName, bReload);
		if (bmp == null) {
			bmp = loadAvatar(context, FriendInfo.getFriendIcon(sName));
			// The result is stored straight after decoding, so later calls without bReload reuse
			// it.
			MeChatApp.mInstance.addBitmapToMemoryCache(sName, bmp);
		}
		return bmp;
	}

	public static Bitmap getFriendBitmap(Context context, FriendInfo friendInfo) {
		return getFriendBitmap(context, friendInfo, false);
	}

	public static Bitmap getBannerBitmap(Context context, FriendInfo friendInfo) {
		// Not cached: each call decodes the banner file again.
		if (friendInfo == null || friendInfo.getBannerOnlyName() == null) {
			return null;
		}
		return loadBanner(context, FriendInfo.getFriendBanner(friendInfo));
	}

	/**
	 * The photo of the phone contact with this friend's number.
	 */
	public static Bitmap getFriendContactIcon(Context context, FriendInfo friendInfo) {
		// PhoneLookup matches the number against the phone's contacts, and the first row's _ID
		// builds the contact Uri whose photo is opened. Any exception, such as a missing contacts
		// permission, gives null. The inner finally closes the photo stream and the outer one
		// closes the cursor, even on the early returns.
		if (friendInfo == null || TextUtils.isEmpty(friendInfo.getPhoneNumber())) {
			return null;
		}
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(friendInfo.getPhoneNumber()));
			cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(cursor.getLong(0)));
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
			if (in == null) {
				return null;
			}
			try {
				Bitmap bmp = BitmapFactory.decodeStream(in);
				if (bmp == null) {
					return null;
				}
				Bitmap bmpOval = CircleImageView.createOvalBitmapEx(context, bmp);
				if (bmpOval != null) {
					bmp.recycle();
					bmp = bmpOval;
				}
				return bmp;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static Bitmap getUserBitmap(Context context, String sIconUrl, boolean bReload) {
		String sName = getNameFromeUrl(sIconUrl);
		if (sName == null) {
			return null;
		}
		Bitmap bmp = getCached(sName, bReload);
		if (bmp == null) {
			bmp = getUserBitmapNoCache(context, sName);
			MeChatApp.mInstance.addBitmapToMemoryCache(sName, bmp);
		}
		return bmp;
	}

	public static Bitmap getUserBitmap(Context context, String sIconUrl) {
		return getUserBitmap(context, sIconUrl, false);
	}

	/**
	 * sName is the file name in the user's logo directory.
	 */
	public static Bitmap getUserBitmapNoCache(Context context, String sName) {
		// Empty names are refused here because a URL ending in "/" yields "".
		if (sName == null || sName.length() < 1) {
			return null;
		}
		return loadAvatar(context, User.getUserLogo(sName));
	}

	public static Bitmap getUserBannerBitmap(Context context, String sBannerUrl, boolean bReload) {
		// Same caching as getUserBitmap, keyed by the banner's file name in the shared memory
		// cache.
		String sName = getNameFromeUrl(sBannerUrl);
		if (sName == null) {
			return null;
		}
		Bitmap bmp = getCached(sName, bReload);
		if (bmp == null) {
			bmp = getBannerBitmapNoCache(context, sName);
			MeChatApp.mInstance.addBitmapToMemoryCache(sName, bmp);
		}
		return bmp;
	}

	public static Bitmap getBannerBitmapNoCache(Context context, String sName) {
		if (sName == null || sName.length() < 1) {
			return null;
		}
		// The banner is found through User.getUserLogo, the same lookup as the user's avatars, but
		// decoded at banner size and not made round.
		return loadBanner(context, User.getUserLogo(sName));
	}

	public static Bitmap getEventBitmap(Context context, EventInfo eventInfo) {
		// Decoded at full size from the path EventInfo gives. A null path or missing file gives
		// null.
		String sPath = EventInfo.geIconPath(eventInfo);
		return sPath == null ? null : loadBitmap(new File(sPath));
	}

	public static Bitmap getTipsBitmap(Context context, TipsInfo tipsInfo) {
		String sPath = TipsInfo.geIconPath(tipsInfo);
		return sPath == null ? null : loadBitmap(new File(sPath));
	}

	/************************************ match ************************************/

	/**
	 * Copies a match entry into a friend, the same fields a profile reply fills.
	 */
	public static void tranMatchtoFriend(MatchFriendInfo matchFriendInfo, FriendInfo friendInfo) {
		// The friend object is kept; only its fields and its extension data are overwritten from
		// the match.
		friendInfo.setCustomerID(matchFriendInfo.getUserId());
		friendInfo.setNickName(matchFriendInfo.getNickName());
		friendInfo.setPhoneNumber(matchFriendInfo.getPhone());
		friendInfo.setIcon(matchFriendInfo.getAvatar());
		friendInfo.setBanner(matchFriendInfo.getBanner());
		friendInfo.setSignature(matchFriendInfo.getStatus());
		// A friend without extension data gets a new FriendExtensionInfo, so the setters below
		// have a target.
		if (friendInfo.friendExtensionInfo == null) {
			friendInfo.friendExtensionInfo = new FriendExtensionInfo();
		}
		FriendExtensionInfo extensionInfo = friendInfo.friendExtensionInfo;
		extensionInfo.setCountryCode(matchFriendInfo.getcCode());
		extensionInfo.setBirthday(matchFriendInfo.getBirthday());
		extensionInfo.setHide(matchFriendInfo.getHideBirthYear());
		extensionInfo.setSex(matchFriendInfo.getGender());
		extensionInfo.setRelationShip(matchFriendInfo.getRelationship());
		extensionInfo.setAbout(matchFriendInfo.getAboutMe());
		extensionInfo.setCountry(matchFriendInfo.getCountry());
		extensionInfo.setCity(matchFriendInfo.getCity());
		extensionInfo.setAge(matchFriendInfo.getAge());
		// The list is cleared first so photos from an earlier profile do not remain. A null match
		// list leaves it empty.
		extensionInfo.clearPhotoList();
		if (matchFriendInfo.getPhotoList() != null) {
			for (FriendExtensionInfo.PhotoInfo photoInfo : matchFriendInfo.getPhotoList()) {
				extensionInfo.addToPhotoList(photoInfo);
			}
		}
	}
}
