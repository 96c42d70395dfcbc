/*
 * Sends each message to the parent Android logger, then joins qualifying messages into one text
 * stored as ACRA custom data; named properties go straight to ACRA's reporter.
 */
package com.syvolor.odin.android.logger;

import com.syvolor.odin.logger.Level;

import org.acra.ErrorReporter;

public class AndroidAcraLogger extends AndroidLogger
{		
	public AndroidAcraLogger(String tag, Level level)
	{
		super(tag);
		m_AcraLevel = level;
		m_Log = new StringBuilder();
	}
	
	@Override
	protected void log(Level level, Object message, Throwable t)
	{
		super.log(level, message, t);
		// Locking the logger lets one thread at a time update the shared buffer and the report
		// data.
		synchronized(this) 
		{		
			// Messages at or above the ACRA level are collected and attached to crash reports
			if(m_AcraLevel.toInt() <= level.toInt() && level.toInt() > -1) 
			{
				m_Log.append(message);
				m_Log.append("\n");
				// Replaces the "log" value each time with the whole buffer, so reports carry every
				// collected message, one per line.
				ErrorReporter.getInstance().putCustomData("log", m_Log.toString());
			}
		}
	}
	
	@Override
	public void logProperty(String name, String value)
	{
		synchronized(this) 
		{
			ErrorReporter.getInstance().putCustomData(name, value);
		}
	}
	
	private Level m_AcraLevel;
	private StringBuilder m_Log;
}
