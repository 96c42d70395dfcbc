/*
 * Adapts java.util.Properties to the engine's Properties type by delegation.
 */
package com.syvolor.odin.android.utils;

import com.syvolor.odin.io.Stream;
import com.syvolor.odin.utils.Properties;

import java.io.IOException;
import java.util.Enumeration;

public class AndroidProperties extends Properties 
{
	private java.util.Properties m_Properties;

	public AndroidProperties(java.util.Properties properties)
	{
		// The given object becomes the defaults of a new instance: getProperty falls back to it,
		// setProperty never writes into it, and size counts only keys set here, so it starts at 0.
		m_Properties = new java.util.Properties(properties);
	}

	public String getProperty(String key)
	{
		return m_Properties.getProperty(key);
	}

	public void setProperty(String key, String value)
	{
		m_Properties.setProperty(key, value);
	}

	@SuppressWarnings("rawtypes")
	public Enumeration propertyNames()
	{
		return m_Properties.propertyNames();
	}

	public int size()
	{
		return m_Properties.size();
	}

	public void load(Stream stream) throws IOException
	{
		// Unsupported
	}

	public void store(Stream stream, String comments) throws IOException
	{
		// Unsupported
	}
}
