/*
 * Encodes primitives big-endian, strings as a byte count plus UTF-8 bytes and matrices as 12
 * floats, giving the layout BinaryReader decodes.
 */
package com.syvolor.odin.io;

import com.syvolor.odin.math.Matrix4f;

import java.io.IOException;

public class BinaryWriter {
	private Stream m_Stream;
	
	public BinaryWriter( Stream destination ) {
		if ( destination == null ) {
			throw new IllegalArgumentException( "source stream is null!" );
		}
		
		if ( !destination.canWrite() ) {
			throw new IllegalArgumentException( "source stream isn't writeable!" );
		}
		
		m_Stream = destination;
	}
	
	public Stream getStream() {
		return m_Stream;
	}
	
	public void write( byte[] values ) throws IOException {
		for ( byte v : values ) {
			writeByte( v );
		}
	}

	public void write( float[] values ) throws IOException {
		for ( float v : values ) {
			writeFloat( v );
		}
	}

	/**
	 * BinaryReader treats any nonzero byte as true, so only 1 and 0 are ever written.
	 */
	public void writeBoolean( boolean value ) throws IOException {
		if ( value ) {
			m_Stream.writeByte( 1 );
		} else {
			m_Stream.writeByte( 0 );
		}
	}
	
	public void writeByte( byte value ) throws IOException {
		m_Stream.writeByte( value );
	}

	/**
	 * Raw bits keep NaN payloads exactly, and the bytes match what readFloat reinterprets.
	 */
	public void writeFloat( float value ) throws IOException {
		int bits = Float.floatToRawIntBits( value );
		writeS32( bits );
	}

	public void writeS16( short i ) throws IOException {
		m_Stream.writeByte( ( i >> 8 ) & 255 );
		m_Stream.writeByte( i & 255 );
	}

	public void writeInt( int value ) throws IOException {
		writeS32( value );
	}
	
	/**
	 * Most significant byte first: 0x01020304 is written as 01 02 03 04.
	 */
	public void writeS32( int i ) throws IOException {
		m_Stream.writeByte( ( i >> 24 ) & 255 );
		m_Stream.writeByte( ( i >> 16 ) & 255 );
		m_Stream.writeByte( ( i >>  8 ) & 255 );
		m_Stream.writeByte( i & 255 );
	}
	
	/**
	 * Upper half first, then lower, matching readS64.
	 */
	public void writeS64( long value ) throws IOException {
		writeS32( (int)( ( value >>> 32 ) & 0xFFFFFFFF ) );
		writeS32( (int)( value & 0xFFFFFFFF ) );
	}
	
	/**
	 * Null writes a zero count; an empty string does too, so both read back as null.
	 */
	public void writeString( String string ) throws IOException {
		if ( string == null ) {
			writeS32( 0 );
		} else {
			byte[] buffer = string.getBytes( "UTF8" );
			int	length = buffer.length;
			writeS32( length );
			m_Stream.write( buffer, 0, length );
		}
	}
	
	public void writeMatrix4x3f( Matrix4f matrix ) throws IOException {
		writeMatrix4x3f( matrix.e );
	}

	/**
	 * Only the first three floats of each group of four are written; indices 3, 7, 11 and 15 are
	 * skipped and readMatrix4x3f restores them as 0, 0, 0 and 1.
	 */
	public void writeMatrix4x3f( float[] m ) throws IOException {
		for ( int i = 0; i < 4; ++i ) {
			int		base = i << 2;

			writeFloat( m[ base     ] );
			writeFloat( m[ base + 1 ] );
			writeFloat( m[ base + 2 ] );
		}
	}
}
