/*
 * Decodes big-endian primitives, length-prefixed UTF-8 strings and packed 4x3 matrices from a
 * readable Stream, one byte at a time through readByte, matching the layout BinaryWriter produces.
 */
package com.syvolor.odin.io;

import com.syvolor.odin.math.Matrix4f;

import java.io.IOException;

public class BinaryReader {
	private Stream m_Stream;
	
	/**
	 * A null or unreadable stream is rejected here, so the read methods can use m_Stream without
	 * further checks.
	 */
	public BinaryReader( Stream source ) {
		if ( source == null ) {
			throw new IllegalArgumentException( "source stream is null!" );
		}
		
		if ( !source.canRead() ) {
			throw new IllegalArgumentException( "source stream isn't readable!" );
		}
		
		m_Stream = source;
	}
	
	public Stream getStream() {
		return m_Stream;
	}
	
	public int read( byte[] buffer, int offset, int length ) throws IOException, UnsupportedOperationException {
		return m_Stream.read( buffer, offset, length );
	}

	/**
	 * Fills the whole array byte by byte, unlike the offset and length overload, which passes
	 * straight to the stream and may return fewer bytes.
	 */
	public void read( byte[] values ) throws IOException, UnsupportedOperationException {
		int count = values.length;
		for ( int i = 0; i < count; ++i ) {
			values[ i ] = (byte)readByte();
		}
	}

	public void read( float[] values ) throws IOException, UnsupportedOperationException {
		int count = values.length;
		for ( int i = 0; i < count; ++i ) {
			values[ i ] = readFloat();
		}
	}

	
	public boolean readBoolean() throws IOException {
		return m_Stream.readByte() != 0;
	}
	
	public int readByte() throws IOException, UnsupportedOperationException {
		return m_Stream.readByte();
	}

	/**
	 * Four bytes, most significant first, form an int whose bits are reinterpreted, so bytes 3F 80
	 * 00 00 give 1.0f.
	 */
	public float readFloat() throws IOException {
		int bits = ( ( (byte)m_Stream.readByte() & 255 ) << 24 ) |
				   ( ( (byte)m_Stream.readByte() & 255 ) << 16 ) |
				   ( ( (byte)m_Stream.readByte() & 255 ) <<  8 ) |
				     ( (byte)m_Stream.readByte() & 255 );
		return Float.intBitsToFloat( bits );
	}

	/**
	 * The short cast keeps the sign: bytes FF FE give -2, where readU16 gives 65534.
	 */
	public short readS16() throws IOException {
		return (short)( ( ( (byte)m_Stream.readByte() & 255 ) << 8 ) |
				          ( (byte)m_Stream.readByte() & 255 ) );
	}
	
	public int readInt() throws IOException {
		return readS32();
	}
	
	public int readS32() throws IOException {
		return ( ( (byte)m_Stream.readByte() & 255 ) << 24 ) |
			   ( ( (byte)m_Stream.readByte() & 255 ) << 16 ) |
			   ( ( (byte)m_Stream.readByte() & 255 ) <<  8 ) |
			     ( (byte)m_Stream.readByte() & 255 );
	}
	
	/**
	 * The lower half is masked so its sign bits don't spill into the upper 32 bits.
	 */
	public long readS64() throws IOException {
		long upper = (long)readS32();
		long lower = (long)readS32();
		return ( upper << 32 ) | ( lower & 0xFFFFFFFFL );
	}
	
	/**
	 * Reads an S32 byte count and then that many UTF-8 bytes; a count of zero gives null, so an
	 * empty string written by BinaryWriter reads back as null.
	 */
	public String readString() throws IOException {
		String result = null;
		int		length = readS32();
		if ( length == 0 ) {
			result = null;
		} else {
			byte[] buffer = new byte[ length ];
			
			m_Stream.read( buffer, 0, length );
			
			result = new String( buffer, "UTF8" );
		}
		return result;
	}
	
	public int readU16() throws IOException {
		return ( ( (byte)m_Stream.readByte() & 255 ) << 8 ) |
		         ( (byte)m_Stream.readByte() & 255 );
	}
	
	public Matrix4f readMatrix4x3f() throws IOException {
		Matrix4f matrix = new Matrix4f();
		readMatrix4x3f( matrix.e );
		return matrix;
	}

	public void readMatrix4x3f( Matrix4f matrix ) throws IOException {
		readMatrix4x3f( matrix.e );
	}

	/**
	 * Reads 12 floats into groups of four starting at 0, 4, 8 and 12, then sets each group's
	 * fourth slot to 0, 0, 0 and 1; the array needs at least 16 elements.
	 */
	public void readMatrix4x3f( float[] elements ) throws IOException {
		for ( int i = 0; i < 4; ++i ) {
			int		base = i << 2;
			elements[ base     ] = readFloat();
			elements[ base + 1 ] = readFloat();
			elements[ base + 2 ] = readFloat();
		}
		
		elements[  3 ] = 0.0f;
		elements[  7 ] = 0.0f;
		elements[ 11 ] = 0.0f;
		elements[ 15 ] = 1.0f;
	}
}
