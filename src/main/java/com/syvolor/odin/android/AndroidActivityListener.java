package com.syvolor.odin.android;

/**
 * Hears the activity's own lifecycle from AndroidApp, after the app listeners have had theirs.
 * All calls come on the UI thread.
 */
public interface AndroidActivityListener
{
	void onResumeActivity();

	void onPauseActivity();

	void onDestroyActivity();
}
