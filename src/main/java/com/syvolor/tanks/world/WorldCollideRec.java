package com.syvolor.tanks.world;

import com.syvolor.tanks.world.entities.Entity;

/**
 * In and out record of WorldGrid.collideWorld. mLocal is the entity's own local matrix array, so
 * pushing it out of blocked cells moves the entity.
 */
class WorldCollideRec {
	public Entity	entity;
	public float[]	mLocal;
	public float	fRadius2d;
	public int		mask;
	public boolean	bCollide;
}
