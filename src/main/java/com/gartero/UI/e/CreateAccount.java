/*
 * Runs the account-registration form. onCreate binds the input views, and onStart sets password
 * masking, the desktop radio listener and the two button handlers. It also publishes the instance
 * in a static field so the static methods can reach the live screen. Register validates the input
 * and passes it to doWsRegister. An empty result opens a progress dialog. That dialog is later
 * closed either by dismissProgressBar, which also finishes the activity, or by showMessage, which
 * replaces it with an alert. Cancel, back and dismissProgressBar all finish through doFinish,
 * which clears the static reference.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.MyUtils;

public class CreateAccount extends Activity {
	private static final String TAG = "CreateAccount";
	/**
	 * Set in onStart and cleared in doFinish. While it is null, dismissProgressBar and showMessage
	 * do nothing.
	 */
	private static CreateAccount createAccount = null;
	private static String mUsername = "";
	private EditText mEtUserId, mEtPassword1, mEtPassword2, mEtFirstName, mEtLastName, mEtEMail;
	private RadioGroup mRgDesktop;
	/**
	 * 0 for caRbWin, 1 for caRbMac, and 0 until a choice is made. Passed unchanged to
	 * doWsRegister.
	 */
	private int mDesktop = 0;
	private Button mBRegister, mBCancel;
	/**
	 * Created along with the activity, so it is bound to the main thread's looper. showDialogBox
	 * posts its dialog work through it.
	 */
	private Handler mHandler = new Handler();
	private ProgressDialog mDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dlog.log(TAG, "onCreate");
		try {
			setContentView(R.layout.create_account);

			mEtUserId = (EditText) findViewById(R.id.caET_UserID);
			mEtUserId.setSingleLine();

			mEtPassword1 = (EditText) findViewById(R.id.caET_Password1);
			mEtPassword1.setSingleLine();

			mEtPassword2 = (EditText) findViewById(R.id.caET_Password2);
			mEtPassword2.setSingleLine();

			mEtFirstName = (EditText) findViewById(R.id.caET_FName);
			mEtFirstName.setSingleLine();

			mEtLastName = (EditText) findViewById(R.id.caET_LName);
			mEtLastName.setSingleLine();

			mEtEMail = (EditText) findViewById(R.id.caET_EMail);
			mEtEMail.setSingleLine();

			mRgDesktop = (RadioGroup) findViewById(R.id.caRgDesktop);
			mBRegister = (Button) findViewById(R.id.caBRegister);
			mBCancel = (Button) findViewById(R.id.caBCancel);

		} catch(Exception e) {
			Dlog.log(TAG, "onCreate Exp:"+e);
		}
	}

	protected void onStart() {
		super.onStart();
		Dlog.log(TAG, "onStart");
		try {
			// Registered on every start, and the listeners below are likewise set again each time
			// the activity starts.
			setCreateAccount(this);

			mEtPassword1.setSingleLine();
			mEtPassword1.setTransformationMethod(PasswordTransformationMethod.getInstance());

			mEtPassword2.setSingleLine();
			mEtPassword2.setTransformationMethod(PasswordTransformationMethod.getInstance());

			mRgDesktop.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Any other checked id leaves mDesktop unchanged.
					if (checkedId == R.id.caRbWin) {
						mDesktop = 0;
					} else if (checkedId == R.id.caRbMac) {
						mDesktop = 1;
					}
				}
			});

			mBRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						String errMsg = doRegister();
						// A non-empty string is either a validation error or doWsRegister's own
						// message. Empty means the request went out, so progress is shown until
						// dismissProgressBar or showMessage.
						if (errMsg.length() > 0) {
							showDialogBox(errMsg);
						} else {
							showProgressBar();
						}
					} catch (Exception e) {
						Dlog.error(TAG, e);
					}
				}
			});

			mBCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doFinish("user Cancel");
				}
			});

		} catch(Exception e) {
			Dlog.log(TAG, "onStart Exp:"+e);
			Dlog.error(TAG, e);
		}
	}

	/**
	 * Returns the first validation error, or else whatever doWsRegister returns. It returns an
	 * error message if an exception is thrown.
	 */
	private String doRegister() {
		Dlog.log(TAG, "doRegister");

		String msg = "";
		try {
			String username		= mEtUserId.getText().toString();
			String password1	= mEtPassword1.getText().toString();
			String password2	= mEtPassword2.getText().toString();
			String FName		= mEtFirstName.getText().toString();
			String LName		= mEtLastName.getText().toString();
			String EMail		= mEtEMail.getText().toString();

			// Only the id is trimmed. Passwords and names keep their spaces, which count toward
			// their lengths. For example, "  abc  " trims to "abc", length 3, and fails the
			// 5-character minimum.
			username = username.trim();

			// The body runs once, because the break at its end always exits. The first failing
			// check in the chain below decides msg.
			while (true) {
				if (username.length() < 5) {
					msg = "Invalid ID. ID must be at least 5 characters.";
				} else if (username.length() > 32) {
					msg = "ID can not exceed 32 characters.";
				} else {
					// One or more letters, digits, periods or underscores. For example,
					// "john_doe.1" passes, while "john-doe" fails on the hyphen.
					String userIdRegEx = "([A-Za-z0-9._]+)";
					boolean isValidUserId = username.matches(userIdRegEx);
					if (isValidUserId == false) {
						msg = "ID can contain only alphabets, numbers, periods(.) or underscores(_).";
					} else if (password1.equals(username)) {
						msg = "ID and Password cannot be the same.";
					} else if (password1.length() < 6) {
						msg = "Password must be at least 6 characters. Spaces are not allowed.";
					} else if (password1.length() > 40) {
						msg = "Password can not exceed 40 characters.";
					} else if (password1.equals(password2) == false) {
						msg = "Password and re-entered password must be same.";
					} else if (MyUtils.isEmptyString(FName)) {
						msg = "First Name not provided";
					} else if (MyUtils.isEmptyString(LName)) {
						msg = "Last Name not provided";
					} else if (FName.length() > CLController.CHAR_LIMIT_32) {
						msg = "First Name can not exceed 32 characters.";
					} else if (LName.length() > CLController.CHAR_LIMIT_32) {
						msg = "Last Name can not exceed 32 characters.";
					} else if (MyUtils.isEmptyString(EMail)) {
						msg = "Email not provided.";
					} else if (EMail.length() > 128) {
						msg = "Email can not exceed 128 characters.";
					} else {
						String emailRegEx = "([A-Za-z0-9._-]+)\\@([A-Za-z0-9_-]+)\\.([A-Za-z0-9]+)(.([A-Za-z0-9]+))*";
						boolean isValidEmail = EMail.matches(emailRegEx);
						Dlog.log(TAG, "isValidEmail : " + isValidEmail);
						if ((EMail.length() > 0) && (isValidEmail == false)) {
							msg = "EMail is not valid";
						} else {
							// Stored only once every check passes and before the web-service call,
							// so getUsername returns it whatever doWsRegister then reports.
							mUsername = username;
							msg = AppStatusMgr.getMainAppUI().doWsRegister(username, password1, FName, LName, EMail, mDesktop);
						}
					}
				}
				break;
			}
		} catch (Exception e) {
			Dlog.log(TAG, "doAddContact - Exception : " + e);
			Dlog.error(TAG, e);
			// Any exception turns into this non-empty message, so the click handler shows it in an
			// alert rather than a progress dialog.
			msg = "Unable to register at this time. Try again later.";
		}
		return msg;
	}

	public void backToContactView() {
		doFinish("");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish("cancelled - onKeyDown");
		}
		// Returns false for every key, the back key included, after doFinish has run.
		return false;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		Dlog.log(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	private void doFinish(String msg) {
		Dlog.log(TAG, msg);
		// Cleared before finish so that later dismissProgressBar or showMessage calls skip this
		// closing activity.
		setCreateAccount(null);
		finish();
	}

	private void showProgressBar() {
		mDialog = ProgressDialog.show(this, "Create Account", "Creating Account...");
	}
	private void showDialogBox(final String msg) {
		Dlog.log(TAG, "showDialogBox msg:" + msg);
		if (mHandler == null){
			Dlog.log(TAG, "mHandler is null.");
		}
		mHandler.post(new Runnable() {
			public void run() {
				try {
					// Any open progress dialog is dismissed first so that the alert replaces it.
					if (mDialog != null) mDialog.dismiss();

					AlertDialog.Builder builder = new AlertDialog.Builder(CreateAccount.this);
					builder.setTitle("Alert");
					builder.setMessage(msg);
					builder.setPositiveButton("OK", null);
					AlertDialog dialog = builder.create();
					dialog.show();
				} catch (Exception e) {
					Dlog.error(TAG, e);
				}
			}
		});
	}

	private static void setCreateAccount(CreateAccount ac) {createAccount = ac;}
	public static void dismissProgressBar() {
		// Acts only when an instance is live and a progress dialog was shown. It dismisses the
		// dialog, then closes the activity through doFinish.
		if ((createAccount != null) && (createAccount.mDialog != null)) {
			createAccount.mDialog.dismiss();
			createAccount.doFinish("");
		}
	}
	/**
	 * Reaches the screen through showDialogBox, which closes the progress dialog and shows msg in
	 * an alert. Nothing happens when no instance is set.
	 */
	public static void showMessage(String msg) {
		Dlog.log(TAG, "showDialog msg:" + msg);
		if (createAccount != null) {
			createAccount.showDialogBox(msg);
		}
	}
	public static String getUsername() {return mUsername;}
}
