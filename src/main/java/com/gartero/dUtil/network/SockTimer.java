package com.gartero.dUtil.network;

import com.gartero.dUtil.os.Lock;
import com.gartero.dUtil.utils.Dlog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This is the main class which provides the socket, timer and Stun related functions
 * to the library.
 * @internal
 */
public abstract class SockTimer {
	public static final int SELECT_INTERRUPT_TIME = 10000;
	public static final int START_STUN = 1;
	public static final int STUN_IN_PROGRESS = 2;
	public static final int STUN_COMPLETED = 3;
	public static final int STUN_NOT_REQD = 0;
	public static final int MAX_TIMERS = 1024;
	

	protected String m_IP,m_publicIP;
	protected int m_port,m_publicPort;
	protected List<TimerInfo> m_timers = new ArrayList<TimerInfo>();
	/**
	 * One bit per timer ID, using only the low 32 bits of each long: 1024>>5 = 32 words. E.g. tid
	 * 70 is word 2, bit 6.
	 */
	protected long[] m_timerAvailable = new long[MAX_TIMERS>>5];
	protected Lock m_timerLock = new Lock();

	protected SockTimerNotifier m_rs;

	/**
	 * Constructor.
	 * @param rs A notifier for Stun completion/failure and to handle data reception
	 */
	public SockTimer(SockTimerNotifier rs) {
		m_rs = rs;
		for(int i=0;i<(MAX_TIMERS>>5);i++) {
			m_timerAvailable[i] = 0;
		}
		m_IP = "" ;
		m_port = 0;
	}

	protected abstract boolean IsStopped();
	
	/**
	 * Function to set a notifier
	 * @param rs notifier where the data is to be routed
	 */
	public void SetNotifier(SockTimerNotifier rs) {
		m_rs = rs;
	}
	
	/**
	 * Function to get the number of timers running
	 * @return number of registered timers
	 */
	public int GetTimerCount() {
		return m_timers.size();
	}
	
	/**
	 * Helper function to get the current time in milliseconds
	 * @return current time in milliseconds
	 */
	public static long GetTimeNow() {
		return System.currentTimeMillis();
	}
	
	/**
	 * A function to register a timer with the SockTimer class. 
	 * @param usecs  The timer expiry value
	 * @param periodic true, if the timer is to be repeated
	 * @return -1, if no free timers are available
	 */
	public int RegisterTimer(long usecs, boolean periodic) {
		int j = 0;
		int tid = -1;
		//Get Current Time
		long currTime = GetTimeNow();
		//Add usecs to current time to get future wake up time
		currTime += usecs;

		//Get Next Available Timer ID
		m_timerLock.Acquire();
		//Get a available timer block (a block holds 32 timers)
		int i;
		for(i=0;i<(MAX_TIMERS>>5);i++) {
			// A word is full when all of its low 32 bits are set. If all 1024 IDs are used, tid
			// stays -1 and nothing is added.
			if(m_timerAvailable[i] != 0xFFFFFFFFL)
				break;
		}
		if(i != (MAX_TIMERS>>5)) {
			//get the timer number in the block
			for(j=0;j<32;j++) {
				if((m_timerAvailable[i] & (1L<<j)) == 0)
					break;
			}

			//if timer is available
			if(j != 32) 
				tid = (i*32 + j);
		}

		//If a valid timer is available
		if(tid != -1) {
			TimerInfo info = new TimerInfo();
			info.tid = tid;
			// GetTimeNow is in milliseconds, so usecs acts as a millisecond delay.
			info.wakeupAt = currTime;
			info.periodic = periodic;
			info.timePeriod = usecs;

			ListIterator<TimerInfo> iterator = m_timers.listIterator();
			boolean insertBefore = false;
			// Keeps m_timers in ascending wakeupAt order: the new timer goes before the first
			// later one, or at the end. Equal times stay first-in, first-out.
			while(iterator.hasNext()) {
				TimerInfo timer = iterator.next();
				if(timer.wakeupAt > currTime) {
					insertBefore = true;
					break;
				}
			}
			if(insertBefore && iterator.hasPrevious())	
				iterator.previous();
			iterator.add(info);
			
			//Mark as used
			m_timerAvailable[i] |= (1L<<j);
		}
		m_timerLock.Release();

		Dlog.log("Registering timer for " + usecs + " at timer ID: " + tid);
		return tid;
	}

	/**
	 * A function to remove a registered timer
	 * @param tid The timer ID which is to be removed
	 */
	public void UnregisterTimer(int tid) {
		// tid must be in 0..1023; larger values index past the bitmap.
		m_timerLock.Acquire();
		//Get the timer block where the timer resides
		m_timerAvailable[tid/32] &= (~(1L<<(tid%32)));
		//Remove the time from the timer list
		Iterator<TimerInfo> iter = m_timers.iterator();
		while(iter.hasNext()) {
			TimerInfo timer = iter.next();
			
			if(timer.tid == tid) {
				iter.remove();
				break;
			}
		}
		m_timerLock.Release();
		
		Dlog.log("Unregistering timer " + tid);
	}

	/**
	 * A function to remove all the timers
	 */
	public void Flush() {
		m_timerLock.Acquire();
		m_timers.clear();
		for(int i=0;i<(MAX_TIMERS >>5);i++)
			m_timerAvailable[i] = 0;
		m_timerLock.Release();
	}

	/**
	 * To check whether a timer is expired. If the timer is periodic, it will be rescheduled
	 * @return time until the next timer expires, at most 10
	 */
	public int CheckTimerExpiry() {
		m_timerLock.Acquire();
		long currTime = GetTimeNow();
		TimerInfo t = null;

		// Only the head is checked because the list is sorted. A timer due exactly now fires too,
		// so the wait returned below is never 0, which would make select block.
		while (!m_timers.isEmpty() && (m_timers.get(0).wakeupAt <= currTime))
		{
		    int tid = m_timers.get(0).tid;
		    // The lock is released so the handler may call RegisterTimer or UnregisterTimer, which
		    // take the same lock.
		    m_timerLock.Release(); //release lock while the handler runs
		    if (m_rs != null)
		        m_rs.HandleTimer(tid);

		    m_timerLock.Acquire(); //reacquire lock since we are continuing to look in our list

		    // When stopped, the current timer is neither removed nor rescheduled.
		    if(IsStopped()) break;

		    Dlog.log("Handling timer " + tid);
		    // The handler may have unregistered or moved timers, so the timer is looked up by ID;
		    // if it is gone, nothing is re-added.
		    Iterator<TimerInfo> iterator = m_timers.iterator();
		    
		    //Remove the expired timer
		    t = null;
		    boolean removed = false;
		    while(iterator.hasNext())
		    {
		    	t = iterator.next();
		    	if(t.tid==tid) {
		    		Dlog.log("Removing Timer " + tid);
		    		iterator.remove(); 
		    		removed = true;
		    		break;
		    	} 
		    }

		    // Non-periodic timers have their ID bit cleared below so the ID can be reused.
		    if(removed) {
		    	 //timer is removed now, so re-add
		        if (t.periodic)
		        {
		            Dlog.log("Adding back periodic timer for Timer " + tid);
		            // The next wakeup is based on the old one, not on now, so the timer does not
		            // drift, and a late timer fires repeatedly to catch up. E.g. period 5,
		            // wakeupAt 100, now 112 fires at 100, 105 and 110, then waits for 115.
		            t.wakeupAt += t.timePeriod;
		            //add in ascending order
		            ListIterator<TimerInfo> iter = m_timers.listIterator();
		            boolean insertBefore = false;
		            while(iter.hasNext())
		    		{
		    			TimerInfo timer = iter.next();
		    			if(timer.wakeupAt > t.wakeupAt)
		    			{
		    				insertBefore = true;
		                    break;
		    			}
		    		}
		            if(insertBefore && iter.hasPrevious())	
		                iter.previous();
		            iter.add(t);
		        }
		        else
		            //mark as available
		            	m_timerAvailable[tid/32] &= (~(1L<<(tid%32)));
		    }
		}

		int expiryTime = 10;
		//if timers remain, wait until the earliest one
		if (!m_timers.isEmpty()) {
		    // Unless stopped, the head is not yet due here, so this is at least 1. It is capped at
		    // 10 ms so the caller polls at least that often.
		    expiryTime = (int)(m_timers.get(0).wakeupAt - currTime);

		    if (expiryTime > 10) {
		        expiryTime = 10;
		    }
		}
		m_timerLock.Release();
		return expiryTime;
	}
}
