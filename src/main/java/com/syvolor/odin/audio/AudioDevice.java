package com.syvolor.odin.audio;

import java.io.IOException;

/**
 * Sound effects (buffers played on streams) and music (playlists).
 */
public interface AudioDevice
{
	void destroy();

	int getMaxSimultaneousSources();

	/**
	 * @return The playlist whose id is the given one, or null.
	 */
	AudioPlaylist findPlaylistID(String id);

	/**
	 * @return The id of the loaded buffer.
	 */
	int loadBuffer(String fileName) throws IOException;

	void loadAudioManifest(int storage, String manifest);

	/**
	 * @param name Buffer name without its extension.
	 * @return Buffer id, or -1 if unknown.
	 */
	int getBuffer(String name);

	/**
	 * @return The id of the stream that plays, or -1.
	 */
	int play(int bufferId, float gain, boolean loop, int priority);

	void stop(int streamId);

	void pause(int streamId);

	void resume(int streamId);

	void pauseAll();

	void resumeAll();

	void stopAll();

	void setPitch(int streamId, float rate);

	/**
	 * A null playlist stops the music.
	 */
	void playMusic(AudioPlaylist playlist);

	void playMusic(String fileName, float volume);

	AudioPlaylist[] queryPlaylists(boolean longTracks) throws InterruptedException;
}
