/*
 * Runs the three lite missions through GameHost and moves them on the game thread with the level's
 * own onUpdate and each entity's onDamage, then checks what the world holds. drops kills many
 * enemies of one type and gathers the type names of their pickups, so pickup remapping is checked
 * as a set of names. destroy has two forms: one moves onto the game thread for a single hit, the
 * other runs on the game thread and also despawns, so lists shrink at once.
 */
package com.syvolor.tanks.missions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.android.GameHost;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.modes.GameOverMode;
import com.syvolor.tanks.modes.LoadLevelMode;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the lite missions rest on, in the running game: Hold The Fort's fuel tanks and its
 * failure, Ambush's waves and stage bonus, Survival's spawn order, and the pickup remapping. Where
 * a user would need minutes of play, the world is moved on the game thread through the game's own
 * code (the level's update, the entities' damage path).
 */
@RunWith(RobolectricTestRunner.class)
public class MissionRulesTest
{
	@Test
	public void holdTheFortTanksGoForTheSixFuelTanksAndLosingThemAllFailsTheMission()
	{
		GameHost host = new GameHost();
		GameMode game = host.play("hold_fort", 0);
		World world = host.game().getWorld();
		// Fuel tanks are the buildings whose type is UTILITY_02.
		int fuelType = Building.typeFromName("UTILITY_02");
		List<Entity> fuel = host.onGameThread(() -> {
			List<Entity> out = new ArrayList<>();
			for (int i = 0; i < world.getBuildings().size(); i++)
				if (world.getBuildings().get(i).getType() == fuelType)
					out.add(world.getBuildings().get(i));
			return out;
		});
		assertEquals(6, fuel.size());
		for (Entity tank : fuel)
			assertEquals(0, Math.hypot(tank.getLocal().e[12] - 600, tank.getLocal().e[13] - 1024), 20);

		host.waitUntil("an enemy tank", 10000, () -> host.onGameThread(() -> world.getEnemyTanks().size()) > 0);
		assertTrue("goes for a fuel tank", fuel.contains(world.getEnemyTanks().get(0).getTarget()));
		// 200 turtle kills. QUICKSHOT without MINIGUNNER shows that this mission gives the mini
		// gun's drop as quick shots.
		Set<String> drops = drops(host, "TANK_TURTLE", 200);
		assertTrue(drops + " has the mini gun as quick shots", drops.contains("QUICKSHOT") && !drops.contains("MINIGUNNER"));

		for (int i = 0; i < 5; i++)
			destroy(host, fuel.get(i));
		// Five of six gone and 200 ms run must not fail the mission. Only the sixth brings the
		// text, within 3000 ms.
		host.pause(200);
		assertFalse(texts(host, game.getHUD()).contains("Mission Failed"));
		destroy(host, fuel.get(5));
		host.waitUntil("Mission Failed", 3000, () -> texts(host, game.getHUD()).contains("Mission Failed"));
		// After the failure, every enemy tank's target must be the player.
		assertTrue("tanks turn on the player", host.onGameThread(() -> {
			for (int i = 0; i < world.getEnemyTanks().size(); i++)
				if (world.getEnemyTanks().get(i).getTarget() != world.getPlayer())
					return false;
			return true;
		}));
		host.waitUntil("the reason", 6000, () -> texts(host, game.getHUD()).contains("All fuel tanks destroyed!"));
		host.waitForMode(GameOverMode.class);
		host.stop();
	}

	@Test
	public void ambushWavesGrowAroundThePlayerEvenByTheMapEdgeAndTheNextStagePaysABonus()
	{
		GameHost host = new GameHost();
		host.openMission("ambush", 2);
		host.waitForMode(LoadLevelMode.class);
		host.window("skip");
		// Waits until the skip button is shown, then leaves the briefing with BACK instead of
		// touching it.
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitForMode(GameMode.class);
		World world = host.game().getWorld();
		assertEquals("ambush", world.getLevel().getName());

		// The player parked 30 units from the west edge, so lines to the west are cut by the map's
		// end; each wave waits for a clear field.
		int[] byEdge = new int[1];
		int[][] waves = host.onGameThread(() -> {
			Player player = world.getPlayer();
			EntityList tanks = world.getEnemyTanks();
			// Moves only x and y, keeping z from the matrix.
			player.setPos(30, 1024, player.getLocal().e[14]);
			int[][] out = new int[10][];
			for (int w = 0; w < out.length; w++)
			{
				// Uses the destroy that despawns at once, so the level's next update finds no
				// tanks.
				while (tanks.size() > 0)
					destroy(world, tanks.get(0));
				int score = player.getScore();
				// Runs at most 400 updates with the same tick and stops as soon as any tank
				// exists. The score is taken first, so the difference is the bonus the new wave
				// paid.
				for (int n = 0; n < 400 && tanks.size() == 0; n++)
					world.getLevel().onUpdate(host.game().getTick());
				int close = 0, outside = 0;
				for (int i = 0; i < tanks.size(); i++)
				{
					float[] e = tanks.get(i).getLocal().e;
					// close counts tanks within 15 units of the player, outside those with x below
					// 0, and byEdge those with x below 12.
					close += Math.hypot(e[12] - 30, e[13] - 1024) < 15 ? 1 : 0;
					outside += e[12] < 0 ? 1 : 0;
					byEdge[0] += e[12] < 12 ? 1 : 0;
				}
				out[w] = new int[] { tanks.size(), player.getScore() - score, close, outside };
			}
			return out;
		});
		for (int w = 0; w < waves.length; w++)
		{
			// w is reported as wave w + 2. Up to w = 7 a wave holds w + 1 tanks and pays nothing.
			// Then the count restarts with a 1000 bonus: w = 8 gives 1 tank and 1000, w = 9 gives
			// 2 and 1000.
			int[] expected = { w < 8 ? w + 1 : w - 7, w < 8 ? 0 : 1000, 0, 0 };
			assertArrayEquals("wave " + (w + 2) + ": tanks, bonus, too close, off the map", expected, waves[w]);
		}
		assertTrue("some placed short of the map's end", byEdge[0] > 0);
		Set<String> drops = drops(host, "TANK_TURTLE", 200);
		// In ambush the mini gun's drop is remapped to shields.
		assertTrue(drops + " has the mini gun as shields", drops.contains("SHIELDS") && !drops.contains("MINIGUNNER"));
		host.stop();
	}

	@Test
	public void survivalSendsTanksThenPlanesThenHelicoptersAndLiteDropsNoFullVersionPickups()
	{
		GameHost host = new GameHost();
		host.play("survival", 1);
		World world = host.game().getWorld();
		// Read once. Each step passes tick + 500 * k, so the level sees time move on by 500 a
		// step.
		int tick = host.game().getTick();
		List<String> spawned = host.onGameThread(() -> {
			List<String> out = new ArrayList<>();
			EntityList[] enemies = { world.getEnemyTanks(), world.getEnemyPlanes(), world.getEnemyHelicopters() };
			// k = 0 only clears the enemies already there and records nothing. Each k from 1 to 60
			// runs one update, then records and kills all that spawned.
			for (int k = 0; k <= 60; k++)
			{
				if (k > 0)
					world.getLevel().onUpdate(tick + 500 * k);
				for (EntityList list : enemies)
					while (list.size() > 0)
					{
						Entity e = list.get(0);
						if (k > 0)
							out.add(list == enemies[0] ? e.getDefine().typeName : list == enemies[1] ? "PLANE" : "HELICOPTER");
						destroy(world, e);
					}
			}
			return out;
		});
		// The first plane must come 33rd in the list (index 32) and the first helicopter 66th
		// (index 65).
		assertEquals(spawned.toString(), 32, spawned.indexOf("PLANE"));
		assertEquals(spawned.toString(), 65, spawned.indexOf("HELICOPTER"));
		int other = spawned.indexOf(spawned.stream().filter(s -> !s.equals("TANK_VIPER")).findFirst().get());
		// The first tank that is not a viper must come at index 12 to 31, before any plane.
		assertTrue("only vipers in the first three waves, then more kinds: " + spawned, other >= 12 && other < 32);

		// A plane and a helicopter left alive fly on.
		Entity[] air = host.onGameThread(() -> {
			// Updates on from k = 61 to at most 79 and stops once a helicopter exists. get(0) then
			// takes the first plane and the first helicopter.
			for (int k = 61; k < 80 && world.getEnemyHelicopters().size() == 0; k++)
				world.getLevel().onUpdate(tick + 500 * k);
			return new Entity[] { world.getEnemyPlanes().get(0), world.getEnemyHelicopters().get(0) };
		});
		float[] before = host.onGameThread(() -> new float[] { air[0].getLocal().e[12], air[0].getLocal().e[13], air[1].getLocal().e[12], air[1].getLocal().e[13] });
		host.pause(1500);
		float[] after = host.onGameThread(() -> new float[] { air[0].getLocal().e[12], air[0].getLocal().e[13], air[1].getLocal().e[12], air[1].getLocal().e[13] });
		// After 1500 ms of the game running, each must have moved more than 1 unit in x and y.
		assertTrue("plane flies", Math.hypot(after[0] - before[0], after[1] - before[1]) > 1);
		assertTrue("helicopter flies", Math.hypot(after[2] - before[2], after[3] - before[3]) > 1);

		Set<String> drops = drops(host, "TANK_TURTLE", 200);
		assertTrue(drops + " keeps the mini gun and repair", drops.contains("MINIGUNNER") && drops.contains("REPAIR"));
		// Sets the full-version-only flag on REPAIR's define, which the next drops reads.
		host.onGameThread(() -> Pickup.getDefine(Pickup.typeFromName("REPAIR")).flags |= Entity.FLAG_FULL_VERSION_ONLY);
		drops = drops(host, "TANK_TURTLE", 200);
		assertTrue(drops + " has a full-version pickup as shields", drops.contains("SHIELDS") && !drops.contains("REPAIR"));
		host.stop();
	}

	/** Enemies of this type spawned and destroyed by their damage path; the kinds of pickup they dropped. */
	private static Set<String> drops(GameHost host, String enemy, int kills)
	{
		World world = host.game().getWorld();
		return host.onGameThread(() -> {
			Set<String> seen = new TreeSet<>();
			EntityList pickups = world.getPickups();
			pickups.despawn();
			for (int i = 0; i < kills; i++)
			{
				Entity e = world.getEnemyTanks().spawn(EnemyTank.typeFromName(enemy));
				// When spawn gives null, an existing enemy tank is killed instead and the round is
				// skipped. Its pickups are then gathered on the next pass.
				if (e == null)
				{
					destroy(world, world.getEnemyTanks().get(0));
					continue;
				}
				// Placed at (1300, 1300), with z taken from the third extent of its geometry.
				e.setPos(1300, 1300, e.getGeom().getExtents()[2]);
				destroy(world, e);
				// Each pickup's name is added, then the pickup is despawned, so the next kill
				// starts with an empty list.
				while (pickups.size() > 0)
				{
					seen.add(pickups.get(0).getDefine().typeName);
					world.despawnEntity(pickups.get(0));
				}
			}
			return seen;
		});
	}

	private static void destroy(GameHost host, Entity entity)
	{
		// 1000000 damage is enough to kill any of the entities these tests hit. This form does not
		// despawn, so the world's update removes the entity.
		host.onGameThread(() -> { entity.onDamage(1000000); return null; });
	}

	/** Damaged past its health and taken off its list, as the world's update does with the dead. */
	private static void destroy(World world, Entity entity)
	{
		entity.onDamage(1000000);
		world.despawnEntity(entity);
	}

	private static List<String> texts(GameHost host, Window w)
	{
		return host.onGameThread(() -> { List<String> out = new ArrayList<>(); texts(w, out); return out; });
	}

	private static void texts(Window w, List<String> out)
	{
		// Skips a hidden window and all its children, as GameHost.findShown does.
		if (!w.isVisible())
			return;
		// A text window with no text adds nothing.
		if (w instanceof TextWindow && ((TextWindow)w).getText() != null)
			out.add(((TextWindow)w).getText());
		for (int i = 0; i < w.getNumChildren(); i++)
			texts(w.getChild(i), out);
	}
}
