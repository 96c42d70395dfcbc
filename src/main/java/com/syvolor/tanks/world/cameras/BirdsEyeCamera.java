/*
 * When attached, rebuilds the world matrix as a fixed top-down pose 25 units above the entity on
 * z. When unattached, the world matrix is just the local matrix. Attaching also loads the entity's
 * camera attach point as the local matrix.
 */
package com.syvolor.tanks.world.cameras;

import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.entities.Entity;

public class BirdsEyeCamera extends Camera {
	private Entity m_Attached;
	
	// Constructor
	public BirdsEyeCamera(TankRecon game, String name) {
		super(game, name);
	}
	
	@Override
	protected void cleanWorld() {
		if (m_Attached != null) {
			float[] m = m_mWorld.e;
			float[] attached = m_Attached.getLocal().e;
			
			// The entity's rotation is ignored. cleanView reads column 1 as forward, (0,0,-1),
			// which points straight down, and column 2 as up, which is +y.
			m[0] = 1;
			m[1] = 0;
			m[2] = 0;
			m[3] = 0;
			m[4] = 0;
			m[5] = 0;
			m[6] = -1;
			m[7] = 0;
			m[8] = 0;
			m[9] = 1;
			m[10] = 0;
			m[11] = 0;
			m[12] = attached[12];
			m[13] = attached[13];
			m[14] = attached[14] + 25;
			m[15] = 1;
		} else {
			super.cleanWorld();
		}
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
