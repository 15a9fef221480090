/*
 * Keeps login state in static fields shared across every Login instance for the life of the
 * process: stored username and password, the remember flag, a pending error message, and flags for
 * proxy, manual click, auto login and new-account display. Nothing here is persisted, so all
 * values reset when the process restarts.
 */
package com.gartero.UI.e;

import com.gartero.dUtil.utils.Dlog;

public class LoginController {
private static final String TAG = "LoginController";
	private static String mErrMsg ="";
	private static boolean mRequiredProxy = false;
	private static String mUsername = "";
	private static String mPassword = "";
	private static boolean mRemPassword = false;
	private static boolean mLoginClicked = false;
	private static boolean mAutoLogin = false; 
	/**
	 * Starts true, so the first Login screen after startup shows its message in blue.
	 */
	private static boolean mNewAccountReg = true;
	
	public static void setPassword(String _password, String from) {
		mPassword = _password;
	}

	public static String getPassword() {
		return mPassword;
	}

	public static void setUsername(String _username, String from) {
		mUsername = _username;
	}

	public static String getUsername() {
		return mUsername;
	}

	public static void setRemPwdStatus(boolean _rememberMyPassword) {
		mRemPassword = _rememberMyPassword;
	}

	public static boolean getRemPwdStatus() {
		return mRemPassword;
	}
	
	public static void setErrorMessage(String errMsg) {
		mErrMsg = errMsg;
	}
	
	public static void setNewAccountReg(boolean newAccountReg) {
		mNewAccountReg = newAccountReg;
	}

	public static boolean isNewAccountReg() {
		return mNewAccountReg;
	}
	
	public static String getErrorMessage() {
		return mErrMsg;
	}

	/**
	 * Passes the credentials to the main UI's doEcUpdate; any exception, including one from a
	 * missing main UI, is only logged.
	 */
	public static void updateUsernamePassword(String username, String password) {
		
		try {
			AppStatusMgr.getMainAppUI().doEcUpdate(username, password);
		}catch (Exception e) {
			Dlog.log(TAG, "updateUsernamePassword Exp"+e);
		}
	}
	
	public static void setProxy(boolean requiredProxy) {
		Dlog.log(TAG,"setProxy(" + requiredProxy + ")");
		mRequiredProxy = requiredProxy;
	}

	public static boolean isProxyRequired() {
		return mRequiredProxy;
	}

	/**
	 * Set by Login.doLogin; onActivityResult reads it to decide whether to retry after the proxy
	 * screen.
	 */
	public static void loginClicked(boolean loginClicked) {
		mLoginClicked = loginClicked;
	}

	public static boolean isLoginClicked() {
		return mLoginClicked;
	}
	
	public static void setAutoLogin(boolean autoLogin) {
		mAutoLogin = autoLogin;
	}

	public static boolean isAutoLogin() {
		return mAutoLogin;
	}
}
