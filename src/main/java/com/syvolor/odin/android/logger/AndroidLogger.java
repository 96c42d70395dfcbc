package com.syvolor.odin.android.logger;

import android.util.Log;

import com.syvolor.odin.logger.Logger;

/**
 * Writes every message to the Android log under the logger's name as tag: verbose, debug and info
 * go to the matching Log priority.
 */
public class AndroidLogger extends Logger
{
	public AndroidLogger(String tag)
	{
		super(tag);
	}

	@Override
	public void print(Logger.Level level, Object message, Throwable t)
	{
		String text = String.valueOf(message);
		switch(level.toInt())
		{
			case 0:
				Log.v(m_Name, text, t);
				break;
			case 1:
				Log.d(m_Name, text, t);
				break;
			default:
				Log.i(m_Name, text, t);
				break;
		}
	}

	@Override
	public void logProperty(String name, String value)
	{
		// The plain Android log has no crash report to attach properties to.
	}
}
