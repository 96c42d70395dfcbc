/*
 * Forwards each call to one HttpURLConnection, except getResponseMessage, which reads the reply
 * body to its end and then closes it.
 */
package com.syvolor.odin.android.net;

import com.syvolor.odin.net.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * An HttpConnection over java.net.HttpURLConnection.
 */
public class AndroidHttpConnection implements HttpConnection
{
	AndroidHttpConnection(HttpURLConnection _connection)
	{
		m_Connection = _connection;
	}

	@Override
	public void setDoOutput(boolean _bDoOutput)
	{
		m_Connection.setDoOutput(_bDoOutput);
	}

	@Override
	public void setRequestMethod(String _method) throws IOException
	{
		m_Connection.setRequestMethod(_method);
	}

	@Override
	public void setRequestProperty(String _key, String _value)
	{
		m_Connection.setRequestProperty(_key, _value);
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return m_Connection.getOutputStream();
	}

	@Override
	public int getResponseCode() throws IOException
	{
		return m_Connection.getResponseCode();
	}

	/**
	 * The reply body as UTF-8 text (not the HTTP reason phrase), or null when the reply has no
	 * body.
	 */
	@Override
	public String getResponseMessage() throws IOException
	{
		InputStream input = m_Connection.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			// Reads in 1024-byte chunks until -1, so a 2500-byte body takes three reads of 1024,
			// 1024 and 452 bytes.
			while((read = input.read(buffer)) != -1)
				body.write(buffer, 0, read);
			// An empty body gives null, not an empty string, so callers must check for null.
			return (body.size() > 0) ? body.toString("UTF-8") : null;
		} finally {
			// Closes the body stream even when reading or decoding throws.
			input.close();
		}
	}

	@Override
	public void disconnect()
	{
		m_Connection.disconnect();
	}

	private HttpURLConnection m_Connection;
}
