/*
 * Adapts the JDK gzip streams to the Stream interface in one direction chosen at construction:
 * decompress reads gzip data from a wrapped Stream, compress writes gzip data into one. Two inner
 * adapters present the wrapped Stream as an InputStream or OutputStream. Only the field for the
 * chosen mode is set, and reads, writes and capability checks test which one is non-null; length,
 * position and seeking are unsupported in both modes.
 */
package com.syvolor.odin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipStream implements Stream {
	public static final int MODE_DECOMPRESS	= 0;
	public static final int MODE_COMPRESS	= 1;

	/**
	 * Exactly one of these is non-null after construction; the null one marks that direction as
	 * unavailable.
	 */
	private GZIPInputStream		m_DecompressStream;
	private GZIPOutputStream	m_CompressStream;

	/**
	 * Passes reads straight to the wrapped Stream, so the single-byte read depends on readByte
	 * returning -1 at the end, as InputStream.read requires.
	 */
	private class DecompressStream extends InputStream {
		private Stream	m_Input;

		public DecompressStream( Stream input ) {
			m_Input = input;
		}

		@Override
		public int read( byte[] buffer, int offset, int length ) throws IOException {
			return m_Input.read( buffer, offset, length );
		}

		@Override
		public int read( byte[] buffer ) throws IOException {
			return m_Input.read( buffer, 0, buffer.length );
		}

		@Override
		public int read() throws IOException {
			return m_Input.readByte();
		}
	}

	/**
	 * Only write(int) is overridden, so the inherited OutputStream block write sends each byte
	 * through writeByte one at a time.
	 */
	private class CompressStream extends OutputStream {
		private Stream	m_Output;

		public CompressStream( Stream output ) {
			m_Output = output;
		}

		@Override
		public void write( int b ) throws IOException {
			m_Output.writeByte( b );
		}
	}

	public GZipStream( Stream stream, int mode ) throws IOException {
		switch ( mode ) {
			case MODE_DECOMPRESS:
				// GZIPInputStream reads and checks the gzip header here, so a missing or bad
				// header fails in the constructor with an IOException.
				m_DecompressStream = new GZIPInputStream( new DecompressStream( stream ) );
				break;
			case MODE_COMPRESS:
				// GZIPOutputStream writes the gzip header to the wrapped stream right away.
				m_CompressStream = new GZIPOutputStream( new CompressStream( stream ) );
				break;
			default:
				throw new UnsupportedOperationException( "unknown mode " + mode );
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#canRead()
	 */
	@Override
	public boolean canRead() {
		return m_DecompressStream != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#canResize()
	 */
	@Override
	public boolean canResize() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#canSeek()
	 */
	@Override
	public boolean canSeek() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#canWrite()
	 */
	@Override
	public boolean canWrite() {
		return m_CompressStream != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#close()
	 */
	@Override
	public void close() throws IOException {
		// Closing the compressor finishes the deflate data and writes the gzip trailer, so the
		// output is incomplete until close. Neither adapter overrides close, so the wrapped Stream
		// stays open and its owner must close it.
		if ( m_CompressStream != null ) {
			m_CompressStream.close();
		}

		if ( m_DecompressStream != null ) {
			m_DecompressStream.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#copyTo(com.syvolor.odin.io.Stream )
	 */
	@Override
	public int copyTo( Stream destination ) throws UnsupportedOperationException, IOException {
		if ( m_DecompressStream == null ) {
			throw new UnsupportedOperationException( "Stream isn't in Decompress mode so it can't be read from!" );
		}

		// Copies decompressed bytes in 4 KB chunks until the decompressor reports -1, and returns
		// the decompressed byte count, not the compressed one.
		byte[] buffer = new byte[ 1024 << 2 ];
		int copied = 0;
		while ( true ) {
			int read = m_DecompressStream.read( buffer, 0, buffer.length );
			if ( read == -1 ) {
				break;
			} else {
				destination.write( buffer, 0, read );
				copied += read;
			}
		}

		return copied;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#flush()
	 */
	@Override
	public void flush() throws IOException {
		// Only the compress side has anything to flush; in decompress mode this does nothing.
		if ( m_CompressStream != null ) {
			m_CompressStream.flush();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#getLength()
	 */
	@Override
	public int getLength() throws IOException, UnsupportedOperationException {
		// A gzip stream has no known length or position, so both getters throw.
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#getPosition()
	 */
	@Override
	public int getPosition() throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#read(byte[], int, int)
	 */
	@Override
	public int read( byte[] buffer, int offset, int length ) throws IOException, UnsupportedOperationException {
		if ( m_DecompressStream == null ) {
			throw new UnsupportedOperationException( "Stream isn't in Decompress mode so it can't read!" );
		}

		return m_DecompressStream.read( buffer, offset, length );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#readByte()
	 */
	@Override
	public int readByte() throws IOException, UnsupportedOperationException {
		if ( m_DecompressStream == null ) {
			throw new UnsupportedOperationException( "Stream isn't in Decompress mode so it can't read!" );
		}

		// Returns 0 to 255 per byte, or -1 once the decompressed data ends.
		return m_DecompressStream.read();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#setLength(int)
	 */
	@Override
	public void setLength( int length ) throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#setPosition(int)
	 */
	@Override
	public boolean setPosition( int location ) throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#write(byte[], int, int)
	 */
	@Override
	public void write( byte[] buffer, int offset, int length ) throws IOException, UnsupportedOperationException {
		if ( m_CompressStream == null ) {
			throw new UnsupportedOperationException( "Stream isn't in Compress mode so it can't write!" );
		}

		m_CompressStream.write( buffer, offset, length );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.io.Stream#writeByte(int)
	 */
	@Override
	public void writeByte( int value ) throws IOException, UnsupportedOperationException {
		if ( m_CompressStream == null ) {
			throw new UnsupportedOperationException( "Stream isn't in Compress mode so it can't write!" );
		}

		// Only the low eight bits of value are compressed.
		m_CompressStream.write( value );
	}
}
