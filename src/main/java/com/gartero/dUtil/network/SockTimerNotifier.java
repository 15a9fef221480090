package com.gartero.dUtil.network;

import java.net.InetSocketAddress;

/**
 * An abstract class to handle timer, data and Stun events from SockTimer class.
 * The library classes have to derive from this class and needs to give implementation
 * to the functions.
 * @internal
 *
 */
public abstract class SockTimerNotifier {

	/**
	 * Called without the timer lock held, so it may register or unregister timers.
	 */
	public abstract void HandleTimer(int tid);
	public abstract void HandleFailure();
	public abstract boolean HandleMessage(byte[] data, int len, InetSocketAddress ipaddr);
}
