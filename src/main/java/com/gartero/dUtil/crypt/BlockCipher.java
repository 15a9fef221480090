package com.gartero.dUtil.crypt;

/**
 * base interface for a symmetric key block cipher.
 */
public interface BlockCipher {
	/**
	 * initialise the cipher.
	 *
	 * @param forEncryption if true the cipher is initialised for encryption,
	 *                      if false for decryption.
	 * @param params the key and other data required by the cipher.
	 */
	public void init(boolean forEncryption, byte[] params)
		throws Exception;

	/**
	 * return the name of the algorithm the cipher implements.
	 */
	public String getAlgorithmName();
    
	/**
	 * return the block size for this cipher (in bytes).
	 */
	public int getBlockSize();

	/**
	 * process one block of input from the array in and write it to
	 * the out array.
	 *
	 * @param in the array containing the input data.
	 * @param inOff offset into the in array the data starts at.
	 * @param out the array the output data will be copied into.
	 * @param outOff the offset into the out array the output will start at.
	 * @return the number of bytes processed and produced.
	 */
	public int processBlock(
		byte[]		in,
		int			inOff,
		byte[]		out,
		int			outOff)
		throws Exception;

	/**
	 * reset the cipher. After resetting the cipher is in the same state
	 * as it was after the last init (if there was one).
	 */
	public void reset();
}
