/*
 * Runs a mission won once three buildings whose define typeName is COM_TOWER have exploded.
 * onEntityExplode counts them in m_NumTowersDestroyed, and isLevelComplete then advances
 * m_LevelOverDelay past LEVEL_OVER_DELAY before reporting success. The count is saved and loaded
 * after the base level's data.
 */
package com.syvolor.tanks.missions.beta;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class BetaRecon extends Level
{
	public BetaRecon(TankRecon game, int difficulty) {
		super(game, "beta_recon", difficulty);
	}
	
	@Override
	public void
	onSaveGame(BinaryWriter writer) throws IOException {
		super.onSaveGame(writer);
		writer.writeInt(m_NumTowersDestroyed); 
	}

	@Override
	public void
	onLoadGame(TankRecon game, BinaryReader reader) throws IOException {
		super.onLoadGame(game, reader);
		
		m_NumTowersDestroyed = reader.readInt();
	}

	@Override
	public boolean
	isLevelComplete() {
		// The short-circuit keeps the delay counter still until the third tower falls.
		return m_NumTowersDestroyed >= 3 && m_LevelOverDelay++ > LEVEL_OVER_DELAY;
	}

	@Override
	public void
	onStart() {
		super.onStart();
		
		// Unlike the other missions here, the player's onSpawn is called before placePlayer.
		m_Game.getWorld().getPlayer().onSpawn();
		
		// Spawn the player
		placePlayer();
		
		// Initialise variables
		m_NumTowersDestroyed = 0;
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
			entity.getDefine().typeName.equals("COM_TOWER"))
		{
			// Each tower explosion adds one, so the count reaches 3 after the third.
			++m_NumTowersDestroyed;
		}
	}
	
	private int m_NumTowersDestroyed;
}
