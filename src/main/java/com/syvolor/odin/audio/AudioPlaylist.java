/*
 * Named music playlist with an id, a volume and optional shuffle, giving out tracks one at a time.
 */
package com.syvolor.odin.audio;

public interface AudioPlaylist
{
	void enableShuffle(boolean enable);

	String getID();

	String getName();

	AudioTrack getNextTrack();

	int getNumTracks();

	float getVolume();

	/**
	 * @param volume 0..1
	 */
	void setVolume(float volume);
}
