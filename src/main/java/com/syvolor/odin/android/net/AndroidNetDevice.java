/*
 * Turns a URL string into an AndroidHttpConnection.
 */
package com.syvolor.odin.android.net;

import com.syvolor.odin.net.HttpConnection;
import com.syvolor.odin.net.NetDevice;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections through java.net.
 */
public class AndroidNetDevice implements NetDevice
{
	public AndroidNetDevice()
	{
	}

	@Override
	public HttpConnection openHttpConnection(String _url) throws IOException
	{
		// The cast requires an http or https URL; a connection for another scheme fails it with
		// ClassCastException.
		return new AndroidHttpConnection((HttpURLConnection)new URL(_url).openConnection());
	}
}
