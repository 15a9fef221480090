/*
 * Static logging helper that sends lines to the Android log, to a file opened for appending, or to
 * both, each controlled by flags. createLogFile must run before anything reaches the file, because
 * every file write is skipped while the shared stream is null. writeLog sets the flags read by
 * log, logE and error, and writeMinLog sets a separate pair read only by logM. The logging methods
 * are synchronized on the class, so lines written to the file from different threads do not
 * interleave.
 */
package com.gartero.dUtil.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Dlog {

	private static String TAG = "Dutil";
	/**
	 * The file name is appended with no separator, so the name passed to createLogFile lands
	 * directly in this directory.
	 */
	private static String logDir = "/sdcard/";
	private static PrintStream printStream = null;
	/**
	 * Shared formatter, used only inside the synchronized log methods. Its pattern ends with a
	 * space.
	 */
	private final static DateFormat df = new SimpleDateFormat("dd.MM.yy hh:mm:ss:S ");

	private static boolean mLogToFile = false;
	private static boolean mMinLogToFile = false;
	private static boolean mLogToConsole = false;
	private static boolean mMinLogToConsole = false;

	public static PrintStream createLogFile(String fileName) {

		Log.v(TAG, "CreateLogFile(" + fileName + ")"); 
		try {
			File logFile = new File(logDir + fileName);
			// Append mode keeps earlier lines already in the file. The new stream replaces the
			// shared one used by every later file write.
			OutputStream outputFile = new FileOutputStream(logFile, true);
			printStream = new PrintStream(outputFile);
			return printStream;
		} catch (Exception e) {
			Log.e(TAG, "createLogFile() Exp:" + e);
			return null;
		}

	}

	/**
	 * fromTag is only echoed to the verbose log and has no effect on where later lines go.
	 */
	public static void writeLog(boolean writeToConsole, boolean writeToFile, String fromTag) {
		Log.v(TAG, "writeLog(" + writeToConsole + ", " + writeToFile + ", " + fromTag + ")");  
		mLogToConsole = writeToConsole;
		mLogToFile = writeToFile;
	}

	public static void writeMinLog(boolean writeMinToConsole, boolean writeMinToFile, String fromTag) {
		Log.v(TAG, "writeMinLog(" + writeMinToConsole + ", " + writeMinToFile + ", " + fromTag + ")");
		mMinLogToConsole = writeMinToConsole;
		mMinLogToFile = writeMinToFile;
	}

	public static synchronized void log(String tag, String line) { 
		try {
			if (mLogToConsole) 
				Log.v(tag, line); 
			
			if (mLogToFile) { 
				if(printStream != null) {
					String currentTime = df.format(new Date());
					// The formatted time already ends with a space, so two spaces come before the
					// tag. After the tag come '==> ', the text and the platform line separator.
					String logInfo = currentTime + " " + tag + "==> " + line
							+ System.getProperty("line.separator");
					printStream.write(logInfo.getBytes());
					// Flushing after each line means every entry reaches the file even if the
					// stream is never closed.
					printStream.flush();
				} 
			}
		} catch (Exception e) {
			Log.v(tag, "log(tag,line) Exception " + e.getMessage());
		}
	}
	
	public static synchronized void logE(String tag, String line) { 
		try {
			if (mLogToConsole)
				Log.e(tag, line); 
			
			if (mLogToFile) { 
				if(printStream != null) {
					String currentTime = df.format(new Date());
					String logInfo = currentTime + " " + tag + "==> " + line
							+ System.getProperty("line.separator");
					printStream.write(logInfo.getBytes());
					printStream.flush();
				} 
			}
		} catch (Exception e) {
			Log.v(tag, "log(tag,line) Exception " + e.getMessage());
		}
	}

	public static synchronized void logM(String tag, String line) { 
		try {
			// Minimal lines go to the console at error level and are controlled by writeMinLog's
			// flags, not writeLog's.
			if (mMinLogToConsole) 
				Log.e(tag, line); 
			
			if (mMinLogToFile) { 
				if(printStream != null) {
					String currentTime = df.format(new Date());
					String logInfo = currentTime + " " + tag + "==> " + line
							+ System.getProperty("line.separator");
					printStream.write(logInfo.getBytes());
					printStream.flush();
				} 
			}
		} catch (Exception e) {
			Log.v(tag, "log(tag,line) Exception " + e.getMessage());
		}
	}

	public static synchronized void log(String line) {  
		try {
			if (mLogToConsole) 
				Log.v(TAG, line); 
			
			if (mLogToFile) {
				if(printStream != null) {
					String currentTime = df.format(new Date());
					// Untagged variant: the file line holds only the timestamp and the text, with
					// no tag and no arrow.
					String logInfo = currentTime + " " + line
							+ System.getProperty("line.separator");
					printStream.write(logInfo.getBytes());
					printStream.flush();
				} 
			}
		} catch (Exception e) {
			Log.v(TAG, "log(line) Exception " + e.getMessage());
		}
	}

	public static synchronized void error(String tag, Exception e) { 

		try {
			if (mLogToConsole)
				e.printStackTrace();
			// The stack trace goes to the same shared stream as the line methods, controlled by
			// writeLog's file flag.
			if (mLogToFile)
				e.printStackTrace(printStream);
		} catch (Exception exp) {
			Log.v(tag, "error() Exception " + e.getMessage());
		}
	}

}
