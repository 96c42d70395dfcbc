package com.syvolor.tanks.world;

/**
 * In and out record of WorldGrid.lineOfSight. On a hit, fDistance is the fraction (0..1) of the
 * line from (fX1,fY1) to (fX2,fY2) at which it enters the blocked cell.
 */
class LineOfSightRec {
	// In
	public float	fX1;
	public float	fY1;
	public float	fX2;
	public float	fY2;
	public int		collideMask;
	
	// Out
	public boolean	bCollide;
	public int		idxCell;
	public float	fDistance;
}
