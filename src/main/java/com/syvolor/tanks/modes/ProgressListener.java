package com.syvolor.tanks.modes;

/**
 * Told how far a load has come, in steps from 0 to 10 (10 means done).
 */
public interface ProgressListener {
	public void progressTick(int progress) throws InterruptedException;
}
