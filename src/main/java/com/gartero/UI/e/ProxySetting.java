/*
 * Proxy settings screen: on OK it reads host, port, username and password from four single-line
 * fields, checks them, copies them into the public static fields and hands them to
 * HttpProxyDiscovery before closing with RESULT_OK. On Cancel it disables the proxy and closes
 * with RESULT_CANCELED. Because the static fields outlive the activity, onStart refills the form
 * from them once mSetProxy has been set. A validation error is shown as a toast and keeps the
 * screen open.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.gartero.dUtil.http.HttpProxyDiscovery;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.MyUtils;

public class ProxySetting extends Activity  {

	private final String TAG = getClass().getSimpleName();
	private EditText mEtUrl,mEtPort,mEtUsername, mEtPassword;
	private ImageButton mIbOk, mIbCancel;
	
	/**
	 * Set on the first OK press, even when validation then fails; while it is false the form opens
	 * empty.
	 */
	public static boolean mSetProxy = false;
	public static String mUrl,mPort,mUsername, mPassword;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Dlog.log(TAG, "onCreate");
		try {
			setContentView(R.layout.proxy_setting);
			
			mEtUrl =(EditText)findViewById(R.id.proxyET_url);
			mEtUrl.setSingleLine();
			mEtPort = (EditText)findViewById(R.id.proxyET_port);
			mEtPort.setSingleLine();
			mEtUsername = (EditText)findViewById(R.id.proxyET_username);
			mEtUsername.setSingleLine();
			mEtPassword = (EditText)findViewById(R.id.proxyET_password);
			mEtPassword.setSingleLine();
			mIbOk = (ImageButton)findViewById(R.id.proxyIB_ok);
			mIbCancel = (ImageButton)findViewById(R.id.proxyIB_cancel);
		}

		catch (Exception e) {
			Dlog.log(TAG, "onCreate - Err-1 : " + e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Dlog.log(TAG, "onStart");		
		try {
			// Applied on every start so the password field stays masked.
			mEtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			if(mSetProxy)
			{
				mEtUrl.setText(mUrl);
				mEtPort.setText(mPort);
				mEtUsername.setText(mUsername);
				mEtPassword.setText(mPassword);
			}
			
			
			mIbOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An empty string means the values passed and were applied; any other text is
					// the error to show.
					String sErrorMsg = saveProxyInfo();
					if(sErrorMsg.length() > 0){
						displayMessage(sErrorMsg);
					}else{
						doFinish(true);
					}
				}
			});
			
			mIbCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						LoginController.setProxy(false);
						HttpProxyDiscovery.setDisableProxy();
					}
					catch(Exception exp)
					{
						Dlog.log(TAG, "mIbCancel.setOnClickListener Exp:"+exp);
					}
					doFinish(false);
				}
			});
		}
		catch (Exception e) {
			Dlog.log(TAG, "onStart - Err-1 : " + e);
		}
	}


	private String saveProxyInfo()
	{
		try
		{
			mUrl = mEtUrl.getText().toString().trim();
			mPort = mEtPort.getText().toString().trim();
			mUsername = mEtUsername.getText().toString().trim();
			mPassword = mEtPassword.getText().toString().trim();
			// The values are stored before they are checked, so a rejected entry is still shown
			// the next time the form opens.
			mSetProxy = true;
			if(mUrl.length() < 1)
				return "Enter valid URL";
			
			// The port must come out as 1 to 65535, and the fallback -1 is outside that range; for
			// example "8080" passes, while "0" and "70000" do not.
			int nPort = MyUtils.getInt(mPort, -1);
			if(nPort < 1 || nPort > 65535)
				return "Enter valid port number";
			
			LoginController.setProxy(false);
			HttpProxyDiscovery.setProxyDiscovery(mUrl, nPort, mUsername, mPassword);
		}
		catch(Exception exp)
		{
			// An exception is only logged; the method still returns "", so the OK handler finishes
			// with RESULT_OK.
			Dlog.log(TAG, "saveProxyInfo Exp:"+exp);
		}
		return "";
	}
	
	private void doFinish(boolean bResult) {
		try{
		AppUtils.hideSoftKeypad(ProxySetting.this, getWindow());
		if(bResult)
			setResult(RESULT_OK);
		else
			setResult(RESULT_CANCELED);
		}
		catch(Exception ex)
		{
		}
		// Outside the try, so the activity closes even if hiding the keypad or setting the result
		// throws.
		finish();
	}
	
	private String displayMessage(String message) {
		// Null or blank text shows no toast; the message is returned unchanged either way.
		if(message != null && message.trim().length() > 0)
			AppUtils.toast(this, message);
		return message;
	}
}
