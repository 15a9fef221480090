/*
 * Shows a sign-in screen that checks a username and password locally and returns them to the
 * calling activity as a result, without contacting any server itself. onCreate binds the views and
 * shows error text from the launching intent or from LoginController; onStart refills the fields
 * from LoginController's static state, may open the proxy screen or log in automatically, and
 * wires the buttons. Sign-in and exit both finish with RESULT_OK, so the caller tells them apart
 * by the USER_RESPONSE extra, SIGN_IN or EXIT. The proxy screen's result comes back through
 * onActivityResult, which can retry the login, exit, or clear the proxy requirement.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartero.MasDef;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.MyUtils;

import java.util.Locale;

public class Login extends Activity {
	private final String TAG = this.getClass().getSimpleName();
	private EditText mEtUsername;
	private EditText mEtPassword;
	private ImageButton mIbProxy;
	private ImageButton mIbLogin;
	private ImageButton mIbExit;
	private Button mBCreateAccount;
	private CheckBox mCbRemember;
	private TextView mTvErrorMessage;
	private String mUsername;
	private String mPassword;
	private LinearLayout mTopLayout;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dlog.log(TAG, "onCreate");

		try {
			setContentView(R.layout.login);

			mEtUsername = (EditText) findViewById(R.id.loginET_username);
			mEtPassword = (EditText) findViewById(R.id.loginET_password);
			mBCreateAccount = (Button) findViewById(R.id.loginB_createAccount);
			mIbProxy = (ImageButton) findViewById(R.id.loginIB_proxy);
			mIbLogin = (ImageButton) findViewById(R.id.loginIB_login);
			mIbExit = (ImageButton) findViewById(R.id.loginIB_exit);
			mCbRemember = (CheckBox) findViewById(R.id.loginCB_remember);
			mTvErrorMessage = (TextView) findViewById(R.id.loginTV_errorMessage);
			mTopLayout = (LinearLayout) findViewById(R.id.TopLayout);

			Intent data = getIntent();
			if (data != null) {
				String errMsg = MyUtils.getString(data
						.getStringExtra("ERROR_MSG"), "");
				// The new-account flag is one-shot: clearing it here means only this display shows
				// the message in blue. It starts true in LoginController, so the first Login after
				// process start is also blue.
				if (LoginController.isNewAccountReg()) {
					LoginController.setNewAccountReg(false);
					mTvErrorMessage.setTextColor(Color.BLUE);
				}
				// A blank or whitespace-only ERROR_MSG extra falls back to the message stored in
				// LoginController.
				if (errMsg.trim().length() < 1)
					errMsg = LoginController.getErrorMessage();
				mTvErrorMessage.setText(errMsg);
			}
		} catch (Exception e) {
			Dlog.log(TAG, "onCreate Exp:" + e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Dlog.log(TAG, "onStart");

		try {
			if (LoginController.isProxyRequired()) {
				showProxySetting();
			}

			// INVISIBLE keeps the button's space in the layout; disabling it also blocks clicks.
			if (!(MasDef.CREATE_ACCOUNT_VIEW)) {
				mBCreateAccount.setVisibility(View.INVISIBLE);
				mBCreateAccount.setEnabled(false);
			}
			doResizeWindow();
			mEtUsername.setSingleLine();
			// TYPE_NULL keeps the keypad away until the field is touched. The listener returns
			// false so the touch still reaches the EditText and places the cursor.
			if (mEtUsername.isFocusable()) {
				// Keep the soft keypad hidden until the user touches the field
				mEtUsername.setInputType(InputType.TYPE_NULL);
				mEtUsername.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						mEtUsername.setInputType(InputType.TYPE_CLASS_TEXT);
						return false;
					}
				});
			}
			mEtUsername.setText(LoginController.getUsername());
			mEtPassword.setSingleLine();
			mEtPassword.setTransformationMethod(PasswordTransformationMethod
					.getInstance());

			// Auto login only happens when the password is remembered. A successful doLogin clears
			// the auto-login flag, so it does not fire again on the next onStart.
			if (LoginController.getRemPwdStatus()) {
				mEtPassword.setText(LoginController.getPassword());
				mCbRemember.setChecked(LoginController.getRemPwdStatus());

				if (LoginController.isAutoLogin()) {
					displayMessage(doLogin());
				}
			}

			// A null address from getMyIP is treated as having no network.
			if (AppUtils.getMyIP(this) == null)
				displayMessage("Unable to connect to the network...");

			mIbProxy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showProxySetting();
				}
			});

			mBCreateAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(Login.this, CreateAccount.class);
					// The switch in onActivityResult only matches A_PROXY_SETTING_ID, so this
					// request's result takes no action there.
					startActivityForResult(i, AppConst.A_CREATE_ACCOUNT_ID);
				}
			});

			mIbLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayMessage(doLogin());
				}
			});

			// The username is normalised as in doLogin. An invalid name only shows the error and
			// saves nothing. Unchecking saves an empty password together with the remember flag.
			mCbRemember.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						mUsername = mEtUsername.getText().toString();
						mUsername = mUsername.trim().toLowerCase(Locale.US);
						String errMsg = validateUsername(mUsername);
						if(errMsg.length() > 0) {
							displayMessage(errMsg);
						} else {
							boolean remPwd = mCbRemember.isChecked(); 
							if(remPwd)
								mPassword = mEtPassword.getText().toString();
							else
								mPassword = "";
							LoginController.setRemPwdStatus(remPwd); 
							LoginController.updateUsernamePassword(mUsername,
									mPassword);
						}
				}
			});

			mIbExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doFinish();
				}
			});

			AppStatusMgr.setViewCreated(AppConst.A_LOGIN_ID);
			AppUtils.hideSoftKeypad(this, getWindow());
		} catch (Exception e) {
			Dlog.log(TAG, "onStart Exp:" + e);
		}
	}

	/**
	 * Saves only non-blank field text, so empty fields never overwrite stored credentials before
	 * the proxy screen opens.
	 */
	private void showProxySetting() {
		mUsername = mEtUsername.getText().toString();
		mPassword = mEtPassword.getText().toString();
		if (mUsername.trim().length() > 0)
			LoginController.setUsername(mUsername, "showProxySetting");
		if (mPassword.trim().length() > 0)
			LoginController.setPassword(mPassword, "showProxySetting");

		Intent i = new Intent();
		i.setClass(this, ProxySetting.class);
		startActivityForResult(i, AppConst.A_PROXY_SETTING_ID);
	}

	/**
	 * Returns "" when valid, otherwise the first failing message. The length is checked on the
	 * trimmed text; matches needs the whole string to be letters, digits, underscore or dot. For
	 * example "abcd" fails on length (4 < 5), and "john-doe" (length 8) fails on the hyphen.
	 */
	private String validateUsername(String username) {
		String regExp = "([a-zA-Z0-9_.]+)";
		String err = "";
		username = username.trim();
		if((username.length() < 5) || (username.length() > CLController.CHAR_LIMIT_32)){
			err ="Username must be valid range[5-32].";
		}else if(!username.matches(regExp)) {
			err ="Special character is not allowed.";
		}
		return err;
	}

	/**
	 * Returns "" on success, after the activity has already been told to finish; callers pass the
	 * result to displayMessage, which ignores blank text. Locale.US keeps lowercasing independent
	 * of the device language.
	 */
	private String doLogin() {
		String errMsg = "";
		Dlog.log(TAG, "doLoing");
		mUsername = mEtUsername.getText().toString();
		mPassword = mEtPassword.getText().toString();
		mUsername = mUsername.trim().toLowerCase(Locale.US);
		try {
			
			errMsg = validateUsername(mUsername);
			if (errMsg.length() <= 0) {
				// The password is not trimmed, so spaces count toward the 6 to CHAR_LIMIT_32 + 8
				// length range.
				if( (mPassword.length() < 6) || 
					(mPassword.length() > (CLController.CHAR_LIMIT_32 + 8)) ) {
					errMsg = "Password must be valid range[6-40].";
				} else if(AppUtils.getMyIP(this) == null) {
					errMsg = "Unable to connect to the network...";
				}else {
					// Marks a manual attempt so a later OK from the proxy screen retries the login
					// through onActivityResult.
					LoginController.loginClicked(true);
					LoginController.setAutoLogin(false);
					startLoginProcess();
				}
			}
		} catch (Exception e) {
			Dlog.log(TAG, "doLogin Exp:" + e);
		}
		return errMsg;
	}

	/**
	 * The caller performs the actual sign-in using these extras; this activity only packs the
	 * result and closes.
	 */
	private void startLoginProcess() {
		try {
			Intent intent = new Intent();
			String msg = "Login webservice message has sent.";

			Dlog.log(TAG, msg);
			intent.putExtra("LA_STATUS_MSG", msg);
			intent.putExtra("USERNAME", mUsername);
			intent.putExtra("PASSWORD", mPassword);
			intent.putExtra("REMEMBER", mCbRemember.isChecked());
			intent.putExtra("USER_RESPONSE", "SIGN_IN");

			setResult(Activity.RESULT_OK, intent);
			AppUtils.hideSoftKeypad(this, getWindow());
			finish();
		} catch (Exception e) {
			Dlog.error(TAG, e);
		}
	}

	private void doFinish() {
		Dlog.log(TAG, "doFinish()");

		try {
			Intent intent = new Intent();
			String msg = "Exit application.";
			Dlog.log(TAG, msg);
			intent.putExtra("LA_STATUS_MSG", msg);
			intent.putExtra("USER_RESPONSE", "EXIT");
			setResult(Activity.RESULT_OK, intent);
		} catch (Exception e) {
			Dlog.log(TAG, "doFinish Exp:" + e);
		}
		// finish() sits outside the try, so the screen closes even if building the result throws.
		finish();
	}

	/**
	 * Returns msg unchanged. A null or blank message shows no toast.
	 */
	private String displayMessage(String msg) {
		if (msg != null && msg.trim().length() > 0) {
			AppUtils.toast(this, msg);
		}

		return msg;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Dlog.log(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		doResizeWindow();
	}

	/**
	 * In landscape the layout is centred horizontally only when the display height is at most 320;
	 * taller landscape displays keep the layout's own gravity. Portrait centres on both axes. The
	 * cast assumes mTopLayout's parent is a FrameLayout.
	 */
	private void doResizeWindow() {
		try {
			Display display = getWindowManager().getDefaultDisplay();
			if (AppStatusMgr.getMainAppUI().getOrientation(display) == Configuration.ORIENTATION_LANDSCAPE) {

				if (display.getHeight() <= 320) {
					FrameLayout.LayoutParams lrparams = 
						(FrameLayout.LayoutParams) mTopLayout.getLayoutParams();
					lrparams.gravity = Gravity.CENTER_HORIZONTAL;
					mTopLayout.setLayoutParams(lrparams);
				}
			} else {
				FrameLayout.LayoutParams lrparams = 
					(FrameLayout.LayoutParams) mTopLayout.getLayoutParams();
				lrparams.gravity = Gravity.CENTER;
				mTopLayout.setLayoutParams(lrparams);
			}
		} catch (Exception e) {
			Dlog.log(TAG, "Exception in resize: " + e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Dlog.log(TAG, "onActivityResult");
		try {
			Dlog.log(TAG, "onActivityResult " + resultCode 
					+ ", clicked:" + LoginController.isLoginClicked()
					+ ",proxy:" + LoginController.isProxyRequired());
			// For the proxy screen, OK after a manual login retries with the current field text.
			// Cancel while a proxy is required exits with EXIT; for example, a user who dismisses
			// the proxy screen opened at startup leaves the login flow. Any other outcome clears
			// the proxy requirement.
			switch (requestCode) {
			case AppConst.A_PROXY_SETTING_ID:
				if (resultCode == Activity.RESULT_OK
						&& LoginController.isLoginClicked()) {
					displayMessage(doLogin());
				} else if (resultCode == Activity.RESULT_CANCELED
						&& LoginController.isProxyRequired()) {
					doFinish();
				} else {
					LoginController.setProxy(false);
				}
				break;
			}
		} catch (Exception e) {
			Dlog.log(TAG, "onActivityResult Exp:" + e);
			Dlog.error(TAG, e);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the screen can only be left by signing in or pressing
		// Exit. Other keys return false without calling super.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			Dlog.log(TAG, "onKeyDown - KEYCODE_BACK : Disabled here");
		}
		return ret;
	}
}
