/*
 * Preference screen with check boxes for hiding offline contacts, sound on IM and sweep, plus an
 * HQV option. onStart registers the activity with PrefController, loads the stored values into the
 * boxes and wires the buttons. Ok converts the boxes to 1/0, stores them in PrefController, sends
 * them to the main UI as a PreferenceInfo and closes the screen; Cancel only closes it. The HQV
 * box takes effect as soon as it is clicked, independent of Ok or Cancel.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.gartero.MasDef;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.AppDeviceInfo;

public class Preferences extends Activity {

	final private String TAG = getClass().getSimpleName();
	private CheckBox mCbHideOffline, mCbSoundOnIM, mCbSweepOn;
	private ImageButton mImgBtnOk, mImgBtnCancel;
	private CheckBox mCbEnableHQV;
	private LinearLayout mLlEnableHQV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dlog.log(TAG, "onCreate");
		try {
			setContentView(R.layout.preferences);
			mCbHideOffline = (CheckBox) findViewById(R.id.prefCB_hideOffline);
			mCbSoundOnIM = (CheckBox) findViewById(R.id.prefCB_soundOnIM);
			mCbSweepOn=(CheckBox)findViewById(R.id.prefCB_sweepOn);
			mCbEnableHQV = (CheckBox) findViewById(R.id.prefCB_HwCodecOnly);
			mLlEnableHQV = (LinearLayout) findViewById(R.id.prefLl_HwCodec);
			mImgBtnOk = (ImageButton) findViewById(R.id.prefIB_ok);
			mImgBtnCancel = (ImageButton) findViewById(R.id.prefIB_cancel);
			// The hidden sweep box is still read by savePreferences; it keeps the checked state
			// loaded in onStart, so the stored sweep value is saved back unchanged.
			if(MasDef.CREATE_ACCOUNT_VIEW){
				mCbSweepOn.setEnabled(false);
				mCbSweepOn.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Dlog.log(TAG, "onCreate - Err : " + e);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Dlog.log(TAG, "onStart");
		try {
			// Registration happens in onStart, so the activity registers again each time it
			// becomes visible; doFinish clears the active flag.
			PrefController.setContext(this);
			PrefController.setPreferences(this);
			PrefController.setActiveView(true);
			/*
			 * UI Logic
			 */
			int hideOffline = PrefController
					.getPreferences(PrefController.Pref.HIDE_OFFLINE_CONTACTS);
			int soundOnIM = PrefController
					.getPreferences(PrefController.Pref.SOUND_ON_IM_RECEIVED);
			int sweep = PrefController
					.getPreferences(PrefController.Pref.SWEEP_ON);
			// Any non-zero stored value, including -1 for an unknown preference, shows as checked.
			mCbHideOffline.setChecked(hideOffline == 0 ? false : true);
			mCbSoundOnIM.setChecked(soundOnIM == 0 ? false : true);
			mCbSweepOn.setChecked(sweep == 0 ? false : true);

			mCbEnableHQV.setChecked(PrefController.mEnableHQV);
			// On that device the HQV row is hidden and no click listener is attached, though the
			// box still reflects mEnableHQV.
			if (AppDeviceInfo.MY_DEVICE == AppDeviceInfo.BUILD_DEVICE.SGALAXY_GT_I9000)
				mLlEnableHQV.setVisibility(View.GONE);
			else {
				mCbEnableHQV.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						try {
							// The flag and the camera update apply immediately, so pressing Cancel
							// afterwards does not revert them.
							PrefController.mEnableHQV = mCbEnableHQV
									.isChecked();
							AppStatusMgr.getMainAppUI().doEcUpdateCameraInfo();
						} catch (Exception e) {
							Dlog.logE(TAG, "mCbSwCodecOnly click Exp:" + e);
							Dlog.error(TAG, e);
						}
					}
				});
			}
			// register listener
			mImgBtnOk.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					savePreferences();
				}
			});
			mImgBtnCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					doFinish();
				}
			});
			AppStatusMgr.setViewCreated(AppConst.A_PREFERENCES_ID);
		} catch (Exception e) {
			Dlog.log(TAG, "onStart - Err : " + e);
			Dlog.error(TAG, e);
		}
	}

	/**
	 * save preferences
	 */
	protected void savePreferences() {
		// PrefController is updated before the main UI call, so the local values stand even if
		// doEcUpdatePreference throws; doFinish runs in both cases.
		int IMNotification = mCbSoundOnIM.isChecked() ? 1 : 0;
		int hideOfflineContacts = mCbHideOffline.isChecked() ? 1 : 0;
		int sweepOn = mCbSweepOn.isChecked() ? 1 : 0;

		PrefController.setPreferences(hideOfflineContacts, IMNotification,
				sweepOn);

		try {
			MainAppUI.PreferenceInfo preferenceInfo = AppStatusMgr.getMainAppUI().new PreferenceInfo();
			preferenceInfo.IMNotification = IMNotification;
			preferenceInfo.hideOfflineContacts = hideOfflineContacts;
			preferenceInfo.sweepOn=sweepOn;
			AppStatusMgr.getMainAppUI().doEcUpdatePreference(preferenceInfo);
		} catch (Exception e) {
			Dlog.log(TAG, "savePreferences Exp:" + e);
		}
		doFinish();
	}

	public void backToContactView() {
		doFinish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Dlog.log(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * finish() is outside the try, so the screen closes even if unblocking or refreshing the
	 * contact list fails.
	 */
	private void doFinish() {
		Dlog.log(TAG, "doFinish");
		try {
			PrefController.setActiveView(false);
			AppStatusMgr.unblockCL_UI(TAG + " doFinish");
			// refresh Contact List
			AppStatusMgr.getMainAppUI().refreshContactList("", TAG
					+ " doFinish()");
		} catch (Exception e) {
			Dlog.log(TAG, "doFinish Exp:" + e);
		}
		this.finish();

	}

}
