/*
 * Records 16-bit mono PCM from the microphone and passes it to native code in 320-byte frames.
 * Open creates the AudioRecord, a buffer of whole frames and a lock-guarded frame list.
 * StartRecordStream starts two threads: one reads from the recorder and appends frames to the
 * list, and the other takes one frame per time slot and passes it to recordCallback. The two
 * threads share the list, the stop flag and the thread fields. StopRecorder stops both loops and
 * empties the list.
 */
package com.gartero.dAudio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.gartero.dUtil.network.SockTimer;
import com.gartero.dUtil.os.Lock;
import com.gartero.dUtil.utils.Dlog;

import java.util.ArrayList;
import java.util.List;

public class dAudioRecorder {

	private final String TAG = this.getClass().getSimpleName();
	public AudioRecord mRecorder;
	private byte[] mAudioBuffer;
	/**
	 * Guarded by mBuffLock; the read thread appends and the send thread removes from the front, so
	 * frames leave in recorded order.
	 */
	List<byte[]> mBuffList;
	Lock mBuffLock;
	private volatile boolean mStopFlag;
	// The threads of the latest start; threads of an earlier start see they are replaced and end.
	private volatile Thread mReadThread, mSendThread;
	
	public void Open(int recordID, int PlayID, int clockRate, int channelCount, int samplesPerFrame, int bitsPerSample) {
		try {
			int minBuffSize = AudioRecord.getMinBufferSize(dAudioConstants.SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			
			Dlog.log(TAG,"Open Entry MinBuffSize:"+minBuffSize);
			// Round the buffer size up to a whole number of frames
			int value = (minBuffSize%dAudioConstants.FRAME_SIZE);
			// Example: a minimum of 1000 bytes leaves 40 over 320, so 280 is added for 1280 bytes,
			// four whole frames.
			if(value !=0)
				minBuffSize = minBuffSize + (dAudioConstants.FRAME_SIZE-value);
			
			Dlog.log(TAG,"Open Entry buffSize:"+minBuffSize);
			
			// The recorder of an earlier Open is released before it is replaced.
			if(mRecorder != null)
				mRecorder.release();
			mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, clockRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffSize);
			mAudioBuffer = new byte[minBuffSize];
			mBuffList = new ArrayList<byte[]>();
			mBuffLock = new Lock();
			mStopFlag = false;
			
			Dlog.log(TAG,"Open Exit ");
		}
		catch(Exception ex) {
			Dlog.log(TAG,"Open():"+ex);
		}
	}
	
	public void StartRecordStream() {
		Dlog.log(TAG,"StartRecordStream");
		try {
			mStopFlag = false;
			mRecorder.startRecording();
			mBuffLock.Acquire();
			// Cleared before the threads start so frames from an earlier run are not sent.
			mBuffList.clear();
			mBuffLock.Release();
			
			mReadThread = new Thread(new recordCallbackThread());
			mReadThread.start();
			
			mSendThread = new Thread(new sendThread());
			mSendThread.start();
		}
		catch(Exception ex) {
			Dlog.log(TAG,"StartRecordStream:"+ex);
		}
	}
	
	public void StopRecorder() {
		Dlog.log(TAG,"StopRecorder");
		try {
			// Setting the flag first makes both loops stop at their next check; the list is
			// emptied afterwards.
			mStopFlag = true;
			mRecorder.stop(); 
			
			mBuffLock.Acquire();
			mBuffList.clear();
			mBuffLock.Release();
		}
		catch(Exception ex) {
			Dlog.log(TAG,"StopRecorder:"+ex);
		}
	}
	
	class recordCallbackThread implements Runnable {
		public void run() {		  
			  Dlog.log(TAG,"recordCallbackThread Started");
			  try
		      {
				  while(!mStopFlag && Thread.currentThread() == mReadThread) {
					  int iRetval = mRecorder.read(mAudioBuffer, 0, mAudioBuffer.length);
					  // Splits each read into FRAME_SIZE chunks; for example, 640 bytes read gives
					  // frames at offsets 0 and 320, and a negative return gives none.
					  for(int index = 0; index < iRetval; index=index+dAudioConstants.FRAME_SIZE) {
						  // A new array for each frame, because mAudioBuffer is overwritten by the
						  // next read.
						  byte[] buff = new byte[dAudioConstants.FRAME_SIZE];
						  System.arraycopy(mAudioBuffer, index, buff, 0, buff.length);
						  mBuffLock.Acquire();
						  mBuffList.add(buff);
						  mBuffLock.Release();
					  }
		    	  }
				  Dlog.log(TAG,"recordCallbackThread Stopped()");
		      }
		      catch(Exception ex) {
		    	  Dlog.log(TAG,"recordCallbackThread:"+ex.getMessage());
		    	  mStopFlag = true;
		      }
		}
	}
	
	class sendThread implements Runnable {
		public void run() {
			  Dlog.log(TAG,"sendThread Started");
			  
			  int DELAY = 20;
			  long startTime = 0;
			  int reqCount = 0;
			  try
			  {
			      // Each pass sends at most one frame; a pass that finds the list empty still
			      // counts toward reqCount and uses up its slot.
			      while(!mStopFlag && Thread.currentThread() == mSendThread)
			      {
			    	  if(startTime == 0)
			    		  startTime = SockTimer.GetTimeNow();
			    	  reqCount++;
				      byte[] frame = null;
				      mBuffLock.Acquire();
				      if(!mBuffList.isEmpty()) {
				           frame = mBuffList.remove(0);
					       // The lock is released during the native call so the read thread can
					       // keep appending.
					       mBuffLock.Release();
				           if(frame != null) {
				        	   dAudioRecordCallback.recordCallback(frame, frame.length);
				               
				           }
			               // Reacquired only to balance the single Release below, which covers
			               // both the empty and non-empty paths.
			               mBuffLock.Acquire();
				      }
			          mBuffLock.Release();
			          // Pace sending to one frame every DELAY ms since start
			          long elapTime = SockTimer.GetTimeNow();
			          // The target time is reqCount × DELAY since the first pass; for example,
			          // after 3 passes with 45 elapsed the thread sleeps 15, and when it is behind
			          // it skips the sleep and catches up.
			          if((reqCount*DELAY) > (elapTime-startTime)) {
			              long remTime = ((reqCount*DELAY)-(elapTime-startTime));
			        	  if(remTime > 0)
			        		  Thread.sleep(remTime);
			          }
			      }
			      Dlog.log(TAG,"sendThread Stopped()");
			  }
			  catch(Exception ex) {
			    	  Dlog.log(TAG,"sendThread:"+ex.getMessage());
			    	  // A failure stops both loops, because the read thread checks the same flag.
			    	  mStopFlag = true;
			  }
		}
	}
}
