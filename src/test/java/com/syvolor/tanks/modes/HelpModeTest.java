/*
 * Opens Help from the main menu and steps through each page with the next arrow, reading the page
 * count and current index from the mode on the game thread. A page with no visible preview counts
 * as a text page, and its title is recorded once, in order. A page with a preview must be titled
 * with the preview's ID and a colon, and its rotation must differ between two samples taken a
 * short pause apart. At the end the next arrow must be hidden, the text titles must match, and at
 * least one unit page must have been seen.
 */
package com.syvolor.tanks.modes;

import static com.syvolor.tanks.modes.MenuDriver.openMenuItem;
import static com.syvolor.tanks.modes.MenuDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.android.GameHost;
import com.syvolor.tanks.ui.EntityWindow;
import com.syvolor.tanks.world.entities.Entity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Help from the main menu, every page turned with the next arrow: the text pages (Controls, Moga
 * GamePad, Radar, Playlists), then a page per unit whose 3D preview turns while it is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpModeTest
{
	/**
	 * Depth-first search for the first visible EntityWindow. A hidden window cuts off its whole
	 * subtree, so a preview on a page that is not shown is never returned.
	 */
	private static EntityWindow shownPreview(Window w)
	{
		if (!w.isVisible())
			return null;
		if (w instanceof EntityWindow)
			return (EntityWindow)w;
		for (int i = 0; i < w.getNumChildren(); i++)
		{
			EntityWindow found = shownPreview(w.getChild(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static float[] heading(GameHost host, EntityWindow preview) throws Exception
	{
		Field f = EntityWindow.class.getDeclaredField("m_Entity");
		f.setAccessible(true);
		Entity unit = (Entity)f.get(preview);
		// The rotation part only: the first render also places the unit at the origin.
		return host.onGameThread(() -> {
			float[] e = unit.getLocal().e;
			return new float[] { e[0], e[1], e[2], e[4], e[5], e[6], e[8], e[9], e[10] };
		});
	}

	@Test
	public void everyPageAndTheUnitPreviewsTurn() throws Exception
	{
		GameHost host = new GameHost();
		openMenuItem(host, "help");
		HelpMode help = host.waitForMode(HelpMode.class);
		Window screen = host.window("HelpMode");
		int pages = host.onGameThread(() -> help.m_NumPages);
		List<String> titles = new ArrayList<>();
		int units = 0;
		for (int page = 0; page < pages; page++)
		{
			if (page > 0)
				host.touch("next");
			int shownPage = host.onGameThread(() -> help.m_IdxPage);
			assertEquals(page, shownPage);
			String title = texts(host, screen).get(0);
			EntityWindow preview = host.onGameThread(() -> shownPreview(screen));
			if (preview == null)
			{
				if (!titles.contains(title))
					titles.add(title);
				continue;
			}
			units++;
			assertEquals(preview.getID() + ":", title);
			// The first pause lets the preview render before the first sample. The second pause
			// gives it time to turn, so equal samples mean it did not rotate.
			host.pause(100);
			float[] before = heading(host, preview);
			host.pause(150);
			assertFalse(preview.getID() + " turns", Arrays.equals(before, heading(host, preview)));
		}
		assertFalse(host.isShown("next"));
		assertEquals(Arrays.asList("Controls", "Moga GamePad", "Radar", "Playlists"), titles);
		assertTrue("unit pages", units > 0);

		host.key(KeyEvent.KEYCODE_BACK);
		host.waitForMode(MainMenuMode.class);
		host.stop();
	}
}
