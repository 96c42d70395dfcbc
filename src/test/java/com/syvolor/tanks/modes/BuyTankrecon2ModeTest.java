package com.syvolor.tanks.modes;

import static com.syvolor.tanks.modes.MenuDriver.shown;
import static com.syvolor.tanks.modes.MenuDriver.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvolor.tanks.OptionsFile;
import com.syvolor.tanks.android.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Buy Tank Recon 2 promo on the launch the play counter picks (count 30: every tenth in lite): Buy now
 * opens its store page and closes the promo onto the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHost.LANDSCAPE)
public class BuyTankrecon2ModeTest
{
	@Test
	public void promoOnItsLaunchBuyNowOpensTheStorePage() throws Exception
	{
		OptionsFile.writeDefaults(30);
		GameHost host = new GameHost();
		host.waitForMode(BuyTankrecon2Mode.class);
		shown(host, "BuyTankrecon2Mode");
		touch(host, "nunow");
		host.waitForMode(MainMenuMode.class);
		Intent store = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.syvolor.tankrecon2", store.getDataString());
		shown(host, "main_menu");
		host.stop();
	}
}
