package com.syvolor.tanks.ui;

/**
 * An animation of one window, advanced one tick per onUpdate.
 */
public interface AnimWindow
{
	public boolean isFinished();
	
	/** Jumps to the end state. */
	public void forceFinish();
	
	public void onUpdate();
}
