/*
 * Entity subclass for buildings that keeps a static table of type defines, filled by loadDefines
 * from a binary stream and indexed by type number. Spawning and game loading both take their
 * define from this table, so it must be loaded before either runs.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.World;

import java.io.IOException;

/*
 * Building class
 */
public class Building extends Entity {
	// override
	@Override
	public void onSpawn(int nType) {
		onSpawn(TypeDefs[nType]);
	}
	
	// override
	public void onSaveGame(BinaryWriter writer) throws IOException {
		super.onSaveGame(writer);
	}
	
	// override
	public void onLoadGame(TankRecon app, BinaryReader reader) throws IOException {
		super.onLoadGame(app, reader);
		m_Define = TypeDefs[m_Type];
	}
	
	/*
	 * CONSTRUCTION
	 */
	public Building(World world, int id) {
		super(world, id);
	}
	
	
	/*
	 * RUNTIME TYPE INFORMATION (RTTI)
	 */
	// override
	public int getRTTI() {
		return RTTI_BUILDING;
	}
	
	
	/*
	 * BUILDING DEFINES (SHARED)
	 */
	private static Define[] TypeDefs;	// entity defines
	
	public static Define[] loadDefines(TankRecon app, BinaryReader reader) throws IOException {
		int nCount = reader.readS32();
		TypeDefs = new Define[nCount];
		for(int i=0; i<nCount; i++) {
			Define def = new Define();
			def.load(app, reader);
			// Each define is stored at its own type index, not at i; a type of nCount or more
			// throws, and a repeated type leaves the later define and a null slot.
			TypeDefs[def.type] = def;
		}
		return TypeDefs;
	}
	
	public static int getNumDefines() {
		return TypeDefs.length;
	}
	
	public static Define getDefine(int type) {
		return TypeDefs[type];
	}
	
	public static int typeFromName(String typeName) {
		for(int i=0; i<TypeDefs.length; i++) {
			if (typeName.equals(TypeDefs[i].typeName)) {
				return i;
			}
		}
		return -1;
	}
}
