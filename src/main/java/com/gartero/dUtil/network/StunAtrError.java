/*
 * Error attribute: pad word, class, number, and sizeReason bytes of reason.
 */
package com.gartero.dUtil.network;

// StunAtrError
//==================================
class StunAtrError {
	int pad;
	byte errorClass;
	byte number;
	byte[] reason = new byte[Stun.STUN_MAX_STRING];
	int sizeReason;	
}
