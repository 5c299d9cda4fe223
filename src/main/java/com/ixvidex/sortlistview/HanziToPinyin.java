package com.ixvidex.sortlistview;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Sort letters of names: Chinese characters become their pinyin and other scripts their Latin
 * spelling (ICU's Any-Latin transliteration, which uses Han-Latin for Chinese), reduced to plain
 * ASCII letters and upper-cased.
 */
public class HanziToPinyin {
	private static Transliterator transliterator;

	/**
	 * Loads the transliteration rules, which takes a moment; done once at start-up.
	 */
	public static synchronized void init() {
		if (transliterator == null)
			transliterator = Transliterator.getInstance("Any-Latin; Latin-ASCII");
	}

	/**
	 * The name in upper-case pinyin without spaces, e.g. "ZHANGSAN" for a Chinese name and "ANN"
	 * for "Ann"; "#" when it does not start with a letter A-Z (empty names, digits, symbols).
	 */
	public static String getFirstPinYin(String sName) {
		if (sName == null)
			return "#";
		init();
		String sPinyin;
		synchronized (HanziToPinyin.class) {
			sPinyin = transliterator.transliterate(sName.trim());
		}
		sPinyin = sPinyin.replaceAll("\\s+", "").toUpperCase(Locale.US);
		if (sPinyin.length() < 1 || sPinyin.charAt(0) < 'A' || sPinyin.charAt(0) > 'Z')
			return "#";
		return sPinyin;
	}
}
