/*
 * Plays 16-bit mono PCM on the voice-call stream. Open sizes and creates the AudioTrack and a
 * matching buffer. StartPlayStream starts the track and a thread that repeatedly passes the buffer
 * to native code through playCallback and then writes it to the track. StopPlayer sets the stop
 * flag and stops the track. Open must run before StartPlayStream.
 */
package com.gartero.dAudio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.gartero.dUtil.utils.Dlog;

public class dAudioPlayer {
	
	private final String TAG = this.getClass().getSimpleName();
	private AudioTrack mAudioTrack;
	private byte[] mAudioTrackData;
	private volatile boolean mStopFlag;
	// The thread of the latest start; a thread of an earlier start sees it is replaced and ends.
	private volatile Thread mPlayThread;

	public void Open(int recordID, int PlayID, int clockRate, int channelCount, int samplesPerFrame, int bitsPerSample) {
		
		int minBuffSize = AudioTrack.getMinBufferSize(dAudioConstants.SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		int buffSize = 0;
		Dlog.log(TAG,"Open Entry MinBuffSize:"+minBuffSize);
		
		// Round the buffer size up to a whole number of frames
		int value = (minBuffSize%dAudioConstants.FRAME_SIZE);
		// Example: a minimum of 1000 bytes leaves 1000 % 320 = 40, so 280 is added for 1280 bytes,
		// four whole frames.
		if(value ==0)
			buffSize = minBuffSize;
		else
			buffSize = minBuffSize + (dAudioConstants.FRAME_SIZE-value);
		
		Dlog.log(TAG,"Open Entry buffSize:"+buffSize);
		try 
		{
			// The track of an earlier Open is released before it is replaced.
			if(mAudioTrack != null)
				mAudioTrack.release();
			mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
												clockRate,
												AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT,
												buffSize,
												AudioTrack.MODE_STREAM);
			mStopFlag = false;
		}
		catch(Exception ex) {
			Dlog.log(TAG,"Open():"+ex);
		}
		// Allocated even if the track could not be created, so its size always matches buffSize.
		mAudioTrackData = new byte[buffSize];
		Dlog.log(TAG,"Open Exit");
	}
	
	public void StartPlayStream() {
		Dlog.log(TAG,"StartPlayStream");
		try {
			mAudioTrack.play();
			mStopFlag = false;
			// Replacing mPlayThread makes any thread from an earlier start leave its loop.
			mPlayThread = new Thread(new playbackThread());
			mPlayThread.start();
		}
		catch(Exception ex) {
			Dlog.log(TAG,"StartPlayStream():"+ex);
		}
	}
	
	public void StopPlayer() {
		Dlog.log(TAG,"StopPlayer");
		try {
			mStopFlag = true;
			mAudioTrack.stop(); 
		}
		catch(Exception ex) {
			Dlog.log(TAG,"StopPlayer():"+ex);
		}
	}
	
	class playbackThread implements Runnable {
		public void run() {
		  Dlog.log(TAG,"playbackThread Started");
		  try
	      {	  
			  while(!mStopFlag && Thread.currentThread() == mPlayThread) {
	        	  dAudioPlayCallBack.playCallback(mAudioTrackData, mAudioTrackData.length);
	        	  // In MODE_STREAM this write blocks until the track accepts the data, which paces
	        	  // the loop to the playback rate.
	        	  mAudioTrack.write(mAudioTrackData, 0, mAudioTrackData.length); 
			  }
			  Dlog.log(TAG,"playbackThread Stopped()");
	      }
	      catch(Exception ex) {
	    	Dlog.log(TAG,"playbackThread run():"+ex);
	    	// Any failure ends the loop; StartPlayStream clears the flag again.
	    	mStopFlag = true;
	    	
	      }
		}
	}
}
