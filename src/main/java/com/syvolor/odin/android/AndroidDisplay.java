/*
 * Adapts the engine's Display interface to the activity's window. The pixel size is sampled once
 * at construction, and orientation is translated between the Odin codes and the activity's
 * requested-orientation constants.
 */
package com.syvolor.odin.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

import com.syvolor.odin.Display;

public class AndroidDisplay implements Display
{
	private AndroidApp m_App;
	private int m_Width, m_Height;
	
	public AndroidDisplay(AndroidApp _app)
	{
		m_App = _app;
		
		Activity activity = m_App.getActivity();

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Width and height are never refreshed, so they keep their construction values even if the
		// window is rotated later.
		m_Width  = metrics.widthPixels;
		m_Height = metrics.heightPixels;
	}
	
	// *************************
	// Interface Display
	// Odin orientations: 0 = any, 1 = landscape, 2 = portrait
	
	@Override
	public void destroy() {}

	@Override
	public int getWidth() 
	{
		return m_Width;
	}

	@Override
	public int getHeight() 
	{
		return m_Height;
	}

	@Override
	public int getOrientation() 
	{
		// Reads the requested orientation, not the current one; every sensor- or user-driven mode
		// reports 0.
		switch (m_App.getActivity().getRequestedOrientation())
		{
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			return 2;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			return 1;
		case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_USER:
		default:
			return 0;
		}
	}

	@Override
	public void setOrientation(int aOrientation) 
	{
		// Any code other than 0 or 2, including 1, ends up as landscape. For example,
		// setOrientation(0) requests SENSOR, which getOrientation maps back to 0.
		int nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		
		switch (aOrientation)
		{
		case 0:
			nOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			break;
		case 2:
			nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		}
		m_App.getActivity().setRequestedOrientation(nOrientation);
	}

}
