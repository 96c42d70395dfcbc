package com.syvolor.odin.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One HTTP request and its reply, as with java.net.HttpURLConnection.
 */
public interface HttpConnection
{
	void setDoOutput(boolean doOutput);

	void setRequestMethod(String method) throws IOException;

	void setRequestProperty(String key, String value);

	OutputStream getOutputStream() throws IOException;

	int getResponseCode() throws IOException;

	/**
	 * @return The text of the reply body (not the HTTP reason phrase).
	 */
	String getResponseMessage() throws IOException;

	void disconnect();
}
