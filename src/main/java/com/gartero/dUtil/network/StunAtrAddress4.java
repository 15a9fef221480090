/*
 * Decoded address attribute: pad and family bytes, then the IPv4 address and port.
 */
package com.gartero.dUtil.network;

// StunAtrAddress4
//==================================
class StunAtrAddress4 {
	byte pad;
	byte family;
	StunAddress4 ipv4 = new StunAddress4();
}
