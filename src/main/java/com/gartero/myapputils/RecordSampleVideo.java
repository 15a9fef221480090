/*
 * A SurfaceView that previews through its own surface and records microphone audio plus video into
 * a 3GPP file with one MediaRecorder. Calls must go doSettings, then start, then stop; the two
 * flags gate each step and each method reports success as a boolean. Once stop has run, mRecorder
 * is null, so later doSettings or start calls return false.
 */
package com.gartero.myapputils;

import android.content.Context;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.gartero.dUtil.utils.Dlog;

import java.io.File;

/**
 * 
 * A very Simple video recorder
 *
 */
public class RecordSampleVideo extends SurfaceView
{
	private final String TAG = getClass().getSimpleName();
	private MediaRecorder mRecorder;
	private LinearLayout mLlCapturedVideo;
	private SurfaceHolder mHolder;
	/**
	 * mSettingSuccess turns true only after every doSettings call succeeds, mStartSuccess only
	 * after prepare and start both succeed; stop needs both.
	 */
	private boolean mSettingSuccess = false, mStartSuccess = false;
	
	@SuppressWarnings("deprecation")
	public RecordSampleVideo(Context context, View view)
	{
		super(context);
		Dlog.log(TAG, "RecordSampleVideo()");
		mHolder = this.getHolder();
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		//must insert into window somehow later
		mRecorder = new MediaRecorder();
	}
	
	@SuppressWarnings("deprecation")
	public RecordSampleVideo(Context context, LinearLayout llParent)
	{
		super(context);
		Dlog.log(TAG, "RecordSampleVideo()");
		mHolder = this.getHolder();
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// This constructor attaches the view to the given layout; the other one leaves placing the
		// view to the caller.
		mLlCapturedVideo = llParent;
		mLlCapturedVideo.addView(this);
		mRecorder = new MediaRecorder();		
	}
	
	public void deleteFile(String filename)
	{
		Dlog.log(TAG, "deleteFile filename:"+filename);
		try
		{
			File f = new File(filename);
			// The delete result is ignored; the exists check afterwards logs a failed delete, and
			// a file that never existed passes silently.
			f.delete();
			if(f.exists())
			{
				Dlog.log(TAG, "deleteFile unable to delete filename : "+filename);
			}
		}
		catch (Exception e)
		{
			Dlog.error(TAG, e);
		}
	}
	
	public boolean doSettings(String filename)
	{
		Dlog.log(TAG, "doSettings filename:"+filename);
		mSettingSuccess = false;
		try
		{
			//remove any previous file with this name
			deleteFile(filename);
			
			// MediaRecorder needs its sources before the output format and the encoders and output
			// file after it; a wrong order throws, which is caught and leaves mSettingSuccess
			// false.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		    mRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		    mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
		    mRecorder.setOutputFile(filename);
		    mRecorder.setPreviewDisplay(mHolder.getSurface());
		    mSettingSuccess = true;
		}
		catch (Exception e)
		{
			Dlog.logE(TAG, "doSettings Exp:"+e);
			Dlog.error(TAG, e);
		}
		return mSettingSuccess;
	}
	
	public boolean start()
	{
		Dlog.log(TAG, "start");
		if(!mSettingSuccess)
		{
			Dlog.logE(TAG, "start record setting failed or yet to set required info. Call doSetting(...)");
		}
		else
		{
			// Cleared first so a failed prepare or start does not leave an earlier true behind.
			mStartSuccess = false;
			if(mRecorder != null)
			{
				 try 
				 {
					 Dlog.log(TAG, "preparing...");
					 mRecorder.prepare();
					 Dlog.log(TAG, "Start...");
					 mRecorder.start();
					 mStartSuccess = true;
				 } 
	             catch (Exception e) 
	             {
	             	Dlog.logE(TAG, "prepare Exp:"+e);
	             	Dlog.error(TAG, e);
	             }
			}
			else
			{
				Dlog.log(TAG, "start mRecorder is null");
			}
		}
		return mStartSuccess;
	}	

	public boolean stop()
	{
		Dlog.log(TAG, "stop");
		if(!mSettingSuccess)
		{
			Dlog.logE(TAG, "start record setting failed or yet to set required info. Call doSetting(...)");
		}
		else if(!mStartSuccess)
		{
			Dlog.logE(TAG, "Yet to start. Call start()");
		}
		else
		{
			try 
			{
				if(mRecorder != null)
				{
					// stop() throws if no valid data was recorded yet. The recorder is then still
					// released and false is returned.
					mRecorder.stop();
					// After release the recorder cannot be reused, so it is nulled.
					mRecorder.reset();
					mRecorder.release();
					mRecorder = null;
					return true;
				}
			} 
			catch (Exception e)
			{
				Dlog.logE(TAG, "stop Exp:"+e);
				Dlog.error(TAG, e);
				// The recorder is released even when stopping fails, so it is still freed.
				mRecorder.release();
				mRecorder = null;
			}		
		}
		// Reached on every path except a clean stop.
		return false;
	}
}
