/*
 * Copies Java arrays into NIO buffers at a given element offset, and builds direct, native-ordered
 * buffers from a BinaryReader. Each load method reads an element count and multiplies it by the
 * stride. It then allocates through allocateBuffer, fills the buffer one element at a time and
 * rewinds it.
 */
package com.syvolor.odin.utils;

import com.syvolor.odin.io.BinaryReader;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class DirectBuffer
{
	/**
	 * dst must really be a ByteBuffer or the cast throws. After the put, its position is dstOffset
	 * + length, so a caller reading it afterwards must reposition it.
	 */
	public static void arraycopy(byte[] src, int srcOffset, Buffer dst, int dstOffset, int length)
	{
		ByteBuffer b = (ByteBuffer)dst;
		b.position(dstOffset);
		b.put(src, srcOffset, length);
	}
	
	public static void arraycopy(int[] src, int srcOffset, Buffer dst, int dstOffset, int length)
	{
		IntBuffer b = (IntBuffer)dst;
		b.position(dstOffset);
		b.put(src, srcOffset, length);
	}
	
	public static void arraycopy(float[] src, int srcOffset, Buffer dst, int dstOffset, int length)
	{
		FloatBuffer b = (FloatBuffer)dst;
		b.position(dstOffset);
		b.put(src, srcOffset, length);
	}
	
	/**
	 * Native order matters because the short, int and float views made by the loaders take the
	 * byte order this buffer has when they are created.
	 */
	public static ByteBuffer allocateBuffer(int numBytes)
	{
		ByteBuffer b = ByteBuffer.allocateDirect(numBytes);
		b.order(ByteOrder.nativeOrder());
		return b;
	}
	
	public static void freeBuffer(Buffer b)
	{
	}
	
	
	public static ShortBuffer loadShortBuffer(BinaryReader r, int stride) throws IOException
	{
		// The stored count is multiplied by the stride: a count of 10 with stride 3 reads 30
		// values into a 60-byte buffer. Unsigned values above 32767 keep their bits in the cast,
		// so 65535 reads back as -1.
		int numShorts = r.readInt() * stride;
		ShortBuffer buffer = allocateBuffer(numShorts * 2).asShortBuffer();
		while (numShorts-- > 0)
		{
			buffer.put((short)r.readU16());
		}
		// Rewinding lets the caller read from the first element instead of from the end of the
		// data just written.
		buffer.position(0);
		return buffer;
	}
	
	
	public static IntBuffer loadFixedBuffer(BinaryReader r, int stride) throws IOException
	{
		int numInts = r.readInt() * stride;
		IntBuffer buffer = allocateBuffer(numInts * 4).asIntBuffer();
		while (numInts-- > 0)
		{
			buffer.put(r.readInt());
		}
		buffer.position(0);
		return buffer;
	}
	
	
	public static FloatBuffer loadFloatBuffer(BinaryReader r, int stride) throws IOException
	{
		int numFloats = r.readInt() * stride;
		FloatBuffer buffer = allocateBuffer(numFloats * 4).asFloatBuffer();
		while (numFloats-- > 0)
		{
			buffer.put(r.readFloat());
		}
		buffer.position(0);
		return buffer;
	}
}
