/*
 * Typed constants that choose whether a Blowfish instance sets up its cipher for encrypting,
 * decrypting or both. Instances are compared through Value(), not identity.
 */
package com.gartero.dUtil.crypt;

public final class BLOWFISH_MODE {

	private int value;       
	public  int Value() {return value;}          
	private BLOWFISH_MODE(int value) {this.value=value;}
	public BLOWFISH_MODE(BLOWFISH_MODE pv) {this.value=pv.value;}

	public static final BLOWFISH_MODE  ENCRYPTING = new BLOWFISH_MODE(1);
	public static final BLOWFISH_MODE  DECRYPTING = new BLOWFISH_MODE(2);
	public static final BLOWFISH_MODE  BOTH = new BLOWFISH_MODE(3);
	
}
