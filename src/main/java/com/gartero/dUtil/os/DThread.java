/*
 * Thread base class with a cooperative stop: Stop only sets a flag in a Stopable, and each run
 * must poll Stopped to exit.
 */
package com.gartero.dUtil.os;

public abstract class DThread extends Thread {
	
	private Stopable m_dThreadStopper;

    public abstract void run();

    public DThread() {
        m_dThreadStopper = new Stopable();
    }

    public final void Start() {
        super.start();
    }

    /**
     * A value of 0 waits without limit; interruption is ignored.
     */
    public final void JoinWait(long milliseconds) {
        try {
            join(milliseconds);            
        }
        catch (InterruptedException ex)   
        {
        }
    }

    public void Stop() {
        m_dThreadStopper.Stop();
    }

    public final boolean Stopped() {
        return m_dThreadStopper.Stopped();
    }

    /**
     * HighPriority, TimeCriticalPriority and HighestPriority all set the same maximum priority.
     */
    public final void HighPriority() {
        setPriority(Thread.MAX_PRIORITY);
    }

    public final void TimeCriticalPriority() {
    	setPriority(Thread.MAX_PRIORITY);
    }

    public final void NormalPriority() {
    	setPriority(Thread.NORM_PRIORITY);
    }

    public final void HighestPriority() {
    	setPriority(Thread.MAX_PRIORITY);
    }
}
