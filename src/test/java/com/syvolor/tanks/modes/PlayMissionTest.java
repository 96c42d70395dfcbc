/*
 * Drives the running game through a GameHost much as a user does, with touches, drags and the BACK
 * key, then checks world and HUD state read through onGameThread. The tests cover the gated
 * mission list and the typed briefing, driving, turning and firing from the pad, pickups and their
 * HUD readouts, and text measured at a zero width. The helpers below them find visible windows in
 * tree order, read the player's pose from its local matrix, steer until the tank faces a target,
 * poll for a bullet, spawn a crate under the tank and read HUD values back.
 */
package com.syvolor.tanks.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.android.GameHost;
import com.syvolor.tanks.ui.BriefingWindow;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Bullet;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Play, New Game, Select Mission, the briefing, and the game's pad, fire buttons, pickups and HUD,
 * driven through the running game as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMissionTest
{
	@Test
	public void newGameGatesTheFullVersionMissionsAndStartsHoldTheFortAfterTheBriefing()
	{
		GameHost host = new GameHost();
		host.openMission("beta", 3);
		Window notice = host.window("FullVersionOnly");
		host.touch(notice);
		// The notice counts as gone once it is no longer visible, checked on the game thread.
		host.waitUntil("notice hidden by a touch", 5000, () -> !host.onGameThread(notice::isVisible));
		host.touch(host.window("next"));
		host.pause(600);
		host.touch(host.window("resistance"));
		host.window("FullVersionOnly");
		// BACK also hides the notice, and the game stays in SelectMissionMode rather than leaving
		// it.
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitUntil("notice hidden by BACK", 5000, () -> !host.onGameThread(notice::isVisible));
		assertTrue(host.mode() instanceof SelectMissionMode);

		// Four prev presses lead the carousel back to the page where hold_fort can be touched.
		for (int i = 0; i < 4; i++)
			host.touch(host.window("prev"));
		host.pause(600);
		host.touch(host.window("hold_fort"));
		host.waitForMode(LoadLevelMode.class);
		BriefingWindow briefing = (BriefingWindow)host.window("Briefing");
		String first = host.onGameThread(briefing::getText);
		assertEquals(host.onGameThread(() -> host.game().getWorld().getLevel().getMissionText(0)), first);
		// The briefing starts with the level's first mission text and types it out, so at first it
		// is not fully shown.
		assertFalse("typed, not shown at once", host.onGameThread(briefing::isFullyShown));
		// A first touch completes the typed line; a second touch moves on to the next line.
		host.touch(briefing);
		host.waitUntil("line shown whole", 3000, () -> host.onGameThread(briefing::isFullyShown));
		host.touch(briefing);
		host.waitUntil("next line", 3000, () -> !first.equals(host.onGameThread(briefing::getText)));

		host.touch("skip");
		host.waitForMode(GameMode.class);
		World world = host.game().getWorld();
		assertEquals("hold_fort", world.getLevel().getName());
		assertEquals(6, (int)host.onGameThread(() -> world.getBuildings().size()));
		host.stop();
	}

	@Test
	public void padDrivesAndTurnsTheTankAndTheButtonsFireAShellAndAHomingMissile()
	{
		GameHost host = new GameHost();
		host.play("survival", 1);
		World world = host.game().getWorld();
		Player player = world.getPlayer();
		Window pad = host.window("GamePad");
		int[] c = host.centre(pad);
		int half = host.onGameThread(() -> pad.getWidth() / 2);

		float[] p0 = pose(host, player);
		host.drag(c[0], c[1], c[0], c[1] - half, 1000);
		float[] p1 = pose(host, player);
		// The displacement is projected on the starting forward vector (p0[2], p0[3]), so only
		// forward motion counts; for example, facing (0, 1) and moving from (0, 0) to (0, 5) gives
		// 5, which passes.
		assertTrue("driven forward", (p1[0] - p0[0]) * p0[2] + (p1[1] - p0[1]) * p0[3] > 3);
		assertEquals("stick back in the middle", c[1], host.centre(host.window("ThumbStick"))[1], 1);

		host.drag(c[0], c[1], c[0] + half, c[1], 500);
		float[] p2 = pose(host, player);
		// The 2D cross product of the two forward vectors is the sine of the turn, negative for
		// clockwise; below -0.3 means at least about 17.5 degrees.
		assertTrue("turned clockwise", p1[2] * p2[3] - p1[3] * p2[2] < -0.3f);
		Window nav = host.window("NavBar");
		float[] strip = host.onGameThread(() -> new float[] { nav.getChild(1).getOffset().x, player.getHeading(),
			host.game().getSprite("ui_nav_bar_directions").getWidth() * host.game().getUI().getReferenceScale() });
		// The expected offset is width * heading / -360 plus the whole width; for example, a
		// 1000-pixel strip at heading 90 gives -250 + 1000 = 750, within 2 pixels.
		assertEquals("compass strip (360 degrees wide) follows the heading " + strip[1],
			strip[2] * strip[1] / -360 + (int)strip[2], strip[0], 2);

		List<Window> buttons = all(host, "FireButton");
		host.waitUntil("an enemy tank", 10000, () -> host.onGameThread(() -> world.getEnemyTanks().size()) > 0);
		Entity tank = host.onGameThread(() -> world.getEnemyTanks().get(0));
		aimAt(host, player, tank, c, half);
		// Button 1 fires a missile, which locks onto the tank in front and uses one of the three
		// missiles a new game starts with.
		host.touch(buttons.get(1));
		Bullet missile = playerBullet(host, "PLAYER_MISSILE");
		assertSame("missile locked on", tank, missile.getTarget());
		assertEquals(2, player.getAmmo(Player.FIRE_MISSILE));
		host.waitUntil("tank destroyed by the missile", 10000, () -> !tank.isFlagEnabled(Entity.FLAG_ALIVE));
		// The score equals this tank's points, so its kill is the only one scored so far.
		assertEquals(tank.getPoints(), player.getScore());
		host.pause(100);
		assertEquals(player.getScore(), shownNumber(host, host.window("Score")));
		assertEquals(2, shownNumber(host, host.window("MissileAmmo")));

		host.touch(buttons.get(0));
		Bullet shell = playerBullet(host, "PLAYER_SHELL");
		assertSame(player, shell.getOwner());
		// On a fire button, child 1 is the dimmed image shown while reloading and child 0 the
		// ready image.
		assertTrue("red button dimmed while reloading", host.onGameThread(() -> buttons.get(0).getChild(1).isVisible()));
		host.waitUntil("red button ready again", 3000, () -> host.onGameThread(() -> buttons.get(0).getChild(0).isVisible()));
		host.stop();
	}

	@Test
	public void destroyedEnemiesDropPickupsThatGiveTheirBonusesAndTheHudShowsThem()
	{
		GameHost host = new GameHost();
		host.play("survival", 1);
		World world = host.game().getWorld();
		Player player = world.getPlayer();
		Window pad = host.window("GamePad");
		int[] c = host.centre(pad);
		int half = host.onGameThread(() -> pad.getHeight() / 2);

		// Vipers destroyed by their own damage path 12 units ahead of the tank until one drops a crate.
		host.onGameThread(() -> { player.onDamage(150); return null; });
		Pickup crate = host.onGameThread(() -> {
			float[] e = player.getLocal().e;
			// Up to 200 Vipers are spawned 12 units along the player's forward vector (e[4],
			// e[5]), killed and despawned, stopping as soon as any pickup exists.
			for (int i = 0; i < 200 && world.getPickups().size() == 0; i++)
			{
				Entity viper = world.getEnemyTanks().spawn(EnemyTank.typeFromName("TANK_VIPER"));
				// The z coordinate is the Viper's extents[2], which rests it on the ground.
				viper.setPos(e[12] + e[4] * 12, e[13] + e[5] * 12, viper.getGeom().getExtents()[2]);
				viper.onDamage(100000);
				world.despawnEntity(viper);
			}
			return (Pickup)world.getPickups().get(0);
		});
		Pickup.Define bonus = (Pickup.Define)crate.getDefine();
		// Holding the stick forward for 1.7 seconds drives the tank over the crate 12 units ahead.
		host.drag(c[0], c[1], c[0], c[1] - half, 1700);
		assertFalse("crate picked up by driving over it", crate.isFlagEnabled(Entity.FLAG_ALIVE));
		// Health and shields are capped at 100; missiles start at 3 and quickshot rounds at 0.
		assertEquals(Math.min(50 + bonus.bonusArmour, 100), player.getHealth());
		assertEquals(Math.min(bonus.bonusShields, 100), player.getShields());
		assertEquals(3 + bonus.bonusMissiles, player.getAmmo(Player.FIRE_MISSILE));
		assertEquals(bonus.bonusQuickshot, player.getAmmo(Player.FIRE_SHELL_QUICKSHOT));

		// Then one crate of each kind under the tank.
		host.onGameThread(() -> { player.setHealth(50); player.setShields(0); return null; });
		collect(host, "REPAIR");
		collect(host, "SHIELDS");
		assertEquals(90, player.getHealth());
		assertEquals(50, player.getShields());
		host.pause(100);
		assertEquals(90, barPercent(host, 0));
		assertEquals(50, barPercent(host, 1));

		int missiles = player.getAmmo(Player.FIRE_MISSILE);
		collect(host, "MISSILES");
		assertEquals(missiles + 3, player.getAmmo(Player.FIRE_MISSILE));
		host.pause(100);
		assertEquals(missiles + 3, shownNumber(host, host.window("MissileAmmo")));

		host.onGameThread(() -> { player.setAmmo(Player.FIRE_SHELL_QUICKSHOT, 0); return null; });
		collect(host, "QUICKSHOT");
		assertEquals(10, player.getAmmo(Player.FIRE_SHELL_QUICKSHOT));
		assertTrue(player.isRapidFireEnabled());
		host.pause(100);
		// The QuickShotAmmo window shows one visible child per round, so ten rounds give ten
		// visible children.
		assertEquals(10, host.onGameThread(() -> {
			Window ammo = host.game().getUI().findDecendant("QuickShotAmmo");
			int n = 0;
			for (int i = 0; i < ammo.getNumChildren(); i++)
				n += ammo.getChild(i).isVisible() ? 1 : 0;
			return n;
		}).intValue());
		host.window("CrosshairsQuickShot");
		Window fire = all(host, "FireButton").get(0);
		host.touch(fire);
		playerBullet(host, "PLAYER_QUICKSHOT");
		assertEquals(9, player.getAmmo(Player.FIRE_SHELL_QUICKSHOT));
		host.pause(800);
		// After 800 ms the fire button shows its ready image again.
		assertTrue("rapid fire reloads in a third", host.onGameThread(() -> fire.getChild(0).isVisible()));

		collect(host, "SPEED");
		host.drag(c[0], c[1], c[0], c[1] - half, 1500);
		// The drag after the SPEED crate gives the tank time to exceed its regular top speed.
		assertTrue("nitro raises the top speed", player.getMaxSpeed() > Player.MAX_REGUALR_SPEED);

		collect(host, "MINIGUNNER");
		assertEquals(100, player.getAmmo(Player.FIRE_MINI_GUNNER));
		// An enemy plane aimed at the player is placed near it; the mini gunner then fires on its
		// own, with no button touched.
		host.onGameThread(() -> {
			float[] e = player.getLocal().e;
			Entity plane = world.getEnemyPlanes().spawn(0);
			plane.setTarget(player);
			world.placeOnGroundNear(plane, e[12], e[13], 30, 20, 30);
			return null;
		});
		playerBullet(host, "PLAYER_MINI_GUNNER");
		assertTrue(player.getAmmo(Player.FIRE_MINI_GUNNER) < 100);
		host.stop();
	}

	@Test
	public void textWrappedNarrowerThanOneGlyphTakesOneCharacterALine() throws InterruptedException
	{
		// A narrow screen gives the briefing a line break below one glyph's width, or below zero.
		GameHost host = new GameHost();
		host.waitForMode(MainMenuMode.class);
		Font font = host.game().getFont("ethnocentric20");
		int[] lines = new int[1];
		Thread measure = new Thread(() -> lines[0] = font.measure("Hold", 0, 0, new Vector2i()));
		measure.setDaemon(true);
		measure.start();
		measure.join(5000);
		assertFalse("measure ended", measure.isAlive());
		assertEquals(4, lines[0]);
		host.stop();
	}

	/** The shown windows with this id, in the order they were added. */
	static List<Window> all(GameHost host, String id)
	{
		host.window(id);
		return host.onGameThread(() -> { List<Window> out = new ArrayList<>(); collect(host.game().getUI(), id, out); return out; });
	}

	/**
	 * Pre-order walk that skips every hidden window with its whole subtree, so the results come in
	 * tree order and include only shown windows.
	 */
	private static void collect(Window w, String id, List<Window> out)
	{
		if (!w.isVisible())
			return;
		if (id.equals(w.getID()))
			out.add(w);
		for (int i = 0; i < w.getNumChildren(); i++)
			collect(w.getChild(i), id, out);
	}

	/** x, y, forward x, forward y of the entity. */
	private static float[] pose(GameHost host, Entity entity)
	{
		// Elements 12 and 13 of the local matrix hold the position and elements 4 and 5 its
		// forward direction.
		return host.onGameThread(() -> { float[] e = entity.getLocal().e; return new float[] { e[12], e[13], e[4], e[5] }; });
	}

	/** The pad pushed left or right (less when near) until the tank faces the target. */
	private static void aimAt(GameHost host, Player player, Entity target, int[] c, int half)
	{
		for (int i = 0; i < 20; i++)
		{
			float err = host.onGameThread(() -> {
				float[] a = player.getLocal().e, b = target.getLocal().e;
				// atan2(dx, dy) gives the bearing measured from +y towards +x; the remainder wraps
				// the error into -180 to 180, so a bearing of 350 with a heading of 10 gives -20.
				float e = (float)Math.toDegrees(Math.atan2(b[12] - a[12], b[13] - a[13])) - player.getHeading();
				return (float)Math.IEEEremainder(e, 360);
			});
			if (Math.abs(err) < 6)
				return;
			// The drag lasts err / (90 * push) seconds, at least 40 ms: an error of 45 degrees at
			// full push takes 500 ms, and 10 degrees at 0.4 push takes about 278 ms.
			float push = Math.abs(err) > 20 ? 1f : 0.4f;
			host.drag(c[0], c[1], c[0] + Math.signum(err) * push * half, c[1], Math.max(40, (long)(Math.abs(err) / (90 * push) * 1000)));
		}
		// Twenty corrections without getting within 6 degrees fail the test.
		throw new AssertionError("could not face the target");
	}

	/** The player's bullet of this type in flight, once one is. */
	private static Bullet playerBullet(GameHost host, String type)
	{
		World world = host.game().getWorld();
		int t = Bullet.typeFromName(type);
		Bullet[] found = new Bullet[1];
		// Every poll scans the player's bullets on the game thread and stores the first of the
		// type in found.
		host.waitUntil(type + " in flight", 5000, () -> (found[0] = host.onGameThread(() -> {
			for (int i = 0; i < world.getPlayerBullets().size(); i++)
				if (world.getPlayerBullets().get(i).getType() == t)
					return (Bullet)world.getPlayerBullets().get(i);
			return null;
		})) != null);
		return found[0];
	}

	/** A crate of this kind put under the tank, as the game spawns one, and picked up on the next update. */
	private static void collect(GameHost host, String type)
	{
		World world = host.game().getWorld();
		Entity crate = host.onGameThread(() -> {
			float[] e = world.getPlayer().getLocal().e;
			Entity p = world.getPickups().spawn(Pickup.typeFromName(type));
			assertNotNull(p);
			// The crate is placed at the player's x and y, with its own extents[2] as its height.
			p.setPos(e[12], e[13], p.getGeom().getExtents()[2]);
			return p;
		});
		// The pickup counts as collected once its alive flag clears.
		host.waitUntil(type + " picked up", 3000, () -> !crate.isFlagEnabled(Entity.FLAG_ALIVE));
	}

	/** The width of the HUD's health (0) or shield (1) bar, in percent of its frame. */
	private static int barPercent(GameHost host, int which)
	{
		Window back = all(host, "HealthBar.Back").get(which);
		// Rounded ratio of the fill's width to the frame's width; a fill of 90 pixels in a
		// 100-pixel frame gives 90.
		return host.onGameThread(() -> Math.round(back.getChild(0).getWidth() * 100f / back.getWidth()));
	}

	/** The number a NumberWindow draws. */
	private static int shownNumber(GameHost host, Window number)
	{
		return host.onGameThread(() -> {
			try
			{
				// The private m_Number field is read by reflection, and any reflection failure is
				// turned into an AssertionError.
				java.lang.reflect.Field f = number.getClass().getDeclaredField("m_Number");
				f.setAccessible(true);
				return f.getInt(number);
			}
			catch (ReflectiveOperationException e) { throw new AssertionError(e); }
		});
	}
}
