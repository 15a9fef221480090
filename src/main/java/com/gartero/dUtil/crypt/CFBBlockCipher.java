/*
 * Encrypts the feedback register to get a keystream block and XORs that with the input. The
 * ciphertext becomes the next register: when encrypting it is the output, and when decrypting it
 * is the input. That is why the wrapped cipher is initialized to encrypt whichever way this one
 * runs.
 */
package com.gartero.dUtil.crypt;

/**
 * Cipher feedback on whole blocks over any block cipher, with an all-zero initial vector.
 * The underlying cipher always encrypts the feedback register.
 */
public class CFBBlockCipher implements BlockCipher {
	private BlockCipher mCipher;
	private boolean mEncrypting;
	private byte[] mFeedback;

	public CFBBlockCipher(BlockCipher cipher) {
		mCipher = cipher;
		mFeedback = new byte[cipher.getBlockSize()];
	}

	public void init(boolean forEncryption, byte[] key) throws Exception {
		mEncrypting = forEncryption;
		mCipher.init(true, key);
		reset();
	}

	public String getAlgorithmName() {
		return mCipher.getAlgorithmName() + "/CFB";
	}

	public int getBlockSize() {
		return mCipher.getBlockSize();
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws Exception {
		int size = getBlockSize();
		byte[] stream = new byte[size];
		byte[] next = new byte[size];
		mCipher.processBlock(mFeedback, 0, stream, 0);
		for (int i = 0; i < size; i++) {
			byte b = (byte) (in[inOff + i] ^ stream[i]);
			// This choice between the XOR result and the input is the only step where the two
			// directions differ.
			next[i] = mEncrypting ? b : in[inOff + i];
			out[outOff + i] = b;
		}
		mFeedback = next;
		return size;
	}

	public void reset() {
		mFeedback = new byte[getBlockSize()];
		mCipher.reset();
	}
}
