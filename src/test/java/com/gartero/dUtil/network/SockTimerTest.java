/*
 * Checks that a UdpSockTimer whose handler calls Stop while CheckTimerExpiry dispatches an expired
 * timer still frees its lock, by registering a second timer from another thread.
 */
package com.gartero.dUtil.network;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import org.junit.Test;

public class SockTimerTest {
	@Test(timeout = 10000)
	public void stoppingInsideAnExpiredTimersHandlerLeavesTheTimerLockBalanced() throws Exception {
		final UdpSockTimer[] timer = new UdpSockTimer[1];
		timer[0] = new UdpSockTimer(new SockTimerNotifier() {
			@Override
			public void HandleTimer(int tid) { timer[0].Stop(); }
			@Override
			public void HandleFailure() { }
			@Override
			public boolean HandleMessage(byte[] data, int len, InetSocketAddress ipaddr) { return false; }
		}, null);
		// A zero-millisecond one-shot timer, so after the 5 ms sleep it has expired when
		// CheckTimerExpiry runs.
		timer[0].RegisterTimer(0, false);
		Thread.sleep(5);
		timer[0].CheckTimerExpiry();
		// The lock is free again for another thread.
		Thread other = new Thread(() -> timer[0].RegisterTimer(10, false));
		other.start();
		// If the lock were still held, the other thread would block here and join would wait until
		// the 10-second test timeout.
		other.join();
		// Two counts the first timer and the one the other thread added.
		assertEquals(2, timer[0].GetTimerCount());
	}
}
