package com.syvolor.odin.utils;

public class BufferUtils
{
	/**
	 * Reverses the byte order of a 32-bit value, e.g. turns a little-endian int read big-endian
	 * into its real value: 0x7C000000 gives 124.
	 */
	public static int swizzle(int value)
	{
		return Integer.reverseBytes(value);
	}
	
	
	/**
	 * dst[i] = src[i] ^ key[i % keyLength] for the first length bytes. src and dst may be the same
	 * array, and applying the same key twice gives back the original bytes.
	 */
	public static void xorBuffer(byte[] src, int length, byte[] key, int keyLength, byte[] dst)
	{
		for (int i = 0; i < length; ++i)
		{
			dst[i] = (byte)(src[i] ^ key[i % keyLength]);
		}
	}
}
