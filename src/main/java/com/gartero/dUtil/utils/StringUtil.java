package com.gartero.dUtil.utils;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * String helpers shared by the web service, engine and UI code.
 */
public final class StringUtil {
	private StringUtil() {
	}

	public static String Format(String fmt, Object... args) {
		return String.format(Locale.US, fmt, args);
	}

	/** Replaces every occurrence of find. */
	public static String FindAndReplace(String src, String find, String repl) {
		if (src == null)
			return null;
		return src.replace(find, repl);
	}

	public static boolean Contains(String s, String sub) {
		return s != null && s.contains(sub);
	}

	public static boolean StartsWith(String s, String prefix) {
		return s != null && s.startsWith(prefix);
	}

	public static boolean StartsWith(String s, String prefix, boolean caseSensitive) {
		return s != null && s.regionMatches(!caseSensitive, 0, prefix, 0, prefix.length());
	}

	/** The text before the first delimiter, or the whole text when there is none. */
	public static String TillDelimiter(String s, String delim) {
		int i = s.indexOf(delim);
		return i < 0 ? s : s.substring(0, i);
	}

	/** The text after the first delimiter, or the whole text when there is none. */
	public static String FromDelimiter(String s, String delim) {
		int i = s.indexOf(delim);
		return i < 0 ? s : s.substring(i + delim.length());
	}

	/** The text between the first start and the next end after it, or "" when not found. */
	public static String ExtractBetween(String s, String start, String end) {
		int i = s.indexOf(start);
		if (i < 0)
			return "";
		i += start.length();
		int j = s.indexOf(end, i);
		return j < 0 ? "" : s.substring(i, j);
	}

	public static String Guid() {
		return UUID.randomUUID().toString();
	}

	public static String LocalTime(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	/** Digits, with an optional leading '+'. */
	public static boolean containsOnlyNumbersStartPlus(String s) {
		return s.matches("\\+?[0-9]+");
	}

	/** Lower case hex MD5 digest of the UTF-8 bytes. */
	public static String md5Function(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
