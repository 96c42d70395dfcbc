/*
 * Sets up a test level on the survival map where the player is kept supplied with ammo and shields
 * while tanks, buildings and rocks spawn at named flags. Each FlagSpawn slot holds one unit.
 * onEntityExplode clears the slot and starts a delay, and the slot's update respawns the unit once
 * the delay runs out, so every destroyed target comes back.
 */
package com.syvolor.tanks.missions.tests;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;

public class TestExplode extends Level {
	
	/**
	 * Ties one flag name to an entity list and a type, tracking the single unit currently spawned
	 * there.
	 */
	class FlagSpawn {
		
		/**
		 * Countdown in update calls; it starts at 0, so the first update drops it to -1 and spawns
		 * at once.
		 */
		int delay;
		Entity unit;
		String flagName;
		EntityList entityList;
		int unitType;
		
		FlagSpawn(String flagName, EntityList entityList, int unitType) {
			this.flagName = flagName;
			this.entityList = entityList;
			this.unitType = unitType;
		}
		
		void update() {
			if (unit == null) {
				delay--;
				// After an explosion sets delay to 150, the unit reappears on the 151st update.
				if (delay < 0) {
					unit = entityList.spawn(unitType);
					placeOnGround(flagName, unit, 0.0f);
				}
			}
		}
	}
	
	private FlagSpawn[] m_UnitSpawns;

	public TestExplode(TankRecon game, int difficulty) {
		super(game, "test_explode", difficulty);
	}

	@Override
	public void onSaveGame(BinaryWriter writer) throws IOException {
		super.onSaveGame(writer);
	}
	
	@Override
	public void onLoadGame(TankRecon game, BinaryReader reader) throws IOException {
		super.onLoadGame(game, reader);
	}

	@Override
	public void onStart() {
		super.onStart();
		World world = m_Game.getWorld();
		
		// Add spawn positions hooked to flags
		Player player = world.getPlayer();
		player.onSpawn();
		placePlayer();
		EntityList enemyTanks = world.getEnemyTanks();
		EntityList buildings = world.getBuildings();
		EntityList obstacles = world.getObstacles();
		// Eleven slots, each with a flag name that placeOnGround uses to position its unit when it
		// spawns.
		m_UnitSpawns = new FlagSpawn[11];
		m_UnitSpawns[0] = new FlagSpawn("jeep_bug", enemyTanks, EnemyTank.typeFromName("JEEP_BUG"));
		m_UnitSpawns[1] = new FlagSpawn("tank_beta", enemyTanks, EnemyTank.typeFromName("TANK_BETA"));
		m_UnitSpawns[2] = new FlagSpawn("tank_thud", enemyTanks, EnemyTank.typeFromName("TANK_THUD"));
		m_UnitSpawns[3] = new FlagSpawn("tank_turtle", enemyTanks, EnemyTank.typeFromName("TANK_TURTLE"));
		m_UnitSpawns[4] = new FlagSpawn("tank_viper", enemyTanks, EnemyTank.typeFromName("TANK_VIPER"));
		m_UnitSpawns[5] = new FlagSpawn("building_com_tower-01", buildings, Building.typeFromName("COM_TOWER"));
		m_UnitSpawns[6] = new FlagSpawn("building_research", buildings, Building.typeFromName("RESEARCH"));
		m_UnitSpawns[7] = new FlagSpawn("obstacle_rock-1", obstacles, Obstacle.typeFromName("ROCK1"));
		m_UnitSpawns[8] = new FlagSpawn("obstacle_rock-2", obstacles, Obstacle.typeFromName("ROCK2"));
		m_UnitSpawns[9] = new FlagSpawn("obstacle_rock-3", obstacles, Obstacle.typeFromName("ROCK3"));
		m_UnitSpawns[10] = new FlagSpawn("obstacle_wall-01", obstacles, Obstacle.typeFromName("WALL1"));
	}
	
	@Override
	public void onUpdate(int tick) {
		// Keep the player stocked with ammo and shields
		Player player = m_Game.getWorld().getPlayer();
		// Adds one of each ammo type and one shield every tick, before the slots update and before
		// the base update.
		player.addAmmo(Player.FIRE_SHELL, 1);
		player.addAmmo(Player.FIRE_SHELL_QUICKSHOT, 1);
		player.addAmmo(Player.FIRE_MISSILE, 1);
		player.addShields(1);
		for (int i = 0; i < m_UnitSpawns.length; i++) {
			m_UnitSpawns[i].update();
		}
		super.onUpdate(tick);
	}
	
	@Override
	public void onEntityExplode(Entity entity) {
		super.onEntityExplode(entity);
		for (int i = 0; i < m_UnitSpawns.length; i++) {
			FlagSpawn spawn = m_UnitSpawns[i];
			// Matched by identity, so only the slot owning the exploded entity is reset.
			if (spawn.unit == entity) {
				spawn.unit = null;
				spawn.delay = 150;
			}
		}
	}
	
	@Override
	public String getLevelFileName() {
		// Loads the survival level file instead of one named after this test.
		return "survival";
	}
	
	@Override
	public boolean isLevelComplete() {
		return false;
	}
	
}
