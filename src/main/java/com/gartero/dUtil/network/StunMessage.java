/*
 * One STUN message as Encode writes it and ParseMessage fills it in. Each attribute has a has-flag
 * beside its value: Encode writes an attribute only when its flag is set, and ParseMessage sets
 * the flag when the type appears. All value objects are allocated up front, so an absent attribute
 * still reads as zeros rather than null.
 */
package com.gartero.dUtil.network;

public class StunMessage {
	public StunMsgHdr msgHdr = new StunMsgHdr();
	
	public boolean hasMappedAddress;
	public boolean hasResponseAddress;
	public boolean hasChangeRequest;
	public boolean hasSourceAddress;
	public boolean hasChangedAddress;
	public boolean hasMessageIntegrity;
	public boolean hasErrorCode;
	public boolean hasUnknownAttributes;
	public boolean hasReflectedFrom;	
	public boolean hasXorMappedAddress;
	public boolean hasServerName;
	public boolean hasSecondaryAddress;

	/**
	 * xorOnly has no value field; the flag alone stands for the attribute.
	 */
	public boolean xorOnly;
	
	public StunAtrAddress4 mappedAddress = new StunAtrAddress4();
	public StunAtrAddress4 responseAddress = new StunAtrAddress4();
	public int changeRequest;
	public StunAtrAddress4 sourceAddress = new StunAtrAddress4();
	public StunAtrAddress4 changedAddress = new StunAtrAddress4();
	public byte[] messageIntegrity = new byte[20];
	public StunAtrError errorCode = new StunAtrError();
	public StunAtrUnknown unknownAttributes = new StunAtrUnknown();
	public StunAtrAddress4 reflectedFrom = new StunAtrAddress4();
	public StunAtrAddress4 xorMappedAddress = new StunAtrAddress4();
	public StunAtrString serverName = new StunAtrString();
	public StunAtrAddress4 secondaryAddress = new StunAtrAddress4();

}
