package com.gartero.myapputils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.gartero.UI.e.AppStatusMgr;
import com.gartero.dUtil.network.Adaptor;
import com.gartero.dUtil.network.AdaptorInfo;
import com.gartero.dUtil.utils.Dlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class AppUtils {
	
	private static String TAG = "AppUtils";

	/**
	 * Writes settings to storage
	 * @param c The context
	 * @param data Data to write
	 */
	public static void writeSettings(Context c, final String filename, String data) {
		Dlog.log(TAG,"writeSettings(c," + data + ")");
		OutputStreamWriter osw = null;
		FileOutputStream fOut = null;
		try {
			// MODE_PRIVATE replaces any earlier contents of the file instead of appending.
			fOut = c.openFileOutput(filename, Context.MODE_PRIVATE);
			osw = new OutputStreamWriter(fOut);
			osw.write(data);
			osw.flush();
			Dlog.log(TAG,"Settings saved");
		} catch (Exception e) {
			Dlog.error(TAG,e);
			Dlog.log(TAG,"Settings not saved");
		} finally {
			// The writer is closed before the stream it wraps so that its buffered characters
			// reach the file.
			try {
				if(osw!=null) {
					osw.close();
				}
				if(fOut!=null) {
					fOut.close();
				}
			} catch (IOException e) {
				Dlog.error(TAG,e);
			}
		}
	}

	/**
	 * Reads settings from storage
	 * @param c The context
	 * @return Data 
	 */
	public static String readSettings(Context c, String filename) {
		FileInputStream fIn = null;
		InputStreamReader isr = null;
		int size =255;
		char[] inputBuffer = new char[size];
		String data = null;
		try {

			Dlog.log(TAG,"path : "+ c.getFilesDir().getAbsolutePath());
			Dlog.log(TAG,"filename : "+ filename);

			String temp_filename = c.getFilesDir().getAbsolutePath() + "/" + filename;
			Dlog.log(TAG,"updated temp_filename:"+temp_filename);
			File f = new File(temp_filename);
			// A missing file is only logged. openFileInput below then throws, so the method
			// returns null.
			if(!f.exists()){
				Dlog.logE(TAG,"readSettings FILE not found at "+f.getAbsolutePath() );				
			}

			fIn = c.openFileInput(filename);
			isr = new InputStreamReader (fIn);
			// Read to the end in blocks of up to 255 chars, so any length and multi-byte text
			// come back whole.
			StringBuilder sb = new StringBuilder();
			int len;
			while((len = isr.read(inputBuffer, 0, size)) > 0)
				sb.append(inputBuffer, 0, len);
			data = sb.toString();
			Dlog.log(TAG,"Setting data : "+data);
		} catch (Exception e) {
			Dlog.log(TAG,"Settings not read");
			Dlog.log(TAG,"ReadSettings Exception : "+e);
		} finally {
			try {
				if(fIn!=null) {
					fIn.close();
				}
				if(isr!=null) {
					isr.close();
				}

			} catch (IOException e) {
				Dlog.error(TAG,e);
			}
		}
		return data;
	}

	/** 
	 * Copy raw file present on my APK to dir specified
	 * @param resourceId : res/raw resource Id
	 * @param destFilename : name of the file to which data will take 
	 * @param desireLocation (/data/data/your_*.apk/files)
	 */
	public static void copyFile(Context context, int resourceId , String destFilename, String desireLocation){
		try{
			File tmp = new File(desireLocation);
			// mkdir creates only the last directory of the path, and it does nothing if that
			// directory already exists.
			tmp.mkdir();
			AssetFileDescriptor src = context.getResources().openRawResourceFd(resourceId);
			String path = tmp.getAbsolutePath() + "/" +destFilename.trim();
			File newFile = new File(path);	
			FileOutputStream out = new FileOutputStream(newFile);
			FileInputStream in = src.createInputStream();

			// The whole resource is read into one buffer sized by available(). Any failure is only
			// logged, and the caller is not told.
			int filesize = in.available();
			byte[] dataByte = new byte[filesize];
			in.read(dataByte);		
			out.write(dataByte);

			out.flush();
			out.close();
			in.close();
			src.close();	
		}catch (Exception e) {
			Dlog.log(TAG, "copyFile()" + e);
		}

	}

	/**
	 * @return : returns the local IP address
	 */

	public static String getMyIP(Context _context) {
		String myIp = null;
		try {
			Adaptor adaptor = new Adaptor(_context);
			AdaptorInfo ai = new AdaptorInfo();
			adaptor.get(ai);
			myIp = ai.getIp();
			// The adaptor can report the text "null", which is turned into a real null. A null
			// from getIp makes compareTo throw, and the method still returns null.
			if (myIp.compareTo("null") == 0) {
				myIp = null;
			}
			Dlog.log(TAG, "Local IP : " + myIp + ", DispName:" + ai.getDisplayName() + ", Name:" + ai.getName());
		} catch (Exception e) {
			Dlog.log(TAG, "getMyIp Exception - " + e);
		}
		return myIp;
	}


	/**
	 * @return : returns the IMEI no 
	 */
	public static String getMyImeiNo(Context _context) {
		String imeiNo = "";
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
			imeiNo = mTelephonyMgr.getDeviceId();
			Dlog.log(TAG, "getImeiNo : Device - " + imeiNo);
		} catch (Exception e) {
			Dlog.log(TAG, "getImeiNo Exp : Unable to find IMEI no - Exp" + e); 
		}
		// A failed lookup leaves "", so an exception also ends in this fixed fallback value.
		if(imeiNo==null || imeiNo.length()<1) {
			imeiNo = "5555555555555516"; //fallback when no IMEI is available
			Dlog.logE(TAG,"getMyImeiNo temp IMEI:"+imeiNo);
		}
		return imeiNo;
	}

	/**
	 * Shows a short toast with the given message
	 */
	public static void toast(Context _context, String msg){
		if(_context==null) {
			Dlog.log(TAG, "toast context is null");
		} else {
			// Concatenating with "" shows a null message as the text "null".
			Toast.makeText(_context, ""+msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @return : returns the system Memory status, or null on failure
	 */
	public static ActivityManager.MemoryInfo getMemoryInfo(Context _context){
		ActivityManager.MemoryInfo mi = null;
		try {
			mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
		} catch (Exception e) {
			Dlog.error(TAG,e);
			// Callers must handle null here, since showMemoryInfo's catch is what absorbs a null
			// result.
			mi = null;
		}		
		return mi;
	}

	/**
	 * This fun show both System MEM and app Mem
	 * @param from 
	 */
	public static void showMemoryInfo(String from){
		try {
			Context _context = AppStatusMgr.getMainAppUI().getContext();
			ActivityManager.MemoryInfo mi = getMemoryInfo(_context);
			// Integer division gives whole kilobytes, so 1536 bytes becomes 1.
			long appFreeMem = (Runtime.getRuntime().freeMemory()/1024);
			long appTotalMem = (Runtime.getRuntime().totalMemory()/1024);
			Dlog.logE(TAG,from+" SysAvaiMem:"+(mi.availMem/1024)+"Kb"+", SysThreshold:"+(mi.threshold/1024)+"Kb"+", AppFreeMem:"+appFreeMem+"Kb, appTotalMem:"+appTotalMem+"Kb");	 
		} catch (Exception e) {
			Dlog.error(TAG,e);
		}
	}

	public static int getScreenOrientation(Window window){
		Dlog.log(TAG,"getWindowOrientation");
		return window.getWindowManager().getDefaultDisplay().getOrientation();
	}

	public static void hideSoftKeypad(Context context, Window window){
		try {
			// getCurrentFocus is null when no view has focus. The resulting exception is swallowed
			// and the keypad stays as it is.
			IBinder token = window.getCurrentFocus().getWindowToken();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}catch (Exception e) {
		}
	}
	
	/**
	 * This function verifies the retrun charactor in char format is valid digit, char or within the allowed charset
	 * @param c param :character
	 * @param allowedCharAry param : allowed char array
	 *   		valid digit, char or within the allowed charset
	 * @return boolean  
	 */
	public static boolean isValid(char c , char [] allowedCharAry){
		try {
			// Character.isDigit and isLetter also accept non-ASCII digits and letters. A null
			// allowedCharAry throws, which is caught and gives false.
			if(Character.isDigit(c) || Character.isLetter(c)){
				return true;
			}
			for(int i=0;i<allowedCharAry.length;i++){
				if(c==allowedCharAry[i]){
					return true;
				}
			}	
		} catch (Exception e) {
			Dlog.log(TAG,"isValid Exception :"+e+": \n"); 
		}			
		return false;
	}

	
	
}
