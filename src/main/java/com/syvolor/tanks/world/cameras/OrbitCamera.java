/*
 * Circles an attached entity. Unless paused, each update advances the heading and grows the orbit
 * distance toward a final value. It then builds the orbit rotation and casts a ray from the entity
 * so terrain and tunnels stay out of the way. The camera is placed at the hit or at the full
 * length and aimed back at the entity. The world matrix is that orbit matrix, so the local matrix
 * and any transition are ignored, and attach must be given an entity before onUpdate runs.
 */
package com.syvolor.tanks.world.cameras;

import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.RayCastRec;
import com.syvolor.tanks.world.entities.Entity;

public class OrbitCamera extends Camera {
	private static final float ORBIT_SPEED = 0.2f;
	private static final float ORBIT_HEADING_SPEED = 1;
	
	private Entity m_Attached;
	private boolean m_bPause;
	
	private float m_fOrbitDistance;
	private float m_fOrbitFinalDistance;
	private float m_fOrbitHeading;
	private float m_fOrbitSpeed = ORBIT_SPEED;
	private float m_fOrbitHeadingSpeed = ORBIT_HEADING_SPEED;
	
	private Matrix4f m_mOrbit = new Matrix4f();
	private Matrix4f m_mRotXAxis = new Matrix4f();
	private RayCastRec m_RayCast;
	
	// Constructor
	public OrbitCamera(TankRecon game, String name) {
		super(game, name);
		m_RayCast = new RayCastRec();
		// The ray skips entities whose RTTI is 9-12 (bullets, explosions, particle emitters, pickups).
		m_RayCast.entityMask = ~(MathUtils.bit(Entity.RTTI_BULLET) | MathUtils.bit(Entity.RTTI_EXPLODE) | MathUtils.bit(Entity.RTTI_PARTICLE_EMITTER) | MathUtils.bit(Entity.RTTI_PICKUP));
		m_RayCast.collideMask = Entity.MASK_COLLIDE_TERRAIN | Entity.MASK_COLLIDE_TUNNEL;
		// A fixed 25-degree tilt about x, applied after the heading rotation on each update.
		m_mRotXAxis.loadAxisAngle(1, 0, 0, FastMath.toRadians(25));
	}
	
	@Override
	protected void cleanWorld() {
		m_mWorld.set(m_mOrbit);
	}
	
	public void setOrbitDistance(float fOrbitDistance) {
		m_fOrbitDistance = fOrbitDistance;
	}
	
	public void setOrbitFinalDistance(float fOrbitFinalDistance) {
		m_fOrbitFinalDistance = fOrbitFinalDistance;
	}
	
	public void setOrbitSpeed(float fOrbitSpeed) {
		m_fOrbitSpeed = fOrbitSpeed;
	}
	
	public void setOrbitHeadingSpeed(float fOrbitHeadingSpeed) {
		m_fOrbitHeadingSpeed = fOrbitHeadingSpeed;
	}
	
	@Override
	public void attach(Entity attach) {
		m_Attached = attach;
		
		if (m_Attached != null) {
			m_fOrbitHeading = m_Attached.getHeading();
		}
	}
	
	public void pause(boolean bPause) {
		m_bPause = bPause;
	}
	
	@Override
	public void onUpdate(int tick) {
		float[] entity = m_Attached.LocalArray;
		float[] orbit = m_mOrbit.e;
		
		if (!m_bPause) {
			m_fOrbitHeading += m_fOrbitHeadingSpeed;
			if (m_fOrbitHeading >= 360) {
				m_fOrbitHeading -= 360;
			}
			// For example, distance 10, speed 0.2 and final 15 reach 15 after 25 updates. A start
			// above the final value is clamped down at once.
			m_fOrbitDistance = Math.min(m_fOrbitDistance + m_fOrbitSpeed, m_fOrbitFinalDistance);
		}
		
		m_mOrbit.loadAxisAngle(0, 0, 1, FastMath.toRadians(m_fOrbitHeading));
		Matrix4f.mul(m_mOrbit, m_mRotXAxis, m_mOrbit);
		
		// The ray starts at the entity and runs along orbit column 1, the axis cleanView treats as
		// forward.
		System.arraycopy(entity, 12, m_RayCast.vPosStart, 0, 3);
		System.arraycopy(orbit, 4, m_RayCast.vDir, 0, 3);
		m_RayCast.fLength = m_fOrbitDistance;
		m_RayCast.exclude = m_Attached;
		m_RayCast.bCollide = false;
		m_RayCast.fDistCollide = Float.MAX_VALUE;
		m_Game.getWorld().rayCast(m_RayCast);
		
		float fDist;
		// On a hit, the camera stops at the obstacle instead of behind it.
		if (m_RayCast.bCollide) {
			fDist = m_RayCast.fDistCollide;
		} else {
			fDist = m_RayCast.fLength;
		}
		
		orbit[12] = entity[12] + orbit[4] * fDist;
		orbit[13] = entity[13] + orbit[5] * fDist;
		orbit[14] = entity[14] + orbit[6] * fDist;
		
		m_mOrbit.orientAt(entity[12], entity[13], entity[14]);
		
		// The base update then copies m_mOrbit into the world matrix through cleanWorld, applies
		// any shake, and rebuilds view and planes.
		super.onUpdate(tick);
	}
}
