/*
 * One-way stop flag guarded by a lock, so a Stop on one thread is seen by Stopped on others;
 * nothing clears it.
 */
package com.gartero.dUtil.os;

public class Stopable {
	
	private  Lock mLockStop;
    private boolean mStopped;
  	
    public Stopable() {
        mLockStop = new Lock();
        mStopped = false;
    }

    public void Stop() {
        mLockStop.Acquire();
        mStopped = true;
        mLockStop.Release();
    }

    public boolean Stopped() {
        boolean rc;
        mLockStop.Acquire();
        rc = mStopped;
        mLockStop.Release();
        return rc;
    }

}
