package com.syvolor.odin;

public interface Keyboard
{
	/**
	 * keyCode is one of the ui.KeyEvent.VK_* codes.
	 */
	boolean isKeyPressed(int keyCode);
}
