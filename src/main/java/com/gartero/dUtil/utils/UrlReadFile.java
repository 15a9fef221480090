/*
 * Reads a base URL from a text file. getUrlName checks that the file exists, hands it to
 * readUrlFile and logs the result through Dlog. It returns null for a missing file or an error.
 */
package com.gartero.dUtil.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class UrlReadFile {

	private String mFilename;

	public UrlReadFile(String filename) {
		mFilename = filename;
	}

	public String getUrlName() {
		String urlTxt;
		File appUrlFile = new File(mFilename);

		try {
			if (appUrlFile.exists()) {
				urlTxt = readUrlFile(appUrlFile);
			} else {
				Dlog.log("UrlReadFile", "File not found at "	+ appUrlFile.getAbsolutePath());
				return null;
			}
		} catch (Exception e) {
			Dlog.logE("UrlReadFile", "getUrlName Exp:" + e);
			return null;
		}

		// Success is reported through logE, so it follows writeLog's console and file flags.
		Dlog.logE("UrlReadFile", "getUrlName APP_URL (Read from " + mFilename + ") : " + urlTxt);

		return urlTxt;
	}

	private String readUrlFile(File arg_appUrlFile) {
		try {
			String src;
			String des = "";
			BufferedReader reader = new BufferedReader(  new FileReader(arg_appUrlFile));

			// Skip leading empty lines, stop at the first non-empty one
			do {
				src = reader.readLine();
				if (src != null)
					des += src;
			} while ((src != null) && src.equals(""));

			// Only the first non-empty line is kept, and a slash is appended if missing, so 'abc'
			// becomes 'abc/'. A file with only empty lines leaves des empty, so charAt(-1) below
			// throws and the catch returns null.
			reader.close();
			
			 // Add '/' if not exist
			if(des.charAt(des.length()-1) != '/')
				des += '/';        
			return des;
		} catch (Exception e) {

			Dlog.logE("UrlReadFile", "readUrlFile Exp:" + e);
			try{				
				return null;
			} catch (Exception ex) {
				
			}
		}
		return null;
	}
}
