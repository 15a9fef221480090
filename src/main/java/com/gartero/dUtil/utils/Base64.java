package com.gartero.dUtil.utils;

/**
 * Base64 of the UTF-8 bytes of a string, as the native engine exchanges text.
 */
public class Base64 {
	public static String base64_encode(String s) {
		try {
			return android.util.Base64.encodeToString(s.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	public static String base64_decode(String s) {
		try {
			return new String(android.util.Base64.decode(s, android.util.Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
