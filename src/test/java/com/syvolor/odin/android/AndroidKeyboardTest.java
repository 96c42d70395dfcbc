/*
 * Plays a hold_fort game through GameHost, presses device keys and reads the player's ammo on the
 * game thread, where the world changes. Each check waits up to 5000 ms, since the game's own
 * threads act on a key after it is sent.
 */
package com.syvolor.odin.android;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.syvolor.tanks.android.GameHost;
import com.syvolor.tanks.modes.PausedMode;
import com.syvolor.tanks.world.entities.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device's keys in a game: Space fires a shell, M a missile, BACK pauses. */
@RunWith(RobolectricTestRunner.class)
public class AndroidKeyboardTest
{
	@Test
	public void spaceFiresAShellMAMissileAndBackPauses()
	{
		GameHost host = new GameHost();
		host.play("hold_fort", 0);
		Player player = host.game().getWorld().getPlayer();
		// Both counts are read before any key is pressed, so each wait looks for a drop of exactly
		// one.
		int shells = host.onGameThread(() -> player.getAmmo(Player.FIRE_SHELL));
		int missiles = host.onGameThread(() -> player.getAmmo(Player.FIRE_MISSILE));

		host.key(KeyEvent.KEYCODE_SPACE);
		host.waitUntil("a shell fired", 5000, () -> host.onGameThread(() -> player.getAmmo(Player.FIRE_SHELL)) == shells - 1);
		host.key(KeyEvent.KEYCODE_M);
		host.waitUntil("a missile fired", 5000, () -> host.onGameThread(() -> player.getAmmo(Player.FIRE_MISSILE)) == missiles - 1);
		// Read again after M, so a missile key that also spent a shell fails here.
		assertEquals(shells - 1, (int)host.onGameThread(() -> player.getAmmo(Player.FIRE_SHELL)));

		host.key(KeyEvent.KEYCODE_BACK);
		host.waitForMode(PausedMode.class);
		host.stop();
	}
}
