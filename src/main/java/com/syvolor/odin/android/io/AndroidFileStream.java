/*
 * Wraps one java.io stream from AndroidFileSystem and picks the read or write side by which
 * constructor ran, so the field for the other side stays null. The can* flags and every read and
 * write check those null fields, so a call on the wrong side throws UnsupportedOperationException.
 */
package com.syvolor.odin.android.io;

import com.syvolor.odin.io.FileStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file opened by AndroidFileSystem, either for reading or for writing. Reads and writes are
 * buffered. Length and position are not supported (canSeek is false).
 */
public class AndroidFileStream extends FileStream
{
	AndroidFileStream(String _fileName, InputStream _input)
	{
		m_FileName = _fileName;
		m_Descriptor = _input;
		m_Input = new BufferedInputStream(_input);
	}

	AndroidFileStream(String _fileName, OutputStream _output)
	{
		m_FileName = _fileName;
		m_Descriptor = _output;
		m_Output = new BufferedOutputStream(_output);
	}

	// FileStream Overrides
	@Override
	public String getFileName()
	{
		return m_FileName;
	}

	/**
	 * The underlying java.io stream.
	 */
	@Override
	public Object getFileDescriptor()
	{
		return m_Descriptor;
	}

	// Stream Overrides
	@Override
	public boolean canRead()
	{
		return m_Input != null;
	}

	@Override
	public boolean canWrite()
	{
		return m_Output != null;
	}

	@Override
	public boolean canSeek()
	{
		return false;
	}

	@Override
	public boolean canResize()
	{
		return false;
	}

	@Override
	public void close() throws IOException
	{
		// Closing the buffered wrapper flushes any pending output and closes the stream given to
		// the constructor.
		if(m_Input != null)
			m_Input.close();
		if(m_Output != null)
			m_Output.close();
	}

	@Override
	public void flush() throws IOException
	{
		if(m_Output != null)
			m_Output.flush();
	}

	@Override
	public int getLength() throws IOException, UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLength(int _length) throws IOException, UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPosition() throws IOException, UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setPosition(int _position) throws IOException, UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int read(byte[] _buffer, int _offset, int _length) throws IOException, UnsupportedOperationException
	{
		if(m_Input == null)
			throw new UnsupportedOperationException("not open for reading");
		// Fills the whole request unless the file ends first: BinaryReader.readString reads once.
		int total = 0;
		// Loops because one buffered read may return fewer bytes than asked. Asking for 10 when 4
		// and then 6 arrive returns 10, and with only 3 left it returns 3 once read gives -1.
		while(total < _length)
		{
			int read = m_Input.read(_buffer, _offset + total, _length - total);
			if(read == -1)
				break;
			total += read;
		}
		// Returns -1 only when nothing was read for a non-empty request; a zero length returns 0,
		// which does not mean the end.
		return (total == 0 && _length > 0) ? -1 : total;
	}

	@Override
	public int readByte() throws IOException, UnsupportedOperationException
	{
		if(m_Input == null)
			throw new UnsupportedOperationException("not open for reading");
		return m_Input.read();
	}

	@Override
	public void write(byte[] _buffer, int _offset, int _length) throws IOException, UnsupportedOperationException
	{
		if(m_Output == null)
			throw new UnsupportedOperationException("not open for writing");
		m_Output.write(_buffer, _offset, _length);
	}

	@Override
	public void writeByte(int _value) throws IOException, UnsupportedOperationException
	{
		if(m_Output == null)
			throw new UnsupportedOperationException("not open for writing");
		m_Output.write(_value);
	}

	// Members
	private String m_FileName;
	/**
	 * Holds the unbuffered stream itself, so writes still sitting in m_Output's buffer have not
	 * reached it until flush or close.
	 */
	private Object m_Descriptor;
	private InputStream m_Input;
	private OutputStream m_Output;
}
