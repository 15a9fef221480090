/*
 * Holds the default STUN port and the integer codes for NAT classification results, numbered 0
 * (unknown) to 8 (failure).
 */
package com.gartero.dUtil.network;

/**
 * NAT related constants
 * @internal
 */
public class Nat {
	/**
	 * 3478 is the standard STUN port for UDP.
	 */
	public static final int STUN_PORT = 3478;
	public static final int StunTypeUnknown = 0;
	public static final int StunTypeOpen = 1;
	public static final int StunTypeConeNat = 2;
	public static final int StunTypeRestrictedNat = 3;
	public static final int StunTypePortRestrictedNat = 4;
	public static final int StunTypeSymNat = 5;
	public static final int StunTypeSymFirewall = 6;
	public static final int StunTypeBlocked = 7;
	public static final int StunTypeFailure = 8;
}
