/*
 * Opens one HttpConnection per URL; AndroidNetDevice implements it.
 */
package com.syvolor.odin.net;

import java.io.IOException;

public interface NetDevice
{
	HttpConnection openHttpConnection(String url) throws IOException;
}
