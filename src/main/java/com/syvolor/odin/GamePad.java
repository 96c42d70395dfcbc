package com.syvolor.odin;

public interface GamePad
{
	void enable(boolean enable);

	boolean isConnected();

	/**
	 * buttonId is one of the ui.GamePadEvent.BUTTON_* ids.
	 */
	boolean isButtonDown(int buttonId);

	/**
	 * Axis 0 is x, 1 y, 2 z and 3 rz; the value is in [-1,1].
	 */
	float getAxis(int axis);
}
