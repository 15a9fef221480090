/*
 * IPv4 address packed into an int with the first octet high, plus a port.
 */
package com.gartero.dUtil.network;

// StunAddress4
//==================================
class StunAddress4 {
	int addr;
	int port;
}
