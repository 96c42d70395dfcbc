/*
 * A UI subclass holding font name constants and a small table of click sounds. loadSounds() must
 * run before getSound(), since it fills the table with buffer ids from the audio device, indexed
 * by the SOUND_ constants. playSoundEffect() passes any id other than -1 to the audio device with
 * fixed arguments.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.App;
import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.ui.UI;

public class TanksUI extends UI
{
	public static final String FONT_H0 = "ethnocentric48";
	public static final String FONT_H1 = "ethnocentric24";
	public static final String FONT_H2 = "ethnocentric20";
	public static final String FONT_H3 = "ethnocentric18";
	public static final String FONT_H4 = "ethnocentric14";
	public static final String FONT_BODY_LARGE = "arialbd20";
	public static final String FONT_BODY_MEDIUM = "arialbd18";
	public static final String FONT_BODY_TEXT = "arialbd16";
	public static final String FONT_MISSILE_AMMO = "arialbd16";
	public static final String FONT_COPYRIGHT = "ariali14";
	public static final String FONT_SCORE = "q005000m24";

	public static final int SOUND_BUTTON_CLICK = 0;
	public static final int SOUND_NAV_CLICK = 1;
	public static final int SOUND_CHECKBOX_CLICK = 2;
	public static final int SOUND_LISTBOX_CLICK = 3;

	/**
	 * Sizes the sound table, so every SOUND_ id must stay below it.
	 */
	public static final int SOUND_TOTAL = 4;
	
	private int[] m_SoundBuffers;

	// life-cycle ------------------------------------------------------------
	/*
	 * Constructor.
	 */
	public TanksUI(App app)
	{
		super(app);
	}

	// control ---------------------------------------------------------------
	public int getSound(int id)
	{
		return m_SoundBuffers[id];
	}

	public void loadSounds()
	{
		AudioDevice audioDevice = getApp().getAudioDevice();
		
		m_SoundBuffers = new int[SOUND_TOTAL];
		
		// Two clips are shared: button and checkbox clicks use click0, while navigation and
		// listbox clicks use click1.
		m_SoundBuffers[SOUND_BUTTON_CLICK] = audioDevice.getBuffer("button_click0");
        m_SoundBuffers[SOUND_NAV_CLICK] = audioDevice.getBuffer("button_click1");
        m_SoundBuffers[SOUND_CHECKBOX_CLICK] = audioDevice.getBuffer("button_click0");		
        m_SoundBuffers[SOUND_LISTBOX_CLICK] = audioDevice.getBuffer("button_click1");
	}
	
	@Override
	public void playSoundEffect(int bufferID)
	{
		// An id of -1 is skipped and plays nothing.
		if (bufferID != -1)
		{
			getApp().getAudioDevice().play(bufferID, 0.2f, false, 1);
		}
	}
}
