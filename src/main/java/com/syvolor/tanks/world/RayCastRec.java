package com.syvolor.tanks.world;

import com.syvolor.tanks.world.entities.Entity;

/**
 * In and out record of World.rayCast. Callers set the ray, the masks and the entity to skip, and
 * reset bCollide, fDistCollide (to a large value, since only nearer entity hits are kept),
 * collider and idxCell before each cast.
 */
public class RayCastRec {
	// In
	public float[]	vPosStart = new float[3];	// world space start of the ray
	public float[]	vDir = new float[3];		// unit direction
	public float	fLength;					// longest distance tested
	public int		collideMask;				// grid cells that block the ray
	public int		entityMask;					// one bit per entity RTTI to test
	public Entity	exclude;					// entity that is skipped
	
	// Out
	public boolean	bCollide;
	public float	fDistCollide;				// distance to the first hit, in world units
	public Entity	collider;					// entity that was hit; null for a wall
	public int		idxCell;					// cell where the ray stopped
}
