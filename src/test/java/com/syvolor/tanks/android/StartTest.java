package com.syvolor.tanks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.syvolor.tanks.modes.MainMenuMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: TanksActivity runs through PermissionsMode, SplashScreenMode, LoadingMode (every
 * data file) and LicenseMode to the main menu with the menu level loaded. Also the README's start
 * command, which runs it with -Dtanks.log=true to print the game's log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startReachesMainMenuWithMenuLevel()
	{
		GameHost host = new GameHost();
		host.waitForMode(MainMenuMode.class);
		host.window("main_menu");
		assertEquals("menu", host.game().getWorld().getLevel().getName());
		assertNotNull(host.game().getWorld().getLevel().findWorldFlag("camera_main"));
		host.stop();
	}
}
