package com.syvolor.tanks.world;

import com.syvolor.tanks.world.entities.Entity;

/**
 * Search record of World.findClosestTargetInView: the nearest entity within fSqrDist of the
 * origin, inside the view cone and in line of sight. fSqrDist shrinks as nearer ones are found.
 */
public class ClosestRec {
	public float	fPosX;
	public float	fPosY;
	public float	fDirX;
	public float	fDirY;
	public float	fCosFOV;	// cosine of the cone's half angle
	public float	fSqrDist;	// squared distance
	public Entity	closest;
}
