/*
 * Attribute type codes; only the first numAttributes of eight entries are encoded.
 */
package com.gartero.dUtil.network;

class StunAtrUnknown {
	int numAttributes;
	int[] attrType = new int[Stun.STUN_MAX_UNKNOWN_ATTRIBUTES];
}
