/*
 * Exercises Blowfish in CBC, ECB and CFB modes. It checks round trips, that CBC hides repeated
 * blocks that ECB shows, and that one instance can encrypt again after decrypting. It also checks
 * that misaligned block-mode input or a keyless instance gives null.
 */
package com.gartero.dUtil.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlowfishTest {
	private static final String KEY = "secret-key";

	/**
	 * Encrypts with one instance and decrypts with another of the same key and type, so no state
	 * carries between them; the ciphertext must keep the plaintext's length and differ from it.
	 */
	private void roundTrip(BLOWFISH_TYPE type, String text) {
		byte[] plain = text.getBytes();
		byte[] sealed = new Blowfish(KEY, BLOWFISH_MODE.ENCRYPTING, type).Encrypt(plain, plain.length);
		assertEquals(plain.length, sealed.length);
		assertFalse(Arrays.equals(plain, sealed));
		assertEquals(text, new Blowfish(KEY, BLOWFISH_MODE.DECRYPTING, type).Decrypt(sealed, sealed.length));
	}

	@Test
	public void eachTypeEncryptsAndDecrypts() {
		// CBC and ECB get exactly 16 bytes, two 8-byte Blowfish blocks; CFB is given a different,
		// longer text.
		roundTrip(BLOWFISH_TYPE.CBC, "sixteen bytes!!!");
		roundTrip(BLOWFISH_TYPE.ECB, "sixteen bytes!!!");
		roundTrip(BLOWFISH_TYPE.CFB, "a feedback mode takes any length");
	}

	@Test
	public void chainingHidesRepeatedBlocksThatEcbShows() {
		byte[] plain = "samesamesamesame".getBytes();
		byte[] ecb = new Blowfish(KEY, BLOWFISH_TYPE.ECB).Encrypt(plain, 16);
		byte[] cbc = new Blowfish(KEY, BLOWFISH_TYPE.CBC).Encrypt(plain, 16);
		// ECB encrypts each 8-byte block on its own, so the two identical "samesame" halves give
		// identical ciphertext halves; CBC mixes in the previous ciphertext block, so its halves
		// differ.
		assertArrayEquals(Arrays.copyOf(ecb, 8), Arrays.copyOfRange(ecb, 8, 16));
		assertFalse(Arrays.equals(Arrays.copyOf(cbc, 8), Arrays.copyOfRange(cbc, 8, 16)));
	}

	@Test
	public void oneInstanceEncryptsAgainAfterDecrypting() {
		Blowfish bf = new Blowfish(KEY);
		byte[] plain = "sixteen bytes!!!".getBytes();
		byte[] sealed = bf.Encrypt(plain, 16);
		assertEquals("sixteen bytes!!!", bf.Decrypt(sealed, 16));
		// Encrypting the same plaintext again must give the same bytes, so the decrypt in between
		// must leave no chaining state behind.
		assertArrayEquals(sealed, bf.Encrypt(plain, 16));
		assertEquals("sixteen bytes!!!", bf.Decrypt(sealed, 16));
	}

	@Test
	public void unalignedBlockModeInputOrEmptyKeyGivesNull() {
		// Five bytes is not a multiple of the 8-byte block, so CBC returns null; the no-argument
		// constructor sets no key and also gives null.
		assertNull(new Blowfish(KEY, BLOWFISH_TYPE.CBC).Encrypt("12345".getBytes(), 5));
		assertNull(new Blowfish().Encrypt("sixteen bytes!!!".getBytes(), 16));
	}
}
