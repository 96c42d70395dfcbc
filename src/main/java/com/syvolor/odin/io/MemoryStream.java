/*
 * Keeps stream data in a byte array with a read/write position and a logical length that can be
 * smaller than the array. An owned buffer grows on writes by at least doubling, while a wrapped
 * caller array keeps its size and a write past its end throws. Reads and writes share one
 * position, so after writing, a caller must setPosition(0) before reading back, as the Stream
 * constructor does.
 */
package com.syvolor.odin.io;

import java.io.IOException;

public class MemoryStream implements Stream {
	private byte[]		m_Buffer;
	/**
	 * True only for arrays this class allocated; it decides canResize and whether writes may
	 * replace the array.
	 */
	private boolean		m_bOwnBuffer;
	private boolean		m_bCanWrite;
	
	private int			m_Position;
	private int			m_Length;
	
	public MemoryStream( int size ) {
		m_bCanWrite		= true;
		m_bOwnBuffer	= true;
		
		m_Buffer		= new byte[ size ];
		m_Position		= 0;
		m_Length		= 0;
	}
	
	/**
	 * Wraps the caller's array without copying and treats all of it as data; when writable, writes
	 * overwrite bytes in place.
	 */
	public MemoryStream( byte[] buffer, boolean bCanWrite ) {
		m_bCanWrite		= bCanWrite;
		m_bOwnBuffer	= false;
		
		m_Buffer		= buffer;
		m_Position		= 0;
		m_Length		= buffer.length;
	}
	
	public MemoryStream( Stream source ) throws UnsupportedOperationException, IOException {
		byte[] buffer = new byte[ 1024 << 2 ];
		// A seekable source's full length sizes the array up front; otherwise it starts at 4 KB
		// and grows as chunks are written.
		int size = source.canSeek() ? source.getLength() : buffer.length;
		
		m_bCanWrite		= true;
		m_bOwnBuffer	= true;
		
		m_Buffer		= new byte[ size ];
		m_Position		= 0;
		m_Length		= 0;

		while( true ) {
			int read = source.read( buffer, 0, buffer.length );
			if ( read == -1 ) {
				break;
			} else {
				write( buffer, 0, read );
			}
		}
		
		// Rewinds so the copied data can be read from the start.
		m_Position = 0;
	}
	
	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#canRead()
	 */
	@Override
	public boolean canRead() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#canResize()
	 */
	@Override
	public boolean canResize() {
		return m_bOwnBuffer;
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#canSeek()
	 */
	@Override
	public boolean canSeek() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#canWrite()
	 */
	@Override
	public boolean canWrite() {
		return m_bCanWrite;
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#close()
	 */
	@Override
	public void close() throws IOException {}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#copyTo(com.syvolor.odin.io.Stream)
	 */
	@Override
	public int copyTo( Stream destination ) throws UnsupportedOperationException, IOException {
		// Copies from the current position to the end without moving the position: length 100 at
		// position 30 sends 70 bytes.
		int copied = m_Length - m_Position;
		
		if ( destination.canSeek() && destination.canResize() ) {
			destination.setLength( destination.getPosition() + copied );
		}
		
		destination.write( m_Buffer, m_Position, copied );
		
		return copied;
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#flush()
	 */
	@Override
	public void flush() throws IOException {}
	
	/**
	 * Returns the backing array itself, which may be longer than getLength; after a growth it is a
	 * new array, so earlier references no longer see writes.
	 */
	public byte[] getBuffer() {
		return m_Buffer;
	}
	
	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#getLength()
	 */
	@Override
	public int getLength() throws IOException, UnsupportedOperationException {
		return m_Length;
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#getPosition()
	 */
	@Override
	public int getPosition() throws IOException, UnsupportedOperationException {
		return m_Position;
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#read(byte[], int, int)
	 */
	@Override
	public int read( byte[] buffer, int offset, int length ) throws IOException, UnsupportedOperationException {
		// Takes the smaller of what remains and what was asked; if that is zero, including a
		// request for zero bytes, the result is -1.
		int remaining = Math.min( m_Length - m_Position, length );
		
		if ( remaining > 0 ) {
			System.arraycopy( m_Buffer, m_Position, buffer, offset, remaining );
			m_Position += remaining;
			return remaining;
		}
		
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#readByte()
	 */
	@Override
	public int readByte() throws IOException, UnsupportedOperationException {
		int remaining = m_Length - m_Position;

		if ( remaining > 0 ) {
			// The byte is returned as 0 to 255, so only end of data gives -1.
			return m_Buffer[ m_Position++ ] & 0xFF;
		}

		return -1;
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#setLength(int)
	 */
	@Override
	public void setLength( int length ) throws IOException, UnsupportedOperationException {
		if ( !m_bOwnBuffer ) {
			throw new UnsupportedOperationException( "stream doesn't support being resized!" );
		}
		
		// Bytes past the new size are dropped and position and length are clamped to it; growing
		// adds capacity but leaves the length unchanged. Example: length 10 and setLength(4) give
		// length 4.
		byte[] newBuffer = new byte[ length ];
		System.arraycopy( m_Buffer, 0, newBuffer, 0, Math.min( m_Buffer.length, length ) );
		
		m_Buffer = newBuffer;
		m_Position = Math.min( m_Position, length );
		m_Length = Math.min( m_Length, length );
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#setPosition(int)
	 */
	@Override
	public boolean setPosition( int position ) throws IOException, UnsupportedOperationException {
		// Out-of-range positions are clamped to 0 or the length and reported with false.
		m_Position = position;
		if ( m_Position > m_Length ) {
			m_Position = m_Length;
			return false;
		} else if ( m_Position < 0 ) {
			m_Position = 0;
			return false;
		}
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#write(byte[], int, int)
	 */
	@Override
	public void write( byte[] buffer, int offset, int length ) throws IOException, UnsupportedOperationException {
		if ( !m_bCanWrite ) {
			throw new UnsupportedOperationException( "stream doesn't support writing!" );
		}
		
		int space = m_Buffer.length - m_Position;
		if ( space < length ) {
			if ( !m_bOwnBuffer ) {
				throw new UnsupportedOperationException( "stream out of space and doesn't support resizing!" );
			} else {
				// Grows to the larger of the needed size and double the array: a 16-byte array at
				// position 10 with 20 bytes to write becomes max(30, 32) = 32.
				int newLength = Math.max( m_Position + length, m_Buffer.length << 1 );
				setLength( newLength );
			}
		}
		
		System.arraycopy( buffer, offset, m_Buffer, m_Position, length );
		m_Position = m_Position + length;
		// Writing before the end overwrites bytes and keeps the length; writing past it extends
		// the length.
		m_Length = Math.max( m_Position, m_Length );
	}

	/* (non-Javadoc)
	 * @see com.syvolor.odin.io.Stream#writeByte(int)
	 */
	@Override
	public void writeByte( int value ) throws IOException, UnsupportedOperationException {
		if ( !m_bCanWrite ) {
			throw new UnsupportedOperationException( "stream doesn't support writing!" );
		}
		
		int space = m_Buffer.length - m_Position;
		if ( space < 1 ) {
			if ( !m_bOwnBuffer ) {
				throw new UnsupportedOperationException( "stream out of space and doesn't support resizing!" );
			} else {
				// The floor of 8 lets an empty array grow, since doubling zero stays zero.
				int newLength = Math.max( 8, m_Buffer.length << 1 );
				setLength( newLength );
			}
		}
		
		m_Buffer[ m_Position++ ] = (byte)value;
		m_Length = Math.max( m_Position, m_Length );
	}
}
