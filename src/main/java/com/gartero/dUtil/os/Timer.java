/*
 * Timer thread that keeps named timers sorted by expiry and, when each comes due, posts a
 * TimerMessage carrying its key to the attached Fifo. AddTimer and Flush change the list under
 * mElementLock and signal mWaiter. run then wakes, fires every due timer and waits again for the
 * earliest remaining expiry or the next signal. Periodic timers are re-armed after firing,
 * one-shot ones dropped. Init starts the thread; Done detaches the Fifo, stops the thread and
 * joins it.
 */
package com.gartero.dUtil.os;

import com.gartero.dUtil.messages.TimerMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Timer extends DThread {
	
	public enum TimerMode {
        Timer_Oneshot, 
        Timer_Periodic
    }; 
    
/**
 * Ordered by Expiration alone, the absolute time in milliseconds at which it fires; Duration is
 * kept to re-arm periodic timers.
 */
class TimerElement implements Comparable<TimerElement>{
        String Key; 
        long Expiration; 
        boolean Top; 
        TimerMode Mode; 
        int Duration; 
        
        public int compareTo(TimerElement arg) {
			return ((Expiration < arg.Expiration) ? -1 : ((Expiration > arg.Expiration) ? 1 : 0));
		}
    };
    
    private Condition mWaiter;
    private Lock mElementLock;
    /**
     * Guards mFifo on its own, so Callback and Done can change the target while run is posting.
     */
    private Lock mFifoLock;
    private List<TimerElement> mElements;	   	
    private Fifo mFifo;

    public Timer() {
        mWaiter = new Condition();
        mElementLock = new Lock();
        mFifoLock = new Lock();

        mElements = new LinkedList<TimerElement>();
    }

    public boolean Init() {
        Start();
        return true;
    }


    /**
     * The Fifo is detached first so nothing is posted once Done begins; the Signal wakes run so it
     * sees the stop before JoinWait(0) waits without limit.
     */
    public void Done() {
        mElementLock.Acquire();
        mElements.clear();
        mElementLock.Release();

        mFifoLock.Acquire();
        mFifo = null;
        mFifoLock.Release();

        Stop();
        mWaiter.Signal();
        JoinWait(0);
    }

    public void Flush() {
        mElementLock.Acquire();
        mElements.clear();
        mWaiter.Signal();
        mElementLock.Release();
    }

    public void Callback(Fifo fifo) {
        mFifoLock.Acquire();
        mFifo = fifo;
        mFifoLock.Release();
    }
    
    /**
     * Durations under 1 ms are refused. Example: 500 added at time 10000 expires at 10500. A key
     * added twice fires twice.
     */
    public boolean AddTimer(String key, int duration, TimerMode mode) {
        if (1 > duration)
            return false;
  
        if (Stopped())
        {
            mWaiter.Signal();
            return false;
        }
        mElementLock.Acquire();    
        TimerElement e = new TimerElement();
        e.Key = key;
        e.Mode = mode;
        e.Expiration = GetTimeNow() + duration;
        e.Duration = duration;
        mElements.add(e);
        Collections.sort(mElements);
        
        mWaiter.Signal();
        mElementLock.Release();
      
        return true;
    }

    /**
     * For each key, removes only the first timer whose key equals it exactly.
     */
    public void EraseTimerContaining(List<String> keys) {
        mElementLock.Acquire();
        
        for (Iterator<String> i = keys.iterator(); i.hasNext();) {
        	String key = i.next();
            for (Iterator<TimerElement> iter = mElements.iterator(); iter.hasNext();) {
    			TimerElement r = iter.next();
    			if (key.compareTo(r.Key) == 0) {
                    iter.remove();
                    break;    					
    			}
    		}
        }
        mElementLock.Release();
    }

    public void DelTimer(String key) {
        mElementLock.Acquire();
        for (Iterator<TimerElement> iter = mElements.iterator(); iter.hasNext();) {
			TimerElement r = iter.next();
			if (key.compareTo(r.Key) == 0) {
                iter.remove();
                break;    					
			}
		}
        mElementLock.Release();
    }

    public void run() {
        int timeout = -1;  
        
        outer:
        while (true) {
            mWaiter.Wait(timeout== -1?Condition.INFINITE:timeout); 
            if (Stopped())
                return;

            mElementLock.Acquire();
            // Read once per pass, so only timers due by this instant fire now.
            long Expired = GetTimeNow(); 
            while (false == Stopped()) {

                if (mElements.isEmpty() || Expired < mElements.get(0).Expiration) {
                    // Re-armed periodic timers were appended at the tail, so the list is re-sorted
                    // before its head sets the timeout.
                    Collections.sort(mElements); 
                    
                    // wait until the earliest timer is due, or indefinitely if none are pending
                    timeout = (int)(mElements.isEmpty()? -1 : mElements.get(0).Expiration - Expired); 
                      
                    // Example: with the head due at 10500 and Expired at 10000, the wait is 500
                    // ms.
                    // Clears the signal so the next Wait blocks until a new timer, a flush or the
                    // timeout. Cleared under the lock, so a timer added after it still signals.
                    mWaiter.Reset();
                    mElementLock.Release(); 

                    if (!Stopped())
                    {
                        continue outer;
                    }
                    else
                        return;
                }
                
                TimerElement TimerMsg = mElements.get(0);      	
                mElements.remove(0);	
                
                if (TimerMsg.Mode == TimerMode.Timer_Periodic)
                {                   
                    // Re-armed from the firing time, not the old expiry: a 1000 ms timer fired at
                    // 10030 next expires at 11030.
                    TimerMsg.Expiration = GetTimeNow() + TimerMsg.Duration; 
                    mElements.add(TimerMsg);
                }

                // Post only enqueues, so callbacks run on the Fifo's thread, not this one.
                mFifoLock.Acquire(); 
                if (mFifo != null)
                    mFifo.Post(new TimerMessage(TimerMsg.Key));
                mFifoLock.Release(); 
            } 
            // Reached only when a stop is seen while firing; the thread then ends.
            mElementLock.Release();
            return;
        } 
    } 

    private long GetTimeNow()
    {
      return System.currentTimeMillis();       
    }
}
