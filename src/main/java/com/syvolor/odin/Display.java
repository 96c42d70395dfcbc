package com.syvolor.odin;

/**
 * The screen. Orientation codes: 0 any, 1 landscape, 2 portrait.
 */
public interface Display
{
	void destroy();

	int getWidth();

	int getHeight();

	int getOrientation();

	void setOrientation(int orientation);
}
