package com.syvolor.odin;

/**
 * The drawing surface; the size is in pixels.
 */
public interface Canvas
{
	int getWidth();

	int getHeight();

	void destroy();
}
