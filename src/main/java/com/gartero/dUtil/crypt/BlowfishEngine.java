/*
 * Runs Blowfish through a JCE Cipher in ECB mode with no padding, so each processBlock call turns
 * exactly 8 bytes at inOff into 8 bytes at outOff. init must come first and fetches a fresh Cipher
 * each time, and reset has nothing to clear.
 */
package com.gartero.dUtil.crypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish block transform (one 8 byte block per call) over the platform's JCE provider.
 */
public class BlowfishEngine implements BlockCipher {
	private Cipher mCipher;

	public void init(boolean forEncryption, byte[] key) throws Exception {
		mCipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
		mCipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
	}

	public String getAlgorithmName() {
		return "Blowfish";
	}

	public int getBlockSize() {
		return 8;
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws Exception {
		return mCipher.doFinal(in, inOff, 8, out, outOff);
	}

	public void reset() {
	}
}
