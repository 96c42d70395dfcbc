package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.World;

import java.io.IOException;

/**
 * General entity that blocks the path of the player
 */
public class Obstacle extends Entity {
	/**
	 * Filled only by loadDefines(). It stays null until then.
	 */
	private static Define[] TypeDefs = null;
	
	public Obstacle(World world,int id) {
		super(world,id);
	}

	//-------------------------------------------------------------------------
	// Basic entity functions	
	@Override
	public void onSpawn(int typeIndex) {
		// typeIndex must be a valid index into the loaded TypeDefs.
		onSpawn(TypeDefs[typeIndex]);
	}
	
	@Override
	protected void onSpawn(Define define) {
		super.onSpawn(define);
	}
	
	//-------------------------------------------------------------------------
	// Entity Late Binding	

	/**
	 * Called when loading game state from file
	 * @param recon The game instance
	 * @param reader Data stream to read from
	 * @throws IOException Thrown if an IO error occurs
	 */
	@Override
	public void onLoadGame( TankRecon recon, BinaryReader reader ) throws IOException {
		super.onLoadGame(recon, reader);
		// Restores the define from the saved type index, so loadDefines() must run before any game
		// is loaded.
		m_Define = TypeDefs[m_Type];
	}

	
	//-------------------------------------------------------------------------
	// Static entity functions	

	/**
	 * Load type defines
	 * @param recon The game instance
	 * @param reader Resource stream
	 * @return Loaded state defines
	 * @throws IOException Thrown if an IO error occurs
	 */
	public static Define[] loadDefines(TankRecon recon, BinaryReader reader) throws IOException {
		int count = reader.readInt();
		TypeDefs = new Define[count];
		for (int i = 0; i < count; i++) {
			Define define = new Define();
			define.load(recon, reader);
			// Slots are indexed by define.type, so each type must be unique and below count.
			TypeDefs[define.type] = define;
		}
		return TypeDefs;
	}

	/**
	 * Get number of type defines
	 * @return Number of type defines
	 */
	public static int getNumDefines() {
		return TypeDefs.length;
	}
	
	/**
	 * Get a type define from type index
	 * @param type Type index
	 * @return Type define
	 */
	public static Define getDefine(int type) {
		return TypeDefs[type];
	}
	
	/**
	 * Search for a type index from name
	 * @param typeName Type name to search
	 * @return Index or -1 if not found
	 */
	public static int typeFromName(String typeName) {
		for (int i = 0; i < TypeDefs.length; i++) {
			// Exact, case-sensitive match. The first matching index wins.
			if(typeName.equals(TypeDefs[i].typeName)) return i;
		}
		return -1;
	}	
	
	@Override
	public int getRTTI() {
		return RTTI_OBSTACLE;
	}
}
