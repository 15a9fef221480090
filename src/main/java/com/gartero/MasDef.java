/*
 * Process-wide settings kept in static fields: app name, base URL, version and work directory,
 * plus public feature switches. Nothing resets these fields between uses. setBaseURL reads an
 * override file under the work directory. getWorkDir builds a default path from the app name when
 * no directory is set, so setAppName should run before either of these.
 */
package com.gartero;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.UrlReadFile;

public class MasDef {
    
    private static final String TAG = "MasDef";
    
    public static final String DEVICE_DROID	= "sholes";
    public static final String DEVICE_EVO	= "supersonic";
    
    public static boolean CREATE_ACCOUNT_VIEW = false;
    public static boolean APP_SHARE_VIEW = true;
    
    public static boolean APP_CONFERENCE = true;
   
    public static boolean ENABLE_PSTN_CALL = true;
    
    
    private static String mAppName = "";
    private static String mBaseURL = "";
    private static String mVersion = "";
    
    
    private static  String mWorkDir = "";
	
    public static void setAppName(String appName) {
		mAppName = appName;
	}
	
	public static String getAppName() {
		return mAppName;
	}
	
	public static void setBaseURL(String baseUrl) {
		mBaseURL = baseUrl;
		
		// overwrite the base URL with the one configured in the app's own work directory, if any
		UrlReadFile urlReaderFile = new UrlReadFile(getWorkDir() + "/app_url.txt");
		String baseUrlFromFile = urlReaderFile.getUrlName();
		// A value from the file replaces the argument only when it has at least two characters, so
		// a missing, empty or one-character result keeps the given URL.
		if (baseUrlFromFile!=null && baseUrlFromFile.length()>1) {
			mBaseURL = baseUrlFromFile;
		}
		Dlog.logE(TAG, "setBaseURL "+mBaseURL);
	}

	public static String getBaseUrl() {
		Dlog.log(TAG, "getBaseUrl : " + mBaseURL);
		return mBaseURL;
	}
	
	public static void setVersion(String version) {
		mVersion =  version;
	}
	
	public static String getVersion() {
		Dlog.log(TAG, "getVersion : " + mVersion);
		return mVersion;
	}
	
	public static void setWorkDir(String workDir) {
		Dlog.log(TAG, "set Working Dir : " + workDir);
		mWorkDir =  workDir;
	}

	public static String getWorkDir() {
		// A null, empty or whitespace-only directory is replaced by /sdcard/ plus the app name,
		// for example /sdcard/demo for name demo. The result is stored, so a later setAppName does
		// not change it.
		if(mWorkDir == null || mWorkDir.trim().length() < 1) {
			mWorkDir = new StringBuilder().append("/sdcard/").append(getAppName()).toString();
		}
		Dlog.log(TAG, "get Working Dir : " + mWorkDir);
		return mWorkDir;
	}
    
    public static String getSampleVideoFilename() {
        // Built from the name directly and not from the work directory, so name demo gives
        // /sdcard/demo_sample.3gp even after setWorkDir.
        return new StringBuilder().append( "/sdcard/" ).append( mAppName ).append( "_sample.3gp" ).toString();
    }
	
    

}
