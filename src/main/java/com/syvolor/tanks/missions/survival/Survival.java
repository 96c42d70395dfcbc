/*
 * Runs an endless survival level: onStart places the player, scatters random rocks and resets the
 * spawn counters, and onUpdate spawns enemy tanks, planes and helicopters on timers while each
 * unit list is below its current cap. Every spawn goes through placeSpawn, which positions the
 * unit near the player and counts it. That count drives both the wave number and the staged
 * raising of the caps. The counters and timers are saved and loaded in a fixed order, and the
 * level never reports completion.
 */
package com.syvolor.tanks.missions.survival;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.Geom;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldGrid;
import com.syvolor.tanks.world.entities.EnemyPlane;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;

public class Survival extends Level {

	/**
	 * Names are repeated to weight the draw, and onUpdate only picks from a prefix of this list
	 * whose length grows with the wave, so with m_Wave 2 the prefix is the first three entries,
	 * all TANK_VIPER.
	 */
	private static final String[] TANK_SPAWN_LIST = new String[] {
		"TANK_VIPER",
		"TANK_VIPER",
		"TANK_VIPER",
		"TANK_THUD",
		"TANK_THUD",
		"TANK_THUD",
		"TANK_TURTLE",
		"TANK_TURTLE",
		"JEEP_BUG",
		"JEEP_BUG",
		"TANK_BETA",
	};
	
	private static final String[] OBSTACLE_SPAWN_LIST = new String[] {
		"ROCK1",
		"ROCK2",
		"ROCK3",
		"ROCK4",
	};
	
	/**
	 * Upper limits for the per-type caps that placeSpawn raises over time.
	 */
	private static final int MAX_TANKS = 4;
	private static final int MAX_PLANES = 2;
	private static final int MAX_HELICOPTERS = 2;
	
	private EntityList m_Tanks;
	private EntityList m_Planes;
	private EntityList m_Helicopters;
	/**
	 * Count of units placed by placeSpawn since onStart; it drives m_Wave and the cap escalation.
	 */
	private int m_TotalSpawned;
	private int m_Wave;
	/**
	 * Type ids resolved from TANK_SPAWN_LIST in the constructor; not saved, since every
	 * construction rebuilds it.
	 */
	private int[] m_TankSpawnList;
	
	// Spawn data
	private int m_NextTankSpawn;
	/**
	 * Current caps; each starts low in onStart and only rises.
	 */
	private int m_MaxTanks;
	private int m_NextPlaneSpawn;
	private int m_MaxPlanes;
	private int m_NextHelicopterSpawn;
	private int m_MaxHelicopter;

	public Survival(TankRecon game, int difficulty) {
		super(game, "survival", difficulty);
		World world = m_Game.getWorld();
		m_Tanks = world.getEnemyTanks();
		m_Planes = world.getEnemyPlanes();
		m_Helicopters = world.getEnemyHelicopters();
		
		// Convert spawn definitions
		m_TankSpawnList = new int[TANK_SPAWN_LIST.length];
		for (int i = 0; i < TANK_SPAWN_LIST.length; i++) {
			m_TankSpawnList[i] = EnemyTank.typeFromName(TANK_SPAWN_LIST[i]);
		}
	}

	private void placeSpawn(Entity unit, float height, float minDist, float maxDist) {
		World world = m_Game.getWorld();
		Player player = world.getPlayer();
		// Clamp the spawn centre to keep it away from the world's edge
		float x = Math.min(Math.max(640, player.getLocal().e[12]), 1408);
		float y = Math.min(Math.max(640, player.getLocal().e[13]), 1408);
		unit.setTarget(player);
		world.placeOnGroundNear(unit, x, y, height, minDist, maxDist);
		
		// Update spawn data
		m_TotalSpawned++;
		// Four spawns per wave, so after 9 spawns m_Wave is 2.
		m_Wave = m_TotalSpawned >> 2;
		// Caps rise in stages and only one type advances at a time: tanks go from 1 to 4 at spawns
		// 8, 16 and 24, then planes from 0 to 2 at spawns 32 and 48, then helicopters from 0 to 2
		// at spawns 64 and 96.
		if (m_MaxTanks < MAX_TANKS) {
			if ((m_TotalSpawned % 8) == 0)
				m_MaxTanks = Math.min(m_MaxTanks + 1, MAX_TANKS);
		} else if (m_MaxPlanes < MAX_PLANES) {
			if ((m_TotalSpawned % 16) == 0)
				m_MaxPlanes = Math.min(m_MaxPlanes + 1, MAX_PLANES);
		} else if (m_MaxHelicopter < MAX_HELICOPTERS) {
			if ((m_TotalSpawned % 32) == 0)
				m_MaxHelicopter = Math.min(m_MaxHelicopter + 1, MAX_HELICOPTERS);
		}
	}

	@Override
	public void onSaveGame(BinaryWriter writer) throws IOException {
		// These fields follow the base state in this exact order, and onLoadGame must read them
		// back in the same order.
		super.onSaveGame(writer);
		writer.writeInt(m_TotalSpawned);
		writer.writeInt(m_Wave);
		writer.writeInt(m_NextTankSpawn);
		writer.writeInt(m_MaxTanks);
		writer.writeInt(m_NextPlaneSpawn);
		writer.writeInt(m_MaxPlanes);
		writer.writeInt(m_NextHelicopterSpawn);
		writer.writeInt(m_MaxHelicopter);
	}
	
	@Override
	public void onLoadGame(TankRecon game, BinaryReader reader) throws IOException {
		super.onLoadGame(game, reader);
		m_TotalSpawned = reader.readInt();
		m_Wave = reader.readInt();
		m_NextTankSpawn = reader.readInt();
		m_MaxTanks = reader.readInt();
		m_NextPlaneSpawn = reader.readInt();
		m_MaxPlanes = reader.readInt();
		m_NextHelicopterSpawn = reader.readInt();
		m_MaxHelicopter = reader.readInt();
	}

	@Override
	public void onStart() {
		super.onStart();
		World world = m_Game.getWorld();
		Player player = world.getPlayer();
		RandomMT rand = world.getRand();
		player.onSpawn();
		placePlayer();

		// Reset spawn data
		int tick = m_Game.getTick();
		m_TotalSpawned = 0;
		m_Wave = 0;
		// The first tank arrives two seconds after start; planes and helicopters have timer 0 but
		// cap 0, so they first appear as soon as placeSpawn raises their caps.
		m_NextTankSpawn = tick + TankRecon.Seconds2Ticks(2.0f);
		m_MaxTanks = 1;
		m_NextPlaneSpawn = 0;
		m_MaxPlanes = 0;
		m_NextHelicopterSpawn = 0;
		m_MaxHelicopter = 0;
		
		// Create some random obstacles
		EntityList obstacles = world.getObstacles();
		float[] position = new float[3];
		int[] obstacleType = new int[OBSTACLE_SPAWN_LIST.length];
		for (int i = 0; i < OBSTACLE_SPAWN_LIST.length; i++) {
			obstacleType[i] = Obstacle.typeFromName(OBSTACLE_SPAWN_LIST[i]);
		}
		// Up to 20 obstacles; a null from spawn stops the loop and leaves the rest unplaced.
		for (int i = 0; i < 20; i++) {
			Entity obstacle = obstacles.spawn(obstacleType[rand.nextInt(0, obstacleType.length)]);
			if (obstacle == null)
				break;
			int gridX = rand.nextInt(10, 22);
			int gridY = rand.nextInt(10, 22);
			Matrix4f local = obstacle.getLocal();
			Geom obstacleGeom = obstacle.getGeom();
			// Picks a point in grid cell (gridX, gridY), passing the obstacle's radius.
			WorldGrid.RandomPointInCell(rand, gridX, gridY, position, 0, obstacleGeom.m_fRadius);
			// Most rocks stand upright with a random yaw and a height between 0 and half their z
			// extent; the rest are tipped ninety degrees about X and sit at z 0.
			if (rand.nextInt(0, 100) > 25) {
				local.loadAxisAngle(0, 0, 1, rand.nextFloat(0, FastMath.TWO_PI));
				position[2] = rand.nextFloat(0, obstacleGeom.getExtents()[2] / 2);
			} else {
				local.loadAxisAngle(1, 0, 0, rand.nextSign() * FastMath.HALF_PI);
				position[2] = 0;
			}
			// Translation is written before onMoved and the grid insert so both use the final
			// position.
			local.e[12] = position[0];
			local.e[13] = position[1];
			local.e[14] = position[2];
			obstacle.onMoved();
			world.getWorldGrid().insert(obstacle);
		}
	}

	@Override
	public void onUpdate(int tick) {
		super.onUpdate(tick);
		
		// Handle tank spawning
		RandomMT rand = m_Game.getWorld().getRand();
		// Spawns only strictly after the timer and under the cap; if spawn returns null the timer
		// is left unchanged, so the attempt repeats on the next tick.
		if (tick > m_NextTankSpawn && m_Tanks.size() < m_MaxTanks) {
			// At wave 0 maxType is 1, and it reaches the full list length of 11 at wave 10.
			int maxType = Math.min(m_Wave + 1, m_TankSpawnList.length);
			Entity tank = m_Tanks.spawn(m_TankSpawnList[rand.nextInt(0, maxType)]);
			if (tank != null) {
				placeSpawn(tank, 0.0f, 25.0f, 100.0f);
				m_NextTankSpawn = m_Game.getWorld().randSecondsInTicks(5.0f, 15.0f) + tick;
			}
		}
		
		// Handle plane spawning
		if (tick > m_NextPlaneSpawn && m_Planes.size() < m_MaxPlanes) {
			// Plane type is drawn from all plane defines, with no wave limit.
			Entity plane = m_Planes.spawn(rand.nextInt(0, EnemyPlane.getNumDefines()));
			if (plane != null) {
				placeSpawn(plane, 30.0f, 50.0f, 150.0f);
				m_NextPlaneSpawn = m_Game.getWorld().randSecondsInTicks(5.0f, 15.0f) + tick;
			}
		}
		
		// Handle helicopter spawning
		if (tick > m_NextHelicopterSpawn && m_Helicopters.size() < m_MaxHelicopter) {
			// Helicopters always use type 0 and wait 30 to 60 seconds between spawns, longer than
			// the 5 to 15 seconds for tanks and planes.
			Entity helicopter = m_Helicopters.spawn(0);
			if (helicopter != null) {
				placeSpawn(helicopter, 30.0f, 50.0f, 150.0f);
				m_NextHelicopterSpawn = tick + m_Game.getWorld().randSecondsInTicks(30.0f, 60.0f);
			}
		}
	}
	
	@Override
	public boolean isLevelComplete() {
		// Survival has no win condition.
		return false;
	}
	
}
