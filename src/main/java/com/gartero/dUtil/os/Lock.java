/*
 * Wraps a fair ReentrantLock, so waiters acquire in arrival order; each Acquire needs a matching
 * Release on the same thread.
 */
package com.gartero.dUtil.os;

import java.util.concurrent.locks.ReentrantLock;

public class Lock {
	private ReentrantLock mLock;

    public Lock() {
        mLock = new ReentrantLock(true);
    }

    public final void Release() {
    	mLock.unlock();
    }

    public final void Acquire() {
    	mLock.lock();
    }
}
