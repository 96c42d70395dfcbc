/*
 * Runs a mission that is won once a building whose type matches ADV_TANK_FACTORY explodes.
 * onEntityExplode sets m_bFactoryDestroyed, and isLevelComplete then advances the inherited
 * m_LevelOverDelay counter on each call until it passes LEVEL_OVER_DELAY. onSaveGame and
 * onLoadGame write and read the flag after the base level's data, in the same order.
 */
package com.syvolor.tanks.missions.beta;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class BetaArticBase extends Level
{
	public
	BetaArticBase(TankRecon game, int difficulty) {
		super(game, "beta_artic_base", difficulty);
		// The factory's numeric type id is resolved by name rather than saved, so onLoadGame has
		// to look it up again.
		m_TypeFactoryBuilding = Building.typeFromName("ADV_TANK_FACTORY");
	}

	@Override
	public void
	onSaveGame(BinaryWriter writer) throws IOException {
		super.onSaveGame(writer);
		writer.writeBoolean(m_bFactoryDestroyed);
	}
	
	@Override
	public void
	onLoadGame(TankRecon game, BinaryReader reader) throws IOException {
		super.onLoadGame(game, reader);
		m_TypeFactoryBuilding = Building.typeFromName("ADV_TANK_FACTORY");
		m_bFactoryDestroyed = reader.readBoolean();
	}

	@Override
	public boolean
	isLevelComplete() {
		// The && short-circuits, so the delay counter only starts advancing after the factory is
		// gone; the post-increment compares the old value against LEVEL_OVER_DELAY.
		return m_bFactoryDestroyed && m_LevelOverDelay++ > LEVEL_OVER_DELAY;
	}

	@Override
	public void
	onStart() {
		super.onStart();
		
		// Spawn the player
		placePlayer();
		
		// Initialise variables
		m_bFactoryDestroyed = false;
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
		if (entity.getRTTI() == Entity.RTTI_BUILDING && entity.getType() == m_TypeFactoryBuilding) {
			// Only a building whose type equals the resolved factory id sets the flag; other
			// buildings exploding leave it false.
			m_bFactoryDestroyed = true;
		}
	}
	
	private int m_TypeFactoryBuilding;
	private boolean m_bFactoryDestroyed;
}
