/*
 * String attribute value; only the first sizeValue of its 256 bytes count.
 */
package com.gartero.dUtil.network;

// StunAtrString
//==================================
class StunAtrString {
	byte[] value = new byte[Stun.STUN_MAX_STRING];
	int sizeValue;
}
