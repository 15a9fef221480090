/*
 * Chains the blocks of the wrapped cipher. Encryption XORs each plaintext block with the previous
 * ciphertext before the cipher runs, and decryption XORs the cipher's output with the previous
 * ciphertext. The chain is all zeros after init or reset, so blocks must be passed in stream
 * order.
 */
package com.gartero.dUtil.crypt;

/**
 * Cipher block chaining over any block cipher, with an all-zero initial vector.
 */
public class CBCBlockCipher implements BlockCipher {
	private BlockCipher mCipher;
	private boolean mEncrypting;
	private byte[] mChain;

	public CBCBlockCipher(BlockCipher cipher) {
		mCipher = cipher;
		mChain = new byte[cipher.getBlockSize()];
	}

	public void init(boolean forEncryption, byte[] key) throws Exception {
		mEncrypting = forEncryption;
		mCipher.init(forEncryption, key);
		reset();
	}

	public String getAlgorithmName() {
		return mCipher.getAlgorithmName() + "/CBC";
	}

	public int getBlockSize() {
		return mCipher.getBlockSize();
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws Exception {
		int size = getBlockSize();
		byte[] block = new byte[size];
		if (mEncrypting) {
			for (int i = 0; i < size; i++)
				block[i] = (byte) (in[inOff + i] ^ mChain[i]);
			mCipher.processBlock(block, 0, mChain, 0);
			System.arraycopy(mChain, 0, out, outOff, size);
		} else {
			// The ciphertext is copied before decrypting, so it can still become the next chain
			// value when in and out are the same array.
			byte[] cipherText = new byte[size];
			System.arraycopy(in, inOff, cipherText, 0, size);
			mCipher.processBlock(cipherText, 0, block, 0);
			for (int i = 0; i < size; i++)
				out[outOff + i] = (byte) (block[i] ^ mChain[i]);
			mChain = cipherText;
		}
		return size;
	}

	public void reset() {
		mChain = new byte[getBlockSize()];
		mCipher.reset();
	}
}
