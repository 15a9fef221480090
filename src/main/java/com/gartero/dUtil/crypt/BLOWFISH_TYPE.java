/*
 * Typed constants that pick the mode Blowfish builds: plain ECB, CFB or CBC. A copy has the same
 * value, so comparisons use Value().
 */
package com.gartero.dUtil.crypt;

public final class BLOWFISH_TYPE {

	private int value;       
	public  int Value() {return value;}          
	private BLOWFISH_TYPE(int value) {this.value=value;}
	public BLOWFISH_TYPE(BLOWFISH_TYPE pv) {this.value=pv.value;}

	public static final BLOWFISH_TYPE  ECB = new BLOWFISH_TYPE(1);
	public static final BLOWFISH_TYPE  CFB = new BLOWFISH_TYPE(2);
	public static final BLOWFISH_TYPE  CBC = new BLOWFISH_TYPE(3);
	
}
