/*
 * Android TankRecon whose constructor also switches display.fullscreen on in the given properties.
 */
package com.syvolor.tanks.android;

import com.syvolor.odin.utils.Properties;
import com.syvolor.tanks.TankRecon;

public class TankReconAndroid extends TankRecon
{
	public TankReconAndroid(Properties properties)
	{
		super(properties);

		properties.setBoolean("display.fullscreen", true);
	}
}
