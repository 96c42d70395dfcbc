package com.syvolor.odin.audio;

import com.syvolor.odin.App;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.FileStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Base implementation of an audio device.
 */
public abstract class BaseAudioDevice implements AudioDevice
{
	protected App m_App;
	protected Hashtable<String, Integer> m_MapBuffers;

	/**
	 * Construct an audio device.
	 * @param app Instance of the application.
	 */
	public BaseAudioDevice(App app)
	{
		m_App        = app;
		m_MapBuffers = new Hashtable<String, Integer>();
	}

	/**
	 * Map an buffer id to an audio buffer.
	 * @param name Buffers identifying name.
	 * @param id Buffer id.
	 */
	protected void mapBuffer(String name, int id)
	{
		// Remove the extension
		int i = name.indexOf('.');
		// Names must contain a '.' or substring receives -1 and throws. Only the text before the
		// first dot is kept, so "hit.big.wav" is stored as "hit".
		name = name.substring(0, i);

		m_MapBuffers.put(name, new Integer(id));
	}

	// From AudioDevice

	/**
	 * Load the audio manifest, preparing for playback.
	 * @param storage Storage type.
	 * @param manifest Manifest file name.
	 */
	public void loadAudioManifest(int storage, String manifest)
	{
		FileStream fileStream = null;
		try
		{
			fileStream = m_App.getFileSystem().openFileRead(storage, manifest);
			BinaryReader reader = new BinaryReader(fileStream);
			// Layout is a signed 32-bit count followed by that many strings. A count of zero or
			// less loads nothing.
			int numBuffers = reader.readS32();
			for (int i = 0; i < numBuffers; ++i)
			{
				loadBuffer(reader.readString());
			}
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException("BaseAudioDevice.loadAudioManifest: not found [" + manifest + "]", e);
		}
		catch (IOException e)
		{
			throw new RuntimeException("BaseAudioDevice.loadAudioManifest: error loading [" + manifest + "]", e);
		}
		finally
		{
			if (fileStream != null)
			{
				// Close errors are dropped so they cannot hide the original exception.
				try { fileStream.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Get an audio buffer id from its name.
	 * @param name Name of the buffer.
	 * @return Audio buffer id or -1 if not found.
	 */
	public int getBuffer(String name)
	{
		Integer id = null;
		if (name != null)
		{
			id = m_MapBuffers.get(name);
		}

		// Callers must look up names without the extension. A null or unknown name gives -1.
		return (id != null) ? id.intValue() : -1;
	}
}
