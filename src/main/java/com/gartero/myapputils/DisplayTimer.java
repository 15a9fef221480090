/*
 * Shows elapsed time as hh:mm:ss in a TextView, refreshed once a second. A background thread loops
 * while the static mTimerOn flag is set and posts mUpdateTimer to a Handler, which runs it on the
 * thread that built the timer to compute the time since mStartTime and set the text. startTimer
 * sets the base and starts the thread; stopTimer clears the flag and removes a pending update.
 */
package com.gartero.myapputils;

import android.os.Handler;
import android.widget.TextView;

import com.gartero.dUtil.utils.Dlog;

public class DisplayTimer extends Thread
{
	private final String TAG = getClass().getSimpleName();
	/**
	 * Static, so it is shared by every DisplayTimer: stopping one ends the loop of all, and one
	 * started while the flag is set keeps its constructor start time.
	 */
	public static volatile boolean mTimerOn = false;
	private long mStartTime = 0L;
	private TextView mDisplayTimer;
	private Handler mTimerHanlder;
	
	public DisplayTimer(TextView displayTimer) {
		this.mDisplayTimer = displayTimer;
		// new Handler() binds to the calling thread's Looper, so the timer must be built on the UI
		// thread for the TextView updates to run there.
		mTimerHanlder = new Handler();
	}
	
	public DisplayTimer(TextView displayTimer,long startTime) {
		this.mDisplayTimer = displayTimer;
		mStartTime=startTime;
		mTimerHanlder = new Handler();
	}
	
	public void updateTimerTextView(TextView newDisplayTimer)
	{
		mDisplayTimer=newDisplayTimer;
	}
	
	public long startTimer()
	{
		if (mTimerOn)
			Dlog.log(TAG, "startTimer - Timer already started at " + mStartTime);
		else
		{
			mStartTime=System.currentTimeMillis();
			mTimerOn=true;
		}
		
		start();
		
		return mStartTime;
	}
	
	/**
	 * The runnable reads mStartTime on every tick, so a new base shows from the next refresh.
	 */
	public long restartTimer()
	{
		mStartTime=System.currentTimeMillis();
		return mStartTime;
	}
	
	public void resettStartTimer(long startTime)
	{
		mStartTime=startTime;
	}
	
	public long getStartTime()
	{
		return mStartTime;
	}
	
	public void stopTimer()
	{
		mTimerHanlder.removeCallbacks(mUpdateTimer);
		mTimerOn=false;
	}

	private String getFormattedTime(int hh,int mm,int ss)
	{
		String str = "";

		try
		{
			str = str + (hh > 9 ? hh : "0" + hh) + ":"; // hours
			str = str + (mm > 9 ? mm : "0" + mm)	+ ":"; // minutes
			str = str + (ss > 9 ? ss : "0" + ss); // seconds
		}
		catch (Exception e)
		{
			Dlog.log(TAG, "getFormattedTime Exp");
		}

		return str;
	}

	private Runnable mUpdateTimer = new Runnable()
	{
		public void run()
		{
			long startTime = mStartTime;

			long curTime = System.currentTimeMillis();

			// Example: 3,725,000 ms elapsed gives 3725 s, so ss is 5, then 62 minutes gives mm 2,
			// then hh 1, shown as 01:02:05; hours wrap at 24.
			int secs = (int) ((curTime - startTime) / 1000); // in seconds

			// calculate hours minutes and seconds
			int ss = secs % 60;
			secs = secs / 60;

			int mm = secs % 60;
			secs = secs / 60;

			int hh = secs % 24;

			// update timer text with the string value of time
			String str = getFormattedTime(hh,mm,ss);
			mDisplayTimer.setText(str);
		}
	};
	
	private void refreshTimer()
	{
		mTimerHanlder.post(mUpdateTimer);
	}
	
	@Override
	public void run() {
        Dlog.log(TAG, "Timer has been started");
		try {
			while (mTimerOn) {
				refreshTimer();
				// The flag is checked only between sleeps, so stopTimer ends the loop within about
				// one second.
				Thread.sleep(1000);
			}
			Dlog.log(TAG, "Timer has been stopped");
		} catch (InterruptedException e) {
			 Dlog.error(TAG, e);
		}
	}
}
