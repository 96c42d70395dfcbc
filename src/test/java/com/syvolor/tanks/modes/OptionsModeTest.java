/*
 * Walks the six Options pages by touch, flipping each checkbox once and dragging each slider to
 * one end. It then leaves with BACK and checks the values written to the saved options file. A new
 * host is then started and must report the same values. A second test pages to the last page and
 * opens Select. It waits for the scan, expects only the title on a device with no playlists, and
 * after BACK expects EMPTY and no playlist id.
 */
package com.syvolor.tanks.modes;

import static com.syvolor.tanks.modes.MenuDriver.drag;
import static com.syvolor.tanks.modes.MenuDriver.openMenuItem;
import static com.syvolor.tanks.modes.MenuDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.OptionsFile;
import com.syvolor.tanks.android.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Options screen's six pages driven by touch: every checkbox, slider and choice, saved to file
 * "b" when the screen is left and read back by the next start; and Playlists, Select.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsModeTest
{
	/** The checkbox at the start of a labelled row. */
	private static void tick(GameHost host, String row)
	{
		Window w = host.window(row);
		// The checkbox is taken as the row's first child. The row is found through the host, but
		// its child is read on the game thread.
		host.touch(host.onGameThread(() -> w.getChild(0)));
	}

	/** The slider at the end of a labelled row, dragged to a fraction of its width. */
	private static void slide(GameHost host, String row, float fraction)
	{
		Window w = host.window(row);
		// The slider is taken as the row's last child. A fraction of 1 or 0 drags the tab to the
		// right or left edge, so the saved values are the ends of the range, such as 100 for music
		// volume and 0 for effects volume.
		drag(host, host.onGameThread(() -> w.getChild(w.getNumChildren() - 1)), fraction);
	}

	@Test
	public void everyControlChangesItsOptionSavedOnLeavingAndReadByTheNextStart() throws Exception
	{
		GameHost host = new GameHost();
		openMenuItem(host, "options");
		host.waitForMode(OptionsMode.class);
		tick(host, "Vibrate");
		host.touch("next");
		tick(host, "Southpaw");
		slide(host, "ControlSize", 1f);
		host.touch("next");
		tick(host, "ShadowsLow");
		host.touch("next");
		tick(host, "Lighting");
		tick(host, "GroundDetail");
		host.touch("next");
		slide(host, "EffectsVolume", 0f);
		tick(host, "EngineSound");
		host.touch("next");
		tick(host, "Playlist");
		tick(host, "PlaylistShuffle");
		slide(host, "MusicVolume", 1f);
		assertFalse("Playlists is the last page", host.isShown("next"));

		// Leaving the screen is what writes the file, so the file is read only after the main menu
		// is back.
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitForMode(MainMenuMode.class);
		OptionsFile b = OptionsFile.read();
		assertFalse(b.vibrate);
		assertTrue(b.southpaw);
		assertEquals(1f, b.controlsScale, 0f);
		assertEquals(Options.SHADOWS_LOW, b.shadowDetail);
		assertFalse(b.dynamicLighting);
		assertFalse(b.detailTexture);
		assertEquals(0, b.effectsVolume);
		assertFalse(b.engineSound);
		assertTrue(b.playlist);
		assertFalse(b.shuffle);
		assertEquals(100, b.musicVolume);
		host.stop();

		// A fresh host takes its options from the saved file at start, so these checks see the
		// stored values rather than ones kept in the first host's memory.
		GameHost next = new GameHost();
		next.waitForMode(MainMenuMode.class);
		Options o = next.game().getOptions();
		assertFalse(o.isVibrateEnabled());
		assertTrue(o.isSouthpawEnabled());
		assertEquals(1f, o.getControlScale(), 0f);
		assertEquals(Options.SHADOWS_LOW, o.getShadowDetail());
		assertFalse(o.isDynamicLightingEnabled());
		assertFalse(o.isDetailTextureEnabled());
		assertEquals(0, o.getEffectsVolume());
		assertFalse(o.isEngineSoundEnabled());
		assertTrue(o.isPlaylistEnabled());
		assertFalse(o.isShuffleEnabled());
		assertEquals(100, o.getMusicVolume());
		next.stop();
	}

	@Test
	public void selectPlaylistListsTheDevicesPlaylistsAndReturns()
	{
		GameHost host = new GameHost();
		openMenuItem(host, "options");
		host.waitForMode(OptionsMode.class);
		// Five touches of next move from the first page to the sixth and last, where the Select
		// button is.
		for (int i = 0; i < 5; i++)
			host.touch("next");
		host.touch("select_playlist");
		host.waitForMode(SelectPlaylistMode.class);
		host.window("Scanning");
		host.waitUntil("the scan to end", 10000, () -> !host.isShown("Scanning"));
		Window screen = host.window("SelectPlaylistMode");
		assertEquals("Select", texts(host, screen).get(0));
		assertEquals("no playlists on this device", 1, texts(host, screen).size());

		host.key(KeyEvent.KEYCODE_BACK);
		host.waitForMode(OptionsMode.class);
		assertTrue(texts(host, host.window("OptionsMode")).contains("EMPTY"));
		assertNull(host.game().getOptions().getPlaylistID());
		host.stop();
	}
}
