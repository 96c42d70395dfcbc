/*
 * Tracks the lab's destruction in one boolean, written and read after the base level's data in
 * onSaveGame and onLoadGame and cleared in onStart after placePlayer.
 */
package com.syvolor.tanks.missions.beta;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

/**
 * Level is won once a building whose define typeName is RESEARCH explodes.
 */
public class BetaResearchLab extends Level
{
	public BetaResearchLab(TankRecon game, int difficulty) {
		super(game, "beta_research_lab", difficulty);
	}

	@Override
	public void
	onSaveGame(BinaryWriter writer) throws IOException {
		super.onSaveGame(writer);
		writer.writeBoolean(m_bLabDestroyed);
	}
	
	@Override
	public void
	onLoadGame(TankRecon game, BinaryReader reader) throws IOException {
		super.onLoadGame(game, reader);
		m_bLabDestroyed = reader.readBoolean();
	}

	@Override
	public boolean
	isLevelComplete() {
		// Once the lab is gone, each call advances m_LevelOverDelay, and true is returned only
		// when its old value exceeds LEVEL_OVER_DELAY.
		return m_bLabDestroyed && m_LevelOverDelay++ > LEVEL_OVER_DELAY;
	}

	@Override
	public void
	onStart() {
		super.onStart();
		
		// Spawn the player
		placePlayer();
		
		// Initialise variables
		m_bLabDestroyed = false;
	}

	@Override
	public void
	onUpdate(int tick) {
		super.onUpdate(tick);
	}
	
	@Override
	public void
	onEntityExplode(Entity entity) {
		super.onEntityExplode(entity);
		
		// RTTI 7 is a building
		if (entity.getRTTI() == Entity.RTTI_BUILDING &&
			entity.getDefine().typeName.equals("RESEARCH"))
		{
			// The flag is only ever set to true here, so a second RESEARCH explosion changes
			// nothing.
			m_bLabDestroyed = true;
		}
	}
	
	private boolean m_bLabDestroyed;
}
