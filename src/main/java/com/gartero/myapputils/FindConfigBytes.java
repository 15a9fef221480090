/*
 * Scans a file's bytes as an uppercase hex string and returns the hex text between fixed
 * 8-character patterns. The file is read in 52-byte blocks, each converted by byteArrayToHexString
 * and joined to the last 7 hex characters of the previous block, then every 8-character window is
 * compared against a header, a start and a tail pattern. Collection begins at the start pattern
 * once the header has been seen and stops before the tail, capped at 256 hex characters.
 */
package com.gartero.myapputils;

import com.gartero.dUtil.utils.Dlog;

import java.io.File;
import java.io.FileInputStream;

public class FindConfigBytes 
{
	private String TAG = "FindConfigBytes";

	private final byte[] HEXBYTES = new byte[] { '0', '1', '2', '3', '4', '5',	'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Returns null for a missing file, fewer than 225 available bytes or an I/O error, and "" when
	 * the start pattern is never found after the header.
	 */
	public String findConfigBytes(String sourceVideofileName)
	{
		return findConfigBytes(sourceVideofileName,"0");
	}
	
	@SuppressWarnings("resource")
	private String findConfigBytes(String sourceVideofileName,String debugEnabled)
	{
		try
		{
			int buffLen = 52;
			
			int MAX_CONFIG_BYTE_LEN = 256;
			
			File sourceVidFile = new File(sourceVideofileName);

			if (!sourceVidFile.exists()) {
				Dlog.log(TAG, "File is not found!!!");
				return null;
			}

			FileInputStream vFis = new FileInputStream(sourceVidFile);

			int availableBytesCount = vFis.available();

			if (availableBytesCount < 225) {
				Dlog.log(TAG, "File size is too small");
				return null;
			}

			// Only "1" logs each joined hex block; the public overload passes "0".
			boolean showBytesInBinaryView = debugEnabled.equals("1");

			byte[] buffer = new byte[Math.min(availableBytesCount, buffLen)];
			int byteRead = 0;
			int i = 0;
			String cofigByte="";
			String cofigByteHeadStr = "65736473";
			String cofigByteStr = "000001B0";
			String cofigByteTailStr = "73747473";

			boolean isConfigByteHeaderStarted = false;
			boolean isCofigByteStarted = false;

			int readBlockLen = Math.min(availableBytesCount, buffLen);

			byteRead = vFis.read(buffer, 0, readBlockLen);

			String str = "";

			while (byteRead > 0) {
				if (byteRead > 0) {
					// Keep the last 7 hex chars so patterns spanning two blocks are found
					if (i > 0)
						str = str.substring(str.length() - 7);

					String hexStr = byteArrayToHexString(buffer);

					str = str + hexStr;

					if (showBytesInBinaryView)
						Dlog.log(TAG, str);

					// Windows start at every hex-character offset, not only on byte boundaries.
					// The loop leaves i at length minus 7, and the next block keeps those 7
					// unchecked characters: 52 bytes give 104 hex chars, windows 0 to 96 are
					// checked, and the next string is 7 + 104 = 111 chars.
					for (i = 0; i < str.length() - 7; i++) {
						String str8 = str.substring(i, i + 8);

						// Find header start
						if (isConfigByteHeaderStarted || str8.equals(cofigByteHeadStr))
							isConfigByteHeaderStarted = true;

						if (isConfigByteHeaderStarted) {
							// Find config byte start
							if (str8.equals(cofigByteStr))
								isCofigByteStarted = true;

							// Config byte end reached
							if (isCofigByteStarted) {
								if (str8.equals(cofigByteTailStr)) {
									isCofigByteStarted = false;
									// availableBytesCount + 999 is at least 999 and so never
									// equals a read count of at most 52; it serves as the stop
									// signal checked after the for loop.
									byteRead = availableBytesCount + 999;
									break;
								}
								// One hex character is added per window, starting with the start
								// pattern itself, so the result begins with it and ends just
								// before the tail; 256 characters are 128 bytes.
								if (cofigByte.length() < MAX_CONFIG_BYTE_LEN)
									cofigByte += str8.charAt(0);
								else {
									Dlog.log(TAG, "Config bytes max size "
											+ MAX_CONFIG_BYTE_LEN + " existed");
									byteRead = availableBytesCount + 999;
									break;
								}
							}
						}
					}

					if (byteRead == availableBytesCount + 999)
						break;

					availableBytesCount = vFis.available();
					readBlockLen = Math.min(availableBytesCount, buffLen);

					byteRead = vFis.read(buffer, 0, readBlockLen);
				}
			}

			vFis.close();
			buffer = null;
			return cofigByte;
		}
		catch (Exception e)
		{
			 e.printStackTrace();
		}
		
		return null;
	}

	private String byteArrayToHexString(byte[] b) {
		int c;
		final int len = b.length;

		char[] s = new char[len * 2];
		for (int i = 0, j = 0; i < len; ++i) {
			// Masking with 0xFF turns the signed byte into 0 to 255; byte 0xB0 gives high nibble
			// 11 as 'B' and low nibble 0 as '0', uppercase to match the patterns.
			c = b[i] & 0xFF;
			s[j++] = (char) HEXBYTES[(c >> 4) & 0x0F];
			s[j++] = (char) HEXBYTES[c & 0x0F];
		}
		return new String(s);
	}
}
