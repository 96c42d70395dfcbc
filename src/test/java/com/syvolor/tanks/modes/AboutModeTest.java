/*
 * Opens About through the main menu, checks its visible texts as one exact ordered list, then goes
 * back with BACK and expects the main menu again before stopping the host.
 */
package com.syvolor.tanks.modes;

import static com.syvolor.tanks.modes.MenuDriver.openMenuItem;
import static com.syvolor.tanks.modes.MenuDriver.texts;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.syvolor.tanks.android.GameHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About from the main menu: the lite title, version 2.16.7.7, the credits and the copyright. */
@RunWith(RobolectricTestRunner.class)
public class AboutModeTest
{
	@Test
	public void showsTheVersionAndTheCredits()
	{
		GameHost host = new GameHost();
		openMenuItem(host, "about");
		host.waitForMode(AboutMode.class);
		host.window("Title");
		// The list comes from texts, which walks visible windows in tree order and skips empty
		// texts, so any added, lost or reordered line fails this check.
		assertEquals(Arrays.asList("2.16.7.7", "By Sam Oakridge", "UI Design & Art by pixelR", "Testing & Design",
			"Alan Pruitt", "Brian Castell", "Carl Denning", "Derek Holm", "Evan Marsh",
			"Frank Otley", "Glen Rowe", "Henry Stroud", "Ian Whitby", "Copyright 2011 Example Studio"),
			texts(host, host.window("AboutMode")));

		host.key(KeyEvent.KEYCODE_BACK);
		host.waitForMode(MainMenuMode.class);
		host.stop();
	}
}
