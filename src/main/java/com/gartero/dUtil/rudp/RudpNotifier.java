/*
 * Listener hooks for socket readiness and status changes; each method does nothing.
 */
package com.gartero.dUtil.rudp;

public class RudpNotifier {
	/* Listener methods for RuDP */
	
	public void WriteReady( Object rudpSocket ) {
		
	}

	public void ReadReady( Object rudpSocket ) {
		
	}
	
	public void StatusChange( Object rudpSocket, int status ) {
		
	}
}
