/*
 * Plays a raw audio resource through one MediaPlayer held in mMp, optionally looping. playFile
 * stops the previous player, builds and prepares a new one synchronously from the resource's file
 * descriptor and starts it; stop halts and releases the current one. I/O, argument and security
 * errors in playFile are logged, not thrown.
 */
package com.gartero.myapputils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.gartero.dUtil.utils.Dlog;

import java.io.IOException;

public class MyMediaPlayer {

	private final String TAG = getClass().getSimpleName();
	private Context mContext = null;
	/**
	 * Replaced on each playFile; stop acts on it only while it is playing.
	 */
	MediaPlayer mMp = null;

	public MyMediaPlayer(Context activity) {
		mContext = activity;
	}

	public void playFile(int resid, boolean setLooping) {
		try {
			if (mContext == null) {
				Dlog.log(TAG, "PlayFile context is null");
				return;
			}

			AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resid);

			if (afd != null) {
				// A player still playing (a looping ring tone) is stopped and released before it is
				// replaced, so it does not play on out of reach.
				stop();
				mMp = new MediaPlayer();
				mMp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player no longer needs the descriptor once setDataSource has returned.
				afd.close();
				mMp.prepare();
				mMp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Releases the player when a non-looping play ends; a looping player never
						// completes, so only stop releases it.
						mp.release();
					}
				});
				mMp.setLooping(setLooping);
				mMp.start();
			}
		} catch (IOException e) {
			Dlog.logE(TAG, "PlayFile Exp:" + e);
		} catch (IllegalArgumentException e) {
			Dlog.logE(TAG, "PlayFile Exp:" + e);
		} catch (SecurityException e) {
			Dlog.logE(TAG, "PlayFile Exp:" + e);
		}
	}

	public void stop() {
		try {
			if (mMp != null && mMp.isPlaying()) {
				mMp.stop();
				mMp.release();
				mMp = null;
			}
		} catch (Exception e) {
			Dlog.logE(TAG, "Unable to stop playing..." + e);
		}
	}
}
