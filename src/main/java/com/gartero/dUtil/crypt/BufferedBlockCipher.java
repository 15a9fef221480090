package com.gartero.dUtil.crypt;

/**
 * Feeds bytes to a block cipher one block at a time, keeping the part of a block not yet processed.
 * A feedback mode (CFB) may finish on a part block; the others need whole blocks.
 */
public class BufferedBlockCipher {
	private BlockCipher mCipher;
	private byte[] mBuf;
	private int mBufOff;

	public BufferedBlockCipher(BlockCipher cipher) {
		mCipher = cipher;
		mBuf = new byte[cipher.getBlockSize()];
	}

	public void init(boolean forEncryption, byte[] key) throws Exception {
		mBufOff = 0;
		mCipher.init(forEncryption, key);
	}

	public int getOutputSize(int len) {
		return len + mBufOff;
	}

	public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) throws Exception {
		int done = 0;
		for (int i = 0; i < len; i++) {
			mBuf[mBufOff++] = in[inOff + i];
			if (mBufOff == mBuf.length) {
				done += mCipher.processBlock(mBuf, 0, out, outOff + done);
				mBufOff = 0;
			}
		}
		return done;
	}

	public int doFinal(byte[] out, int outOff) throws Exception {
		int len = mBufOff;
		try {
			if (len != 0) {
				if (!mCipher.getAlgorithmName().endsWith("/CFB"))
					throw new Exception("data not block size aligned");
				byte[] block = new byte[mBuf.length];
				System.arraycopy(mBuf, 0, block, 0, len);
				mCipher.processBlock(block, 0, block, 0);
				System.arraycopy(block, 0, out, outOff, len);
			}
		} finally {
			mBufOff = 0;
			mCipher.reset();
		}
		return len;
	}
}
