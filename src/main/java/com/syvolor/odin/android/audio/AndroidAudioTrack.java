/*
 * Holds a track's file name and whether it is an asset, which decides whether AndroidAudioDevice
 * opens it from assets or as a path.
 */
package com.syvolor.odin.android.audio;

import com.syvolor.odin.audio.AudioTrack;

public class AndroidAudioTrack implements AudioTrack
{
	private String m_FileName;
	private boolean m_bResource;
	
	public AndroidAudioTrack(String aFileName, boolean abResource)
	{
		m_FileName = aFileName;
		m_bResource = abResource;
	}
	
	@Override
	public boolean isResource() 
	{
		return m_bResource;
	}

	@Override
	public String getFileName()
	{
		return m_FileName;
	}
}
