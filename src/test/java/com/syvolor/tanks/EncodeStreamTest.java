/*
 * Checks TankRecon.encodeStream and decodeStream on a string written by BinaryWriter, and
 * DigestMD5 fed in more than one piece. encodeStream takes a plain stream rewound to 0 and gives a
 * new stream. decodeStream gives null, not an exception, when the key is wrong or a byte no longer
 * matches the stored digest.
 */
package com.syvolor.tanks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.security.DigestMD5;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** The encoding of save games and the high-score table: xor with a key, MD5 of data and key ahead. */
public class EncodeStreamTest
{
	private static final byte[] KEY = "key".getBytes();

	private static MemoryStream encoded(String text) throws IOException
	{
		MemoryStream plain = new MemoryStream(16);
		new BinaryWriter(plain).writeString(text);
		// Rewound so the encoder reads the string from its first byte.
		plain.setPosition(0);
		return TankRecon.encodeStream(plain, KEY);
	}

	private static byte[] contents(MemoryStream stream) throws IOException
	{
		// The buffer can be longer than the data written, so only the first getLength bytes are
		// compared.
		return Arrays.copyOf(stream.getBuffer(), stream.getLength());
	}

	@Test
	public void roundTripGivesThePlainBytesBack() throws IOException
	{
		MemoryStream stream = encoded("Player One 1234");
		stream.setPosition(0);
		MemoryStream decoded = TankRecon.decodeStream(stream, KEY);
		MemoryStream expected = new MemoryStream(16);
		new BinaryWriter(expected).writeString("Player One 1234");
		assertArrayEquals(contents(expected), contents(decoded));
	}

	@Test
	public void wrongKeyOrChangedByteReadsAsNothing() throws IOException
	{
		MemoryStream stream = encoded("Player One 1234");
		stream.setPosition(0);
		assertNull(TankRecon.decodeStream(stream, "other".getBytes()));

		stream = encoded("Player One 1234");
		// Flips the lowest bit of the last byte, which lies in the xored data after the digest, so
		// the digest check must catch it.
		stream.getBuffer()[stream.getLength() - 1] ^= 1;
		stream.setPosition(0);
		assertNull(TankRecon.decodeStream(stream, KEY));
	}

	@Test
	public void digestIsMd5InLowerCaseHex()
	{
		DigestMD5 md5 = new DigestMD5();
		md5.update("a".getBytes());
		// Offset 1 and length 2 of "xbcx" feed only "bc", so the digest covers "a" then "bc"
		// across two update calls.
		md5.update("xbcx".getBytes(), 1, 2);
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.digestString());
	}
}
