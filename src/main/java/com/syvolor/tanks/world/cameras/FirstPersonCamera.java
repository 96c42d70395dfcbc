/*
 * Follows an attached entity by rebuilding the world matrix as the product of its local matrix,
 * first loaded from the entity's camera attach point, and the entity's local transform. When
 * unattached, world equals local. Saving appends the attached entity's ID, or -1, after the base
 * fields, and loading resolves that ID through the world.
 */
package com.syvolor.tanks.world.cameras;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class FirstPersonCamera extends Camera {
	private Entity m_Attached;
	
	// Constructor
	public FirstPersonCamera(TankRecon game, String name) {
		super(game, name);
	}
	
	@Override
	protected void cleanWorld() {
		// If we aren't attached to an entity, then our world space matrix is our local space matrix
		if (m_Attached != null) {
			Matrix4f.mul(getLocal(), m_Attached.getLocal(), m_mWorld);
		} else {
			super.cleanWorld();
		}
	}
	
	@Override
	public void onSaveGame(BinaryWriter writer) throws IOException {
		super.onSaveGame(writer);
		writer.writeInt(m_Attached != null ? m_Attached.getID() : -1);
	}
	
	@Override
	public void onLoadGame(TankRecon game, BinaryReader reader) throws IOException {
		super.onLoadGame(game, reader);
		// Read after the base fields because onSaveGame wrote the ID last.
		m_Attached = game.getWorld().getEntity(reader.readInt());
		makeProjection();
	}
	
	@Override
	public void attach(Entity attach) {
		m_Attached = attach;
		
		if (m_Attached != null) {
			setLocal(m_Attached.getCameraAttachPoint());
		}
	}
	
	@Override
	public Entity getAttached() {
		return m_Attached;
	}
}
