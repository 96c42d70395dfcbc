/*
 * Abstract string key-value store whose subclasses supply storage and persistence. The typed
 * getters and setters here convert through the abstract methods. A missing key gives 0, 0.0, false
 * or the given default.
 */
package com.syvolor.odin.utils;

import com.syvolor.odin.io.Stream;

import java.io.IOException;
import java.util.Enumeration;

public abstract class Properties
{
	public abstract void load(Stream stream) throws IOException;
	public abstract void store(Stream stream, String header) throws IOException;
	public abstract int size();
	public abstract String getProperty(String key);
	public abstract void setProperty(String key, String value);
	public abstract Enumeration propertyNames();
	
	
	public boolean getBoolean(String key)
	{
		String s = getProperty(key);
		if (s != null)
		{
			// Booleans are stored as integers, matching setBoolean's "1" and "0". "2" reads as
			// true, while "true" throws NumberFormatException.
			int v = Integer.parseInt(s);
			return v != 0;
		}
		return false;
	}
	
	
	public float getFloat(String key)
	{
		String s = getProperty(key);
		if (s != null)
		{
			return Float.parseFloat(s);
		}
		return 0.0f;
	}
	
	/**
	 * Same as getInteger(key, 0); a present but non-numeric value throws rather than falling back.
	 */
	public int getInteger(String key)
	{
		String s = getProperty(key);
		if (s != null)
		{
			return Integer.parseInt(s);
		}
		return 0;
	}
	
	
	public int getInteger(String key, int def)
	{
		String s = getProperty(key);
		if (s != null)
		{
			return Integer.parseInt(s);
		}
		return def;
	}
	
	
	public void setBoolean(String key, boolean value)
	{
		setProperty(key, Integer.toString(value ? 1 : 0));
	}
	
	
	public void setFloat(String key, float value)
	{
		setProperty(key, Float.toString(value));
	}
	

	public void setInteger(String key, int value)
	{
		setProperty(key, Integer.toString(value));
	}
}
