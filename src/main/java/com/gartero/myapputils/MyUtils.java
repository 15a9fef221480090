package com.gartero.myapputils;

import com.gartero.dUtil.utils.Dlog;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Simple methods collected as needed basis
 */
public class MyUtils 
{
	
	/** The tag. */
	private static String TAG = "MyUtils";
	
	/**
	 * returns given string as boolean. if cant, returns false
	 *
	 * @param str the str
	 * @return the boolean
	 */
	public static boolean getBoolean(String str)
	{
		// Boolean.parseBoolean gives true only for "true" in any letter case; null and every other
		// text give false.
		boolean ret = false;
		try
		{
			ret = Boolean.parseBoolean(str);
		}
		catch (Exception e) 
		{
			Dlog.log(TAG, "getBoolean - Exception : "+e);
		}
		return ret;
	}
	
	/**
	 * Gets the int.
	 * returns given string as int. if cant, returns given default number
	 * @param str - number as string
	 * @param defaultNumber - could be negative number if you are checking for errors
	 * @return the int
	 */
	public static int getInt(Object str, int defaultNumber)
	{
		// Null input, surrounding spaces, decimals and values outside the int range all give
		// defaultNumber, e.g. "3000000000" -> default.
		int ret = defaultNumber;
		try
		{
			String strInt = str.toString();
			ret = Integer.parseInt(strInt);
		}
		catch (Exception e) 
		{
			// not a number, keep the default
		}
		return ret;
	}
	
	/**
	 * Gets the long.
	 * Returns given number as long if cant parse return given default number
	 * @param str - given string to be parsed to long
	 * @param defaultNumber - default number could be negative if you are checking for errors
	 * @return the long
	 */
	public static long getLong(Object str, int defaultNumber)
	{
		// The int default is widened to long, so defaults beyond the int range cannot be passed.
		long ret = defaultNumber;
		try
		{
			String strLong = str.toString();
			ret = Long.parseLong(strLong);
		}
		catch (Exception e) 
		{
			Dlog.log(TAG, "getLong(defaultValue:"+defaultNumber+") - Exception : "+e);
		}
		return ret;
	}
	
	/**
	 * Gets the string.
	 * returns given Object Value as String
	 * @param obj the obj
	 * @param defaultValue the default value
	 * @return the string
	 */
	public static String getString(Object obj, String defaultValue)
	{
		// Only a null obj falls back to defaultValue; any non-null object yields its toString().
		String ret = defaultValue;
		try
		{
			ret = obj.toString();
		}
		catch(Exception e)
		{
			Dlog.log(TAG, "getString(defaultValue:"+defaultValue+") - Exception : "+e);
		}
		return ret;
	}
	
	/**
	 * Checks if is empty string.
	 *
	 * @param str the str
	 * @return the boolean
	 */
	public static boolean isEmptyString(String str)
	{
		boolean ret = false;
		// Whitespace-only text counts as empty, e.g. "  " -> true.
		if(str == null || str.trim().length()<1)
		{
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Show map content.
	 *
	 * @param map the map
	 */
	public static void showMapContent(Map<String,String> map) 
	{ 
		// A null map is not caught here and throws.
		Iterator<String> k = map.keySet().iterator();
        if(!k.hasNext())
		{
			Dlog.log(TAG,"Map is Empty");
		}
        while (k.hasNext()) 
        { 
            String key = k.next(); 
            String value = map.get(key); 
            Dlog.log(TAG,"Key "+key+"; Value "+value);
        } 
	}
	
	/**
	 * Show map key.
	 *
	 * @param objSet the obj set
	 */
	public static void showMapKey(Set<String> objSet) 
	{
		for (String key : objSet) 
		{
			Dlog.log(TAG,"Key - "+key);
		}
	}
	
	/**
	 * Gets the map key.
	 *
	 * @param map the map
	 * @param value the value
	 * @return the map key
	 */
	public static String getMapKey(Map<String,String> map, String value)
	{
		// "" is returned both when no entry holds the value and when the lookup throws, e.g. on a
		// null value.
		String ret = "";
		try
		{
			Iterator<String> k = map.keySet().iterator();
			while (k.hasNext()) 
			{
				String key = k.next();
				String val = map.get(key);
				
				// The key of the first matching entry in iteration order wins when several keys
				// share the value.
				if(value.compareTo(val)==0)
				{
					ret = key;
					break;
				}
			}
		}
		catch (Exception e) 
		{
			Dlog.log(TAG, "getMapKey - Exception : "+e);
		}
		return ret;
		
	}
	
	/**
	 * Pads with spaces and separates items with a single space.
	 */
	public static String format(int defaultStrLen, String... arguments)
	{
		return format(" ", defaultStrLen, arguments);
	}
	
	public static String format(String seperator, int defaultStrLen, String... arguments)
	{
		return format(seperator, ' ', defaultStrLen, arguments);
	}
	
	/**
	 * Format.
	 *
	 * @param seperator - appended after each item
	 * @param fillChar - character used for padding
	 * @param defaultStrLen - Default string length. if any given string length is greater than this then it will be truncated.  if it is less than this, it is padded with fillChar up to this length.
	 * @param arguments the strings to put in one line
	 * @return given strings in one line with padding of fillChar for each of the item to the given defaultStrLen, or empty string on error.
	 */
	public static String format(String seperator, char fillChar, int defaultStrLen, String... arguments)
	{
		try
		{
			String strTmp = "";
			// Example: format("|", '.', 3, "ab", "abcd", null) -> "ab.|abc|...|". The separator
			// also follows the last item.
			for (String strItem : arguments) 
			{
				//if it's null, return empty string
				if(strItem == null){strItem = "";}
				
				//truncate the string if it is greater than length of default string length
				if(strItem.length() > defaultStrLen)
				{
					strTmp += strItem.substring(0, defaultStrLen);
				}
				else
				{
					strTmp += strItem;
					for (int i = 0; i < (defaultStrLen - strItem.length()); i++) 
					{
						strTmp += fillChar;
					}
				}
				strTmp += seperator;
			}

			return strTmp;
		}
		catch (Exception exp)
		{
			Dlog.log(TAG, "format Exp : "+exp);
			Dlog.error(TAG, exp);
		}
		return "";
	}
	
	/**
	 * Delete file.
	 * if file is found, delete on return true. if not found will return false;
	 *
	 * @param filename the filename
	 * @return true, if successful
	 */
	public static boolean deleteFile(String filename)
	{
		try
		{
			File f = new File(filename);
			// A missing file and a failed delete both return false. File.delete removes only empty
			// directories.
			if(f.exists())
			{
				return f.delete();
			}
		}
		catch (Exception exp)
		{
			Dlog.log(TAG, "deleteFile Exp:"+exp);
			Dlog.error(TAG, exp);
		}
		return false;
	}
	
	/**
	 * converts given string to title case (capitalize first letter of every word)
	 *
	 * @param input the input
	 * @return the string
	 */
	public static String toTitleCase(String input) 
	{
		StringBuffer sb=new StringBuffer();
		
		// Lowercasing first means only the first letter of each word stays upper case, e.g. "hELLO
		// wORLD" -> "Hello World ".
		String strTitleCase = input.toLowerCase();
		// Splits on whitespace, so runs of spaces collapse. Each word is followed by one space,
		// including the last. Null input throws.
		StringTokenizer strTokens=new StringTokenizer(strTitleCase);
		String word;
		while(strTokens.hasMoreTokens()) 
		{
		word=strTokens.nextToken();
		word=word.substring(0, 1).toUpperCase()+word.substring(1);
		sb.append(word+" ");
		}
		return sb.toString();
	}	
}
