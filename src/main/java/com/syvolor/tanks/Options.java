/*
 * Holds the player's settings: defaults come from the constructor, load() reads a versioned binary
 * file and save() writes every field. The file starts with a version number, and both methods use
 * one field order. Each newer version appends fields, and load reads only those its version holds,
 * so older files keep current values for the rest. load also counts plays to set the buy-prompt
 * flag, and limits sound options by how many audio sources the device can mix.
 */
package com.syvolor.tanks;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileRoot;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.FileSystem;

import java.io.IOException;

public class Options
{
	public static final int CONTROLS_TOUCH = 0;
	public static final int CONTROLS_KEYBOARD = 1;

	public static final int SHADOWS_OFF = 0;
	public static final int SHADOWS_LOW = 1;
	public static final int SHADOWS_HIGH = 2;
	
	public static final String[] SHADOW_LABELS = { "Off", "Low", "High" };

	private static final String OPTIONS_FILENAME = "b";
	
	/**
	 * Written at the head of every saved file. A new field needs a higher value, an appended write
	 * in save and a matching version check in load.
	 */
	private static final int VERSION = 17;

	
	protected TankRecon m_Game;
	
	private int m_Controls;
	private boolean m_bVibrate;
	private int m_ShadowDetail;
	private boolean m_bDynamicLighting;
	private boolean m_bEngineSound;
	private boolean m_bEffects;
	private int m_EffectsVolume;
	private boolean m_bMusic;
	private int m_MusicVolume;
	private boolean m_bPlaylist;
	private String m_PlaylistID;
	private boolean m_bShuffle;
	private boolean m_bSouthpaw;
	private float m_fControlsScale;
	private boolean m_bAlphaMeshes; 
	private boolean m_bDetailTexture;
	private boolean m_bShowBuyTankrecon2;
	/**
	 * Play count: load adds one each time it reads a file of version 10 or later, and save stores
	 * the increased count.
	 */
	private int m_NumTimesPlayed;
	
	
	public Options(TankRecon game)
	{
		m_Game = game;
		m_Game.getConfig();
		
		m_Controls = CONTROLS_TOUCH;
		m_bVibrate = true;
		m_ShadowDetail = SHADOWS_HIGH;
		m_bDynamicLighting = true;
		// Engine sound starts on only when the audio device can play more than two sources at
		// once.
		m_bEngineSound = canSupportLoopingEffects();
		m_bEffects = true;
		m_EffectsVolume = 70;
		m_MusicVolume = 70;
		m_bPlaylist = false;
		m_PlaylistID = null;
		m_bShuffle = true;
		m_bSouthpaw = false;
		m_fControlsScale = 0.5f;
		m_bAlphaMeshes = true;
		m_bDetailTexture = true;
		m_bShowBuyTankrecon2 = false;
		m_NumTimesPlayed = 15;
	}
	
	
	public void load()
	{
		FileStream f = null;
		
		try
		{
			FileSystem filesystem = m_Game.getApp().getFileSystem();
			f = filesystem.openFileRead(FileRoot.TYPE_APP_STORE, OPTIONS_FILENAME);
			BinaryReader r = new BinaryReader(f);
			// If opening or any read throws, the exception is ignored. Fields already read keep
			// the file's values, the rest keep their earlier values, and the audio checks below
			// still run.
			int version = r.readS32();
			if (version >= 10)
			{
				m_Controls = r.readS32();
				m_bVibrate = r.readBoolean();
				m_ShadowDetail = r.readS32();
				m_bDynamicLighting = r.readBoolean();
				m_bEngineSound = r.readBoolean();
				m_bEffects = r.readBoolean();
				m_EffectsVolume = r.readS32();
				m_bMusic = r.readBoolean();
				m_MusicVolume = r.readS32();
				m_bPlaylist = r.readBoolean();
				m_PlaylistID = r.readString();
				m_bShuffle = r.readBoolean();
			}
			if (version > 10)
			{
				m_bSouthpaw = r.readBoolean();
			}
			// Example: a version 13 file supplies southpaw and alpha meshes. Detail texture,
			// controls scale, the buy flag and the play count keep their constructor values.
			if (version > 12) 
			{
				m_bAlphaMeshes = r.readBoolean();
			}
			if (version > 13) 
			{
				m_bDetailTexture = r.readBoolean();
			}
			if (version > 14)
			{
				m_fControlsScale = r.readFloat();
			}
			if (version > 15)
			{
				m_bShowBuyTankrecon2 = r.readBoolean();
			}
			if (version > 16)
			{
				m_NumTimesPlayed = r.readS32();
			}
			
			if (version >= 10)
			{
				// The prompt shows on plays that are multiples of the interval. In the full
				// version with a stored count of 40, 40 % 20 is 0, so it shows and the count
				// becomes 41; at 41 it stays off. This replaces any flag value just read from the
				// file.
				int playsPerBuyPrompt = m_Game.getConfig().getBoolean("tanks.lite") ? 10 : 20;
				m_bShowBuyTankrecon2 = m_NumTimesPlayed++ % playsPerBuyPrompt == 0 ? true : false;
			}
		}
		catch (Exception e) {}
		finally
		{
			if (f != null) try { f.close(); } catch (IOException e) { }
		}
		
		// With one audio source or fewer, canSupportMusicWithEffects is false, so the playlist is
		// switched off while effects are on.
		if (!canSupportMusicWithEffects() && m_bEffects)
		{
			m_bPlaylist = false;
		}
		if (!canSupportLoopingEffects())
		{
			m_bEngineSound = false;
		}
	}
	
	
	/**
	 * Writes every field in the order load reads them for VERSION. An IOException is printed, and
	 * the stream is still closed.
	 */
	public void save()
	{
		FileStream f = null;
		
		try
		{
			f = m_Game.getApp().getFileSystem().openFileWrite(FileRoot.TYPE_APP_STORE, OPTIONS_FILENAME);
			
			BinaryWriter w = new BinaryWriter(f);
			w.writeS32(VERSION);
			w.writeS32(m_Controls);
			w.writeBoolean(m_bVibrate);
			w.writeS32(m_ShadowDetail);
			w.writeBoolean(m_bDynamicLighting);
			w.writeBoolean(m_bEngineSound);
			w.writeBoolean(m_bEffects);
			w.writeS32(m_EffectsVolume);
			w.writeBoolean(m_bMusic);
			w.writeS32(m_MusicVolume);
			w.writeBoolean(m_bPlaylist);
			w.writeString(m_PlaylistID);
			w.writeBoolean(m_bShuffle);
			w.writeBoolean(m_bSouthpaw);
			w.writeBoolean(m_bAlphaMeshes);
			w.writeBoolean(m_bDetailTexture);
			w.writeFloat(m_fControlsScale);
			w.writeBoolean(m_bShowBuyTankrecon2);
			w.writeS32(m_NumTimesPlayed);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (f != null) try { f.close(); } catch (IOException e) { }
		}
	}

	
	public void setControls(int controls)
	{
		m_Controls = controls;
	}
	
	
	public int getControls()
	{
		return m_Controls;
	}
	
	
	public void setControlScale(float scale)
	{
		m_fControlsScale = scale;
	}
	
	
	public float getControlScale()
	{
		return m_fControlsScale;
	}
	
	
	public void enableSouthpaw(boolean enable)
	{
		m_bSouthpaw = enable;
	}
	
	
	public boolean isSouthpawEnabled()
	{
		return m_bSouthpaw;
	}
	
	
	public void enableVibrate(boolean enable)
	{
		m_bVibrate = enable;
	}
	
	
	public boolean isVibrateEnabled()
	{
		return m_bVibrate;
	}
	
	
	public void enableDynamicLighting(boolean enable)
	{
		m_bDynamicLighting = enable;
	}
	
	
	public boolean isDynamicLightingEnabled()
	{
		return m_bDynamicLighting;
	}
	
	
	public void setShadowDetail(int detail)
	{
		m_ShadowDetail = detail;
	}
	
	
	public int getShadowDetail()
	{
		return m_ShadowDetail;
	}
	
	
	public void enableEngineSound(boolean enable)
	{
		m_bEngineSound = enable;
	}
	
	
	public boolean isEngineSoundEnabled()
	{
		return m_bEngineSound;
	}
	
	
	public void enableEffects(boolean enable)
	{
		m_bEffects = enable;
	}
	
	
	public boolean areEffectsEnabled()
	{
		return m_bEffects;
	}
	
	
	public void setEffectsVolume(int volume)
	{
		m_EffectsVolume = volume;
	}
	
	
	public int getEffectsVolume()
	{
		return m_EffectsVolume;
	}
	
	
	public void setMusicVolume(int volume)
	{
		m_MusicVolume = volume;
	}
	
	
	public int getMusicVolume()
	{
		return m_MusicVolume;
	}
	
	
	public void enablePlaylist(boolean enable)
	{
		m_bPlaylist = enable;
	}
	
	
	public boolean isPlaylistEnabled()
	{
		return m_bPlaylist;
	}
	
	
	public void enableShowBuyTankrecon2(boolean enable)
	{
		m_bShowBuyTankrecon2 = enable;
	}
	
	
	public boolean isShowBuyTankrecon2Enabled()
	{
		return m_bShowBuyTankrecon2;
	}
	
	
	public void setPlaylistID(String id)
	{
		m_PlaylistID = id;
	}
	
	
	public String getPlaylistID()
	{
		return m_PlaylistID;
	}
	
	
	public void enableShuffle(boolean enable)
	{
		m_bShuffle = enable;
	}
	
	
	public boolean isShuffleEnabled()
	{
		return m_bShuffle;
	}
	
	
	public boolean canSupportMusicWithEffects()
	{
		return m_Game.getApp().getAudioDevice().getMaxSimultaneousSources() > 1;
	}
	
	
	public boolean canSupportLoopingEffects()
	{
		// Needs at least three simultaneous sources, one more than canSupportMusicWithEffects. A
		// device with two supports music with effects but not engine sound.
		return m_Game.getApp().getAudioDevice().getMaxSimultaneousSources() > 2;
	}
	
	
	public boolean isAlphaMeshesEnabled()
	{
		return m_bAlphaMeshes;
	}
	
	
	public void enableDetailTexture(boolean enable)
	{
		m_bDetailTexture = enable;
	}
	
	
	public boolean isDetailTextureEnabled()
	{
		return m_bDetailTexture;
	}
}
