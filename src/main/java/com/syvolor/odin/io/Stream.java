package com.syvolor.odin.io;

import java.io.IOException;

/**
 * A source or sink of bytes. Length, position and resizing are optional: check canSeek and
 * canResize first, the others throw UnsupportedOperationException.
 */
public interface Stream {
	public boolean canRead();
	public boolean canWrite();
	public boolean canSeek();
	public boolean canResize();
	
	public void close() throws IOException;
	public void flush() throws IOException;
	
	/**
	 * Copies from the current position to the end and returns the number of bytes copied.
	 */
	public int copyTo( Stream destination ) throws UnsupportedOperationException, IOException;
	
	/**
	 * Bytes of data, not the capacity behind them.
	 */
	public int getLength() throws IOException, UnsupportedOperationException;
	public void setLength( int length ) throws IOException, UnsupportedOperationException;
	public int getPosition() throws IOException, UnsupportedOperationException;
	
	/**
	 * Returns false when the position had to be clamped.
	 */
	public boolean setPosition( int position ) throws IOException, UnsupportedOperationException;
	
	/**
	 * Returns the number of bytes read, which can be fewer than length, or -1 at the end.
	 */
	public int read( byte[] buffer, int offset, int length ) throws IOException, UnsupportedOperationException;
	
	/**
	 * Returns the next byte as 0 to 255, or -1 at the end.
	 */
	public int readByte() throws IOException, UnsupportedOperationException;
	
	public void write( byte[] buffer, int offset, int length ) throws IOException, UnsupportedOperationException;
	
	/**
	 * Writes the low 8 bits of value.
	 */
	public void writeByte( int value ) throws IOException, UnsupportedOperationException;
}
