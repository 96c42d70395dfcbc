package com.syvolor.tanks.modes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvolor.tanks.OptionsFile;
import com.syvolor.tanks.android.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Buy Tank Recon 2 promo on the launch the play counter picks (count 30: every tenth in lite): Buy now
 * opens its store page and closes the promo onto the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyTankrecon2ModeTest
{
	@Test
	public void promoOnItsLaunchBuyNowOpensTheStorePage() throws Exception
	{
		OptionsFile.writeDefaults(30);
		GameHost host = new GameHost();
		host.waitForMode(BuyTankrecon2Mode.class);
		host.window("BuyTankrecon2Mode");
		host.touch("nunow");
		host.waitForMode(MainMenuMode.class);
		Intent store = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.syvolor.tankrecon2", store.getDataString());
		host.window("main_menu");
		host.stop();
	}
}
