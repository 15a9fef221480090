/*
 * Converts ints and shorts to and from 4- and 2-byte big-endian arrays, and packs or reads them at
 * an offset in a larger buffer, with no bounds checks beyond Java's own.
 */
package com.gartero.dUtil.network;

public class Util {
	
    /**
     * Example: bytes 00 00 01 02 give 258; a first byte of 0x80 or more gives a negative int.
     */
    public static int convertToInt(byte[] arr) {
        int i =
                ((arr[0] & 0xFF) << 24) | ((arr[1] & 0xFF) << 16) | ((arr[2] & 0xFF) << 8)
                        | (arr[3] & 0xFF);
        return i;
    }

    /**
     * Returns the unsigned value as an int, from 0 to 65535; bytes FF FE give 65534.
     */
    public static int convertToShort(byte[] arr) {
        int i = ((arr[0] & 0xFF) << 8) | ((arr[1] & 0xFF));
        return i;

    }

    public static byte[] convertInt(int i) {
        byte[] buf = new byte[4];
        buf[0] = (byte) ((i >> 24) & 0xff);
        buf[1] = (byte) ((i >> 16) & 0xff);
        buf[2] = (byte) ((i >> 8) & 0xff);
        buf[3] = (byte) (i & 0xff);
        return buf;
    }

    /**
     * Keeps only the low 16 bits of i.
     */
    public static byte[] convertShort(int i) {
        byte[] buf = new byte[2];
        buf[0] = (byte) ((i >> 8) & 0xff);
        buf[1] = (byte) (i & 0xff);
        return buf;
    }
    
    /**
     * Returns index + 4, so calls can be chained to fill a buffer field after field.
     */
    static public int packInt(int index, byte buff[], int value)
    {
        byte[] bb = convertInt(value);

        buff[index++] = (bb[0]);
        buff[index++] = (bb[1]);
        buff[index++] = (bb[2]);
        buff[index++] = (bb[3]);

        return index;
    }


    static public int packShort(int index, byte buff[], int value)
    {
        byte[] bb = convertShort(value);

        buff[index++] = (bb[0]);
        buff[index++] = (bb[1]);

        return index;
    }

    static public int readInt(int index, byte buff[])
    {
        byte intBuff[] = new byte[4];
        intBuff[0] = buff[index];
        intBuff[1] = buff[index+1];
        intBuff[2] = buff[index+2];
        intBuff[3] = buff[index+3];

        return convertToInt(intBuff);
    }

    static public int readShort(int index, byte buff[])
    {
        byte shortBuff[] = new byte[2];
        shortBuff[0] = buff[index];
        shortBuff[1] = buff[index+1];

        return convertToShort(shortBuff);
    }

	
}
