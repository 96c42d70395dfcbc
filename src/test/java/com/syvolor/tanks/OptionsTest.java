package com.syvolor.tanks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.syvolor.tanks.android.GameHost;
import com.syvolor.tanks.modes.BuyTankrecon2Mode;
import com.syvolor.tanks.modes.MainMenuMode;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under the options jobs: file "b" gives back every field it was saved with, and the
 * play counter it carries picks the launches that show the Buy Tank Recon 2 promo (count % 10 == 0
 * in lite, so 30 shows it where the full build's % 20 would not).
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest
{
	@Test
	public void fileRoundTripKeepsEveryFieldAndCountsTheLoad() throws Exception
	{
		GameHost host = new GameHost();
		host.waitForMode(MainMenuMode.class);
		byte[][] files = host.onGameThread(() -> {
			Options o = host.game().getOptions();
			o.setControls(Options.CONTROLS_KEYBOARD);
			o.enableVibrate(false);
			o.setShadowDetail(Options.SHADOWS_OFF);
			o.enableDynamicLighting(false);
			o.enableEngineSound(false);
			o.enableEffects(false);
			o.setEffectsVolume(33);
			o.setMusicVolume(44);
			o.enablePlaylist(true);
			o.setPlaylistID("12");
			o.enableShuffle(false);
			o.enableSouthpaw(true);
			o.setControlScale(0.25f);
			o.enableDetailTexture(false);
			try
			{
				o.save();
				byte[] saved = Files.readAllBytes(OptionsFile.file().toPath());
				Options back = new Options(host.game());
				back.load();
				back.save();
				return new byte[][] { saved, Files.readAllBytes(OptionsFile.file().toPath()) };
			}
			catch (java.io.IOException e) { throw new AssertionError(e); }
		});
		OptionsFile after = OptionsFile.read();
		assertEquals("12", after.playlistID);
		assertEquals(Options.CONTROLS_KEYBOARD, after.controls);
		assertEquals(0.25f, after.controlsScale, 0f);
		assertEquals(33, after.effectsVolume);
		assertEquals(44, after.musicVolume);
		// Everything but the play count (the last four bytes), which the load counts up by one.
		int n = files[0].length;
		assertArrayEquals(Arrays.copyOf(files[0], n - 4), Arrays.copyOf(files[1], n - 4));
		assertEquals(15 + 1, after.numTimesPlayed);
		host.stop();
	}

	@Test
	public void playCounterPicksEveryTenthLaunchForThePromo() throws Exception
	{
		OptionsFile.writeDefaults(29);
		GameHost host = new GameHost();
		host.waitForMode(MainMenuMode.class);
		host.pause(200);
		assertTrue("no promo on count 29", host.mode() instanceof MainMenuMode);
		assertEquals(30, OptionsFile.read().numTimesPlayed);
		host.stop();

		GameHost next = new GameHost();
		next.waitForMode(BuyTankrecon2Mode.class);
		next.key(KeyEvent.KEYCODE_BACK);
		next.waitForMode(MainMenuMode.class);
		OptionsFile b = OptionsFile.read();
		assertEquals(31, b.numTimesPlayed);
		assertFalse(b.showBuyTankrecon2);
		next.stop();
	}
}
