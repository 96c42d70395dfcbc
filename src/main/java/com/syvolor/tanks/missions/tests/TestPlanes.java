/*
 * Sets up a test level on the survival map with the player placed and a spawn list for enemy
 * helicopters of type RIDDLER. The list is registered with a count of 2 in the constructor and
 * reset on each start. Saving and loading store only the base level state, and the level never
 * reports completion.
 */
package com.syvolor.tanks.missions.tests;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.missions.SpawnList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.EnemyHelicopter;

import java.io.IOException;

public class TestPlanes extends Level {
	
	private SpawnList m_HelicoptersSpawnList;

	public TestPlanes(TankRecon game, int difficulty) {
		super(game, "test_planes", difficulty);
		World world = m_Game.getWorld();
		// Built once here; onStart only resets it.
		m_HelicoptersSpawnList = new SpawnList(world.getEnemyHelicopters());
		m_HelicoptersSpawnList.addType(EnemyHelicopter.typeFromName("RIDDLER"), 2);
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
		world.getPlayer().onSpawn();
		placePlayer();
		m_HelicoptersSpawnList.reset();
	}
	
	@Override
	public void onUpdate(int tick) {
		super.onUpdate(tick);
	}
	
	@Override
	public String getLevelFileName() {
		return "survival";
	}
	
	@Override
	public boolean isLevelComplete() {
		return false;
	}
	
}
