/*
 * Plays hold_fort, calls the player's onDamage directly on the game thread and reads Robolectric's
 * ShadowVibrator, which keeps the length of the last vibration.
 */
package com.syvolor.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.syvolor.tanks.android.GameHost;
import com.syvolor.tanks.world.entities.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/** The player's tank taking damage in a game vibrates the device, 10 ms a point, when the option is on. */
@RunWith(RobolectricTestRunner.class)
public class VibrationTest
{
	@Test
	public void damageVibratesOnlyWithVibrateWhenDamagedOn()
	{
		GameHost host = new GameHost();
		host.play("hold_fort", 0);
		ShadowVibrator vibrator = shadowOf((Vibrator)host.activity.getSystemService(Context.VIBRATOR_SERVICE));
		Player player = host.game().getWorld().getPlayer();

		host.onGameThread(() -> { player.onDamage(20); return null; });
		assertTrue(vibrator.isVibrating());
		// 20 points at 10 ms a point give 200 ms.
		assertEquals(200, vibrator.getMilliseconds());

		host.onGameThread(() -> { host.game().getOptions().enableVibrate(false); player.onDamage(30); return null; });
		// A vibration for the 30-point hit would read 300 ms. The 200 left from the first hit
		// shows that none started with the option off.
		assertEquals(200, vibrator.getMilliseconds());
		host.stop();
	}
}
