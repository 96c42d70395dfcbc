/*
 * Lets the host switch accelerometer input on or off.
 */
package com.syvolor.odin;

public interface Accelerometer
{
	void enable(boolean enable);
}
