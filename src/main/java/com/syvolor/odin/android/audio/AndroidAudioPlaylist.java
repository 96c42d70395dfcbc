/*
 * Holds an ordered list of tracks and hands them out one by one in a loop, optionally reshuffling
 * the order each time the end is reached. AndroidAudioDevice fills it with addTrack, then calls
 * getNextTrack whenever music starts or a track finishes.
 */
package com.syvolor.odin.android.audio;

import com.syvolor.odin.audio.AudioPlaylist;
import com.syvolor.odin.audio.AudioTrack;

import java.util.Random;
import java.util.Vector;

public class AndroidAudioPlaylist implements AudioPlaylist
{
	// ****************
	// Constants
	
	static final int PLAYLIST_SHUFFLE_PASSES = 4;
	 
	// ****************
	
	private String m_Name;
	private String m_ID;
	private Vector<AndroidAudioTrack> m_AudioTracks;
	private boolean m_bShuffle;
	private float m_fVolume;
	/**
	 * Index of the track last returned; addTrack pushes it past the end so the next call starts
	 * over at track 0.
	 */
	private int m_NextTrack;
	 
	private Random m_Rand;
	
	// **********************
	// Initialisation
	
	public AndroidAudioPlaylist(String sName, String sUniqueID)
	{
		m_Name = sName;
		m_ID = sUniqueID;
		m_AudioTracks = new Vector<AndroidAudioTrack>();
		m_Rand = new Random();
		m_fVolume = 0.0f;
		m_NextTrack = 0;
	}
	
	private void shuffle()
	{
		// Runs PLAYLIST_SHUFFLE_PASSES rounds, each swapping every position with a random one;
		// lists of 0 or 1 tracks are left alone.
		int nNumTracks = m_AudioTracks.size();
		if (nNumTracks > 1)
		{
			// Shuffles the playlist by swapping tracks around
			for (int i=0; i<PLAYLIST_SHUFFLE_PASSES; i++)
			{
				for (int j=0; j<nNumTracks; j++)
				{
					int nSwapPosition = m_Rand.nextInt(nNumTracks);
			
					AndroidAudioTrack temp = m_AudioTracks.elementAt(j);
					m_AudioTracks.setElementAt(m_AudioTracks.elementAt(nSwapPosition), j);
					m_AudioTracks.setElementAt(temp, nSwapPosition);
				}
			}
		}
	}
	
	// ****************
	// Interface
	
	public void addTrack(AndroidAudioTrack aTrack)
	{
		m_AudioTracks.addElement(aTrack);
		m_NextTrack = m_AudioTracks.size();
	}
	
	// ****************
	// Interface AudioPlaylist
	
	@Override
	public void enableShuffle(boolean bEnable)
	{
		m_bShuffle = bEnable;
	}
	
	@Override
	public String getID()
	{
		return m_ID;
	}
	
	@Override
	public String getName()
	{
		return m_Name;
	}
	
	@Override
	public AudioTrack getNextTrack()
	{
		int nNumTracks = m_AudioTracks.size();
		if (nNumTracks > 0)
		{
			// For example, with 3 tracks just added the index goes from 3 to 4 and wraps to 0,
			// shuffling first if enabled. Later calls give 1 and 2, then wrap again.
			m_NextTrack++;
			if (m_NextTrack >= nNumTracks)
			{
				if (m_bShuffle)
				{
					shuffle();
				}
				m_NextTrack = 0;
			}
			return m_AudioTracks.elementAt(m_NextTrack);
		}
		// An empty playlist gives null, which leaves the music silent.
		return null;
	}
	
	@Override
	public int getNumTracks()
	{
		return m_AudioTracks.size();
	}
	
	@Override
	public float getVolume()
	{
		return m_fVolume;
	}
	
	@Override
	public void setVolume(float fVolume)
	{
		m_fVolume = fVolume;
	}
}
