package com.syvolor.odin.ui;

/**
 * Simple spacer window you can drop into any layout to space out
 * its other contents.  Make sure to set the spacer size (call setSize()).
 * @see Window#setSize(int, int) 
 * 
 *
 */
public class SpacerWindow extends Window {

	public SpacerWindow(int width, int height) {
		// Unnamed and with no flags; the size comes from the arguments.
		super(null, 0);
		setSize(width, height);
	}
	
}
