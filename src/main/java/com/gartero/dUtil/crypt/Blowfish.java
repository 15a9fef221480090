/*
 * Wraps a Blowfish engine in a BufferedBlockCipher, in ECB, CFB or CBC mode, and offers encrypt
 * and decrypt calls keyed by a string. The key is kept as a string and turned into bytes with the
 * platform charset at each init. The two flags record which direction the shared cipher was last
 * initialised for. Switching direction re-inits it, and passing a new key forces a re-init.
 * Failures are swallowed: encrypting and DecryptB give null, string decryption gives an empty
 * string.
 */
package com.gartero.dUtil.crypt;

import com.gartero.dUtil.utils.Dlog;

public final class Blowfish {
	private String mKey = "";
	private BufferedBlockCipher cipher=null;
	private boolean mEncryptionInited = false;
	private boolean mDecryptionInited = false;
	private BLOWFISH_MODE Mode = BLOWFISH_MODE.BOTH;
	private String TAG="Blowfish";
	
	public Blowfish(){
		this(BLOWFISH_TYPE.CBC);
	}
	
	public Blowfish(BLOWFISH_TYPE type){
		
		// Types are matched by Value() because the public copy constructor can make distinct
		// objects with equal values.
		if (type.Value()==BLOWFISH_TYPE.ECB.Value())
			cipher = new BufferedBlockCipher(new BlowfishEngine());
		else if (type.Value()==BLOWFISH_TYPE.CFB.Value())
			cipher = new BufferedBlockCipher(new CFBBlockCipher(new BlowfishEngine()));
		else if (type.Value()==BLOWFISH_TYPE.CBC.Value())
			cipher = new BufferedBlockCipher(new CBCBlockCipher(new BlowfishEngine()));
		
		mEncryptionInited = false;
	}
	
	public Blowfish(String key){
		this(BLOWFISH_TYPE.CBC);
		mKey = key;
	}
	
	public Blowfish(String key, BLOWFISH_TYPE type){
		this(type);
		mKey = key;
	}
	
	public Blowfish(String key, BLOWFISH_MODE mode){
		this(key,mode,BLOWFISH_TYPE.CBC);
	}

	public Blowfish(String key, BLOWFISH_MODE mode, BLOWFISH_TYPE type){
		this(key,type);
		
		Mode = mode;
		// With BOTH neither branch runs, so the cipher is initialised on first use. An init error
		// here leaves both flags false, so the next call retries the init.
		try {
			if (Mode.Value() == BLOWFISH_MODE.ENCRYPTING.Value()){
				cipher.init(true, mKey.getBytes());
				mEncryptionInited = true;
			}
			else if (Mode.Value() == BLOWFISH_MODE.DECRYPTING.Value()){
				cipher.init(false, mKey.getBytes());
				mDecryptionInited = true;
			}
		} catch (Exception ex) { }
	}

	public byte[] Encrypt(String skey, byte[] source, int len){
		// Clearing the flag makes the next Encrypt re-init with the new key, even if the cipher
		// was already set for encryption.
		mEncryptionInited = false;
		mKey = skey;
		return Encrypt(source,len);
	}
	
	public byte[] Encrypt(byte[] source, int len) {
		byte[]	rv;
		try {
			if (!mEncryptionInited){
				cipher.init(true, mKey.getBytes());
				mEncryptionInited = true;
				mDecryptionInited = false;
			}
		    rv = new byte[len];		
		    int oLen = cipher.processBytes(source, 0, len, rv, 0);
Dlog.log(TAG, "after processBytes:");		    
			cipher.doFinal(rv, oLen);
		} catch (Exception ex) {
			Dlog.log("BFISH","Blowfish::Encrypt Exception:::"+ex.toString());
		    rv = null;
		}
	    return rv;
	}
	
	public String Decrypt(String skey, byte[] piped, int len){
		mDecryptionInited = false;
		mKey = skey;
		return Decrypt(piped,len);
	}

	public String Decrypt(byte[] piped, int len){
		return Decrypt(piped,0,len);
	}
	public String Decrypt(byte[] piped, int offset, int len) {
	    String rv;

	    try {
			if (!mDecryptionInited){
				cipher.init(false, mKey.getBytes());
				mDecryptionInited = true;
				mEncryptionInited = false;
			}
		    byte[] rvb = new byte[cipher.getOutputSize(len)];
		    int oLen = cipher.processBytes(piped, offset, len, rvb, 0);
		    cipher.doFinal(rvb, oLen);
		    // Decoding uses the platform charset. trim drops leading and trailing characters at or
		    // below U+0020, which includes any zero bytes in the buffer.
		    rv = new String(rvb);
	    	rv = rv.trim();
	    } catch (Exception ex) {
	    	Dlog.log("BFISH","Blowfish::Decrypt Exception:::"+ex.toString());	    
	    	rv = "";
	    }
	    return rv;
	}
	
	//return byte[]
	public byte[] DecryptB(byte[] piped, int len){
		return DecryptB(piped,0,len);
	}

	/**
	 * Works like the string Decrypt but returns the raw buffer, sized by getOutputSize, with no
	 * trimming. It returns null on any failure.
	 */
	public byte[] DecryptB(byte[] piped, int offset, int len) {
	    byte[] rvb;
		
	    try {
			if (!mDecryptionInited){
				cipher.init(false, mKey.getBytes());
				mDecryptionInited = true;
				mEncryptionInited = false;
			}
		    rvb = new byte[cipher.getOutputSize(len)];
		    int oLen = cipher.processBytes(piped, offset, len, rvb, 0);
		    cipher.doFinal(rvb, oLen);
	    } catch (Exception ex) {
	    	rvb = null;
	    }
	    return rvb;	    
	}
	
}
