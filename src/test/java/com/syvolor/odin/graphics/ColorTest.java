package com.syvolor.odin.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class ColorTest
{
	/** GL reads packed colours as four unsigned bytes R, G, B, A from a native-order buffer. */
	@Test
	public void packedColourLiesInMemoryAsRgba()
	{
		ByteBuffer bytes = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
		bytes.asIntBuffer().put(new Color(200, 20, 30, 255).toRGBA());
		byte[] read = new byte[4];
		bytes.get(read);
		assertArrayEquals(new byte[] { (byte)200, 20, 30, (byte)255 }, read);

		Color back = new Color();
		back.fromRGBA(new Color(200, 20, 30, 255).toRGBA());
		assertEquals(200, back.r);
		assertEquals(255, back.a);
	}
}
