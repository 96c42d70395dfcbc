package com.syvolor.odin;

public interface DeviceInfo
{
	/**
	 * A stable id of this install.
	 */
	String getDeviceID();

	long getFreeMemory();

	boolean isSimulator();
}
