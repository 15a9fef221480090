/*
 * Gate where Signal sets a flag and wakes all waiters; the flag stays set until Reset, so a Signal
 * made before Wait is not lost.
 */
package com.gartero.dUtil.os;

public class Condition {

	private boolean flag = false;
	public static int INFINITE = 0;

	public synchronized void Signal() {
        flag = true;
        notifyAll();
    }

    public boolean Wait() {
        return Wait(INFINITE);
    }

    /**
     * True if the flag was already set or the wait was interrupted; INFINITE, being 0, waits
     * without limit.
     */
    public synchronized boolean Wait(long timeout) {
        boolean timedout = false;
        if (flag == false) {
            try {
                wait(timeout);
                timedout = false;
            }
            catch (InterruptedException ex) {
                timedout = true;
            }       
        } else 
        	timedout = true;
        
        return timedout;
    }

    public synchronized void Reset() {
        flag = false;        
    }
}
