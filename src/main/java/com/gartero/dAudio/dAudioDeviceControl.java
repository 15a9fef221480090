/*
 * Switches the speakerphone between the state the user had when this object was built and the
 * state the app last chose. The constructor captures the user's audio mode, speaker state and
 * maximum voice-call volume. setSpeakerMode with saveMyState records the app's choice, and
 * revertToAppSettings reapplies it later. revertToUserSetttings restores the captured speaker
 * state, or forces the speaker on while ringing.
 */
package com.gartero.dAudio;

import android.content.Context;
import android.media.AudioManager;

import com.gartero.dUtil.utils.Dlog;

public class dAudioDeviceControl {
	
	private final String TAG = getClass().getSimpleName();
	private int USER_DEVICE_RINGER_MODE;
	private int USER_DEVICE_AUDIO_MODE;
	private boolean USER_DEVICE_SPEAKER_PHONE_ON;
	/**
	 * Defaults to false, so revertToAppSettings turns the speaker off until setSpeakerMode has
	 * saved a choice.
	 */
	private boolean APP_DEVICE_SPEAKER_PHONE_ON;
	private int mVoiceCallMaxVolume;
	private AudioManager mAudioManager;
	
	public dAudioDeviceControl(Context context) {
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		captureUserSettings();
	}
	
	private void captureUserSettings() {
		Dlog.logE(TAG, "captureUserSettings");
		
		USER_DEVICE_AUDIO_MODE =  mAudioManager.getMode();
		USER_DEVICE_SPEAKER_PHONE_ON = mAudioManager.isSpeakerphoneOn();
		mVoiceCallMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		
		Dlog.logE(TAG, "captureUserSettings USER_DEVICE_AUDIO_MODE:"+USER_DEVICE_AUDIO_MODE+", speaker:"+USER_DEVICE_SPEAKER_PHONE_ON
				+", mVoiceCallMaxVolume:"+mVoiceCallMaxVolume);		
	}
	
	public void revertToAppSettings() {
		Dlog.logE(TAG, "revertToAppSettings "+APP_DEVICE_SPEAKER_PHONE_ON);
		// Passing true saves the same value again, so the app's choice is unchanged.
		setSpeakerMode(APP_DEVICE_SPEAKER_PHONE_ON, true);
	}
	
	public void revertToUserSetttings(boolean ringing){
		Dlog.logE(TAG, "revertToUserSetttings ringing:"+ringing+", ringerMode:"+USER_DEVICE_RINGER_MODE +", speaker:"+USER_DEVICE_SPEAKER_PHONE_ON);
		if(ringing) {
			mAudioManager.setSpeakerphoneOn(true);
		}
		else {
			mAudioManager.setSpeakerphoneOn(USER_DEVICE_SPEAKER_PHONE_ON);
		}
	}
	
	public boolean isSpeakerphoneOn() {
		return  mAudioManager.isSpeakerphoneOn();
	}
	
	public void setSpeakerMode(boolean speakerOn, boolean saveMyState) {
		Dlog.logE(TAG, "setSpeakerMode on:"+speakerOn); 
		mAudioManager.setSpeakerphoneOn(speakerOn);
		if(saveMyState) 
			APP_DEVICE_SPEAKER_PHONE_ON = speakerOn;
		if(speakerOn) {
			// Turning the speaker on also raises the voice-call stream to the maximum captured at
			// construction; turning it off leaves the volume as it is.
			mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mVoiceCallMaxVolume, AudioManager.FLAG_PLAY_SOUND);
		}
	}
}
