/*
 * Keeps a 32 by 32 grid of 64-unit square cells over the world, with one byte of blocking bits per
 * cell and a fixed-size list of entity ids per cell. insert registers an entity in every cell its
 * bounding square covers and records those cells in the entity; remove and reloadOccupants later
 * work from that record, so it must match what was inserted. gatherEntities and rayCast bump a
 * shared stamp and write it into each entity they visit, so an entity spanning several cells is
 * handled once per call. lineOfSight, paintCells and rayCast step cell by cell between two points
 * with the same integer walk. Cells outside the grid count as blocked for every mask.
 */
package com.syvolor.tanks.world;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class WorldGrid {
	
	/**
	 * Dimensions are powers of two so that multiplying and dividing by them can be done with the
	 * paired shifts; SIZE is 32 cells of 64 units, which is 2048 world units per side.
	 */
	static public final int DIM = 32, DIM_SHIFT = 5, NUM_CELLS = DIM*DIM;
	static public final int CELL_SIZE = 64, CELL_SIZE_SHIFT = 6;
	/**
	 * Each cell owns 32 consecutive shorts in m_EntityIDs: slot 0 holds the count and slots 1 to
	 * 31 hold ids.
	 */
	static public final int MAX_ENTITIES_PER_CELL = 32, MAX_ENTITIES_PER_CELL_SHIFT = 5;
	static public final int SIZE = CELL_SIZE*DIM;

	/**
	 * Static scratch arrays shared by every instance, overwritten by each call to GetCellMinMax
	 * made through collideWorld or RandomPointInCell.
	 */
	static private float[] CellMin = new float[2], CellMax = new float[2];
	/**
	 * Holds the cell indices that gatherEntities gets from PaintSphere, so a query's bounding
	 * square must span at most 256 cells, for example 16 by 16.
	 */
	static private int[] CellsList = new int[256];

	private World m_TheWorld;
	/**
	 * Blocking bits per cell in row-major order, index y*32+x; a cell is blocked for a mask when
	 * the two share any set bit.
	 */
	private byte[] m_Cells;
	private short[] m_EntityIDs;
	/**
	 * Stamp bumped by each entity query and compared with Entity.m_CollisionTestID to skip
	 * entities already seen in this call.
	 */
	private int m_TestID;

	public WorldGrid(World _world) {
		m_TheWorld = _world;
		m_Cells = new byte[NUM_CELLS];
		m_EntityIDs = new short[NUM_CELLS*MAX_ENTITIES_PER_CELL];
		m_TestID = 0;
	}

	/**
	 * Builds a push vector away from blocked cells on the four sides of the current cell, using
	 * elements 12 and 13 of the matrix as x and y. The strength falls linearly from 1 at the
	 * shared edge to 0 at one radius away. Example: radius 20 and 5 units from a blocked left side
	 * gives 1 - 5/20 = 0.75 added to x. Returns whether any side pushed.
	 */
	public boolean avoidWorld(float[] _mLocal, float[] _vResult, float _fYourRadius, int _iCollideMask) {
		float fCurX = _mLocal[12];
		float fCurY = _mLocal[13];
		// The int cast truncates and the arithmetic shift floors, so 130 maps to cell 2 and -10
		// maps to cell -1.
		int cellX = (int)fCurX >> CELL_SIZE_SHIFT;
		int cellY = (int)fCurY >> CELL_SIZE_SHIFT;
		_vResult[0] = 0;
		_vResult[1] = 0;
		boolean bUnstuck = false;
		// left
		if (isBlocked(_iCollideMask, cellX-1, cellY)) {
			float fDistFromLeft = fCurX - (cellX << CELL_SIZE_SHIFT);
			if (fDistFromLeft < _fYourRadius) {
				// Standing exactly on the edge gives distance 0 and full strength 1.
				float fAmount = (fDistFromLeft > 0.0f) ? 1.0f - (fDistFromLeft / _fYourRadius) : 1.0f;
				_vResult[0] += fAmount;
				bUnstuck = true;
			}
		}
		// right
		if (isBlocked(_iCollideMask, cellX+1, cellY)) {
			float fDistFromRight = ((cellX+1) << CELL_SIZE_SHIFT) - fCurX;
			if (fDistFromRight < _fYourRadius) {
				float fAmount = (fDistFromRight > 0.0f) ? 1.0f - (fDistFromRight / _fYourRadius) : 1.0f;
				_vResult[0] -= fAmount;
				bUnstuck = true;
			}
		}
		// bottom
		if (isBlocked(_iCollideMask, cellX, cellY-1)) {
			float fDistFromBottom = fCurY - (cellY << CELL_SIZE_SHIFT);
			if (fDistFromBottom < _fYourRadius) {
				float fAmount = (fDistFromBottom > 0.0f) ? 1.0f - (fDistFromBottom / _fYourRadius) : 1.0f;
				_vResult[1] += fAmount;
				bUnstuck = true;
			}
		}
		// top
		if (isBlocked(_iCollideMask, cellX, cellY+1)) {
			float fDistFromTop = ((cellY+1) << CELL_SIZE_SHIFT) - fCurY;
			if (fDistFromTop < _fYourRadius) {
				float fAmount = (fDistFromTop > 0.0f) ? 1.0f - (fDistFromTop / _fYourRadius) : 1.0f;
				_vResult[1] -= fAmount;
				bUnstuck = true;
			}
		}
		return bUnstuck;
	}

	/**
	 * Resolves the entity's position against blocked cells, then re-registers it in the grid and
	 * calls onMoved. If its own cell is blocked it is pushed out through the nearest open side;
	 * otherwise it is clamped to stay one radius away from each blocked neighbour.
	 */
	public void collideWorld(WorldCollideRec _data) {
		float[] mLocal = _data.mLocal;
		float fCurX = mLocal[12];
		float fCurY = mLocal[13];
		int cellX = (int)fCurX >> CELL_SIZE_SHIFT;
		int cellY = (int)fCurY >> CELL_SIZE_SHIFT;
		int iCollideMask = _data.mask;
		
		// get blocked cells around
		boolean bBlockAbove = (cellY+1 < DIM) ? isBlocked(iCollideMask, cellX, cellY+1) : true;
		// Neighbours off the grid are treated as blocked, so the entity is never pushed out of the
		// world.
		boolean bBlockRight = (cellX+1 < DIM) ? isBlocked(iCollideMask, cellX+1, cellY) : true;
		boolean bBlockBelow = (cellY-1 >= 0) ? isBlocked(iCollideMask, cellX, cellY-1) : true;
		boolean bBlockLeft = (cellX-1 >= 0) ? isBlocked(iCollideMask, cellX-1, cellY) : true;
		// get bounds of current cell
		if (isBlocked(iCollideMask, cellX, cellY)) {
			GetCellMinMax(cellX, cellY, CellMin, CellMax);
			// Sides leading into blocked cells get Float.MAX_VALUE so they never win the
			// nearest-side test.
			float fDistToTop = (bBlockAbove) ? Float.MAX_VALUE : CellMax[1] - fCurY;
			float fDistToRight = (bBlockRight) ? Float.MAX_VALUE : CellMax[0] - fCurX;
			float fDistToBottom = (bBlockBelow) ? Float.MAX_VALUE : fCurY - CellMin[1];
			float fDistToLeft = (bBlockLeft) ? Float.MAX_VALUE : fCurX - CellMin[0];
			// Comparisons are strict, so ties and the case where all four sides are blocked fall
			// to the final else and push out through the left. Example: cell (2,3) spans 128..192
			// by 192..256; at (140,200) with all sides open the distances are top 56, right 52,
			// bottom 8, left 12, so y becomes 192 minus the radius.
			if (fDistToTop < fDistToBottom &&
				fDistToTop < fDistToRight &&
				fDistToTop < fDistToLeft)
				mLocal[13] = CellMax[1] + _data.fRadius2d;
			else if (fDistToBottom < fDistToTop &&
					fDistToBottom < fDistToRight &&
					fDistToBottom < fDistToLeft)
				mLocal[13] = CellMin[1] - _data.fRadius2d;
			else if (fDistToRight < fDistToTop &&
					fDistToRight < fDistToBottom &&
					fDistToRight < fDistToLeft)
				mLocal[12] = CellMax[0] + _data.fRadius2d;
			else
				mLocal[12] = CellMin[0] - _data.fRadius2d;
			_data.bCollide = true;
		}
		else {
			// check left
			if (bBlockLeft) {
				// Example: cellX 2 and radius 20 give a left bound of 148, so x 140 is moved to
				// 148.
				float fLeftBound = (cellX << CELL_SIZE_SHIFT) + _data.fRadius2d;
				if (fCurX < fLeftBound) {
					mLocal[12] = fLeftBound;
					_data.bCollide = true;
				}
			}
			// check right
			if (bBlockRight) {
				float fRightBound = ((cellX+1) << CELL_SIZE_SHIFT) - _data.fRadius2d;
				if (fCurX > fRightBound) {
					mLocal[12] = fRightBound;
					_data.bCollide = true;
				}
			}
			// check bottom
			if (bBlockBelow) {
				float fBottomBound = (cellY << CELL_SIZE_SHIFT) + _data.fRadius2d;
				if (fCurY < fBottomBound) {
					mLocal[13] = fBottomBound;
					_data.bCollide = true;
				}
			}
			// check top
			if (bBlockAbove) {
				float fTopBound = ((cellY+1) << CELL_SIZE_SHIFT) - _data.fRadius2d;
				if (fCurY > fTopBound) {
					mLocal[13] = fTopBound;
					_data.bCollide = true;
				}
			}
		}
		Entity entity = _data.entity;
		// remove must run before insert, because insert overwrites m_GridCells and m_NumGridCells
		// and the old cells would be lost, leaving stale ids in them.
		remove(entity);
		insert(entity);
		entity.onMoved();
	}

	/**
	 * Writes the indices of unblocked cells under the bounding square of the circle and returns
	 * how many. Off-grid cells are skipped because isBlocked reports them as blocked, so no index
	 * is -1. _cells must hold the whole square.
	 */
	public int gatherCells(float _x, float _y, float _fRadius, int[] _cells, int _iCollideMask) {
		int count = 0;
		int iMinX = (int)(_x - _fRadius) >> CELL_SIZE_SHIFT;
		int iMaxX = (int)(_x + _fRadius) >> CELL_SIZE_SHIFT;
		int iMinY = (int)(_y - _fRadius) >> CELL_SIZE_SHIFT;
		int iMaxY = (int)(_y + _fRadius) >> CELL_SIZE_SHIFT;
		for (int y=iMinY; y<=iMaxY; y++)
			for (int x=iMinX; x<=iMaxX; x++) {
				if (!isBlocked(_iCollideMask, x, y)) {
					_cells[count] = Coord2Index(x, y);
					count++;
				}
			}
		return count;
	}

	/**
	 * Fills _entities with each distinct entity listed in the cells under the circle's bounding
	 * square and returns the count; _entities must be large enough for all of them.
	 */
	public int gatherEntities(float _x, float _y, float _fRadius, Entity[] _entities) {
		m_TestID++;
		int count = 0;
		short[] data = m_EntityIDs;
		int num = PaintSphere(_x, _y, _fRadius, CellsList);
		for (int i=0; i<num; i++) {
			int cell = CellsList[i];
			// j starts at the first id slot and max is one past the last, since slot j-1 holds the
			// count.
			int j = (cell << MAX_ENTITIES_PER_CELL_SHIFT) + 1;
			int max = data[j-1] + j;
			while (j < max) {
				Entity entity = m_TheWorld.getEntity(data[j++]);
				if (m_TestID != entity.m_CollisionTestID) {
					_entities[count] = entity;
					entity.m_CollisionTestID = m_TestID;
					count++;
				}
			}
		}
		return count;
	}

	public void insert(Entity _entity) {
		int id = _entity.getID();
		int[] cells = _entity.m_GridCells;
		float[] trans = _entity.LocalArray;
		// Elements 12 and 13 of LocalArray are used as x and y; the covered cells are written
		// straight into the entity's own m_GridCells.
		int num = PaintSphere(trans[12], trans[13], _entity.getGeom().m_fRadius, cells);
		for (int i=0; i<num; i++)
			insertCell(id, cells[i]);
		_entity.m_NumGridCells = num;
	}
	
	public void insertCell(int _id, int _cell) {
		int idx0 = _cell << MAX_ENTITIES_PER_CELL_SHIFT, idx = idx0 + 1;
		short[] data = m_EntityIDs;
		// The count slot holds how many ids are stored; the new id goes at slot idx0 + count.
		int count = data[idx0] + 1;
		// Once 31 ids are stored further inserts are dropped silently, so a full cell
		// under-reports its occupants.
		if (count >= MAX_ENTITIES_PER_CELL)
			return;
		data[idx0] = (short)count;
		// A 32nd id is not stored, since it would land in the next cell's count slot.
		data[idx + count - 1] = (short)_id;	
	}
	
	public final boolean isBlocked(int _iCollideMask, int _x, int _y) {
		if (_x < 0 || _x >= DIM ||
			_y < 0 || _y >= DIM)
			return true;
		else
			return ((_iCollideMask & m_Cells[(_y << DIM_SHIFT) + _x]) != 0);
	}

	/**
	 * Walks the cells from the start point's cell to the end point's cell. On the first blocked
	 * cell it stores that cell's index and fDistance, the fraction of the segment from the start
	 * to the entered edge, and returns true. A clear path returns false and leaves the record's
	 * fields unchanged.
	 */
	public boolean lineOfSight(LineOfSightRec _data) {
		int iStartX = (int)_data.fX1 >> CELL_SIZE_SHIFT, iCurrentX = iStartX;
		int iStartY = (int)_data.fY1 >> CELL_SIZE_SHIFT, iCurrentY = iStartY;
		int iCollideMask = _data.collideMask;

		// early out if starting cell is blocked
		if (isBlocked(iCollideMask, iStartX, iStartY)) {
			// A blocked start cell, including one off the grid, reports distance 0.
			_data.bCollide = true;
			_data.idxCell = Coord2Index(iStartX, iStartY);
			_data.fDistance = 0;
			return true;
		}
		
		int iEndX = (int)_data.fX2 >> CELL_SIZE_SHIFT;
		int iEndY = (int)_data.fY2 >> CELL_SIZE_SHIFT;

		// Bresenham's line algorithm to check for any intersecting cells
		
		int deltax = iEndX - iStartX, deltay = iEndY - iStartY;
		int incrxc, incryc;
		// The walk runs on absolute cell deltas with a separate step direction per axis.
		if (deltax < 0) 		{	deltax = -deltax;	incrxc = -1;	}
		else					{	incrxc = 1;							}
		if (deltay < 0) 		{	deltay = -deltay;	incryc = -1;	}
		else					{	incryc = 1;							}
		// The loop makes d+1 passes and takes exactly deltax x steps and deltay y steps, each to
		// an edge-adjacent cell, so no cell touched diagonally is skipped. Example: deltas 2 and 1
		// step x on the second pass, y on the third and x on the fourth.
		int d = deltax + deltay;
		int d2 = d << 1;
		int x = 0, y = 0;
		int xend = d, yend = d;
		int deltax2 = deltax << 1, deltay2 = deltay << 1;

		while (d >= 0) {
			// x and xend are scaled by 2*d so the comparison avoids division; the x step is tested
			// before the y step, so a pass that moves both checks the x neighbour first.
			if (x > xend) {
				iCurrentX += incrxc;
				if (isBlocked(iCollideMask, iCurrentX, iCurrentY)) {
					// Precedence makes this (iCurrentX+1) << 6; moving right the entered edge is
					// the new cell's left side, moving left it is its right side. Example: start x
					// 100, end x 300, blocked cell 3 gives (192-100)/200 = 0.46.
					float res = (incrxc > 0) ? (iCurrentX << CELL_SIZE_SHIFT) : (iCurrentX+1 << CELL_SIZE_SHIFT);
					float fDelta = _data.fX2 - _data.fX1;
					_data.bCollide = true;
					_data.idxCell = Coord2Index(iCurrentX, iCurrentY);
					_data.fDistance = res - _data.fX1;
					// With a zero delta the unscaled distance in world units is kept.
					if (fDelta != 0)
						_data.fDistance /= fDelta;
					return true;
				}
				xend += d2;
			}
			if (y > yend) {
				iCurrentY += incryc;
				if (isBlocked(iCollideMask, iCurrentX, iCurrentY)) {
					float res = (incryc > 0) ? (iCurrentY << CELL_SIZE_SHIFT) : (iCurrentY+1 << CELL_SIZE_SHIFT);
					float fDelta = _data.fY2 - _data.fY1;
					_data.bCollide = true;
					_data.idxCell = Coord2Index(iCurrentX, iCurrentY);
					_data.fDistance = res - _data.fY1;
					if (fDelta != 0)
						_data.fDistance /= fDelta;
					return true;
				}
				yend += d2;
			}
			x += deltax2;
			y += deltay2;
			d--;
		}
		return false;
	}

	/**
	 * Discards a leading int, fills the blocking bytes from the reader, then clears all occupancy
	 * lists. Entities keep their recorded cells, so reloadOccupants or insert is needed to
	 * register them again.
	 */
	public void loadLevel(BinaryReader _reader) throws IOException {
		_reader.readInt();
		_reader.read(m_Cells);
		reset();
	}

	/**
	 * Applies the bit update to every in-grid cell on the walk from the first point's cell to the
	 * second's, including both end cells. Example: _setBits 0 with _mask ~2 clears bit 1 along the
	 * line.
	 */
	public void paintCells(float _x1, float _y1, float _x2, float _y2, int _setBits, int _mask) {
		int iStartX = (int)_x1 >> CELL_SIZE_SHIFT, iCurrentX = iStartX;
		int iStartY = (int)_y1 >> CELL_SIZE_SHIFT, iCurrentY = iStartY;
		int iEndX = (int)_x2 >> CELL_SIZE_SHIFT;
		int iEndY = (int)_y2 >> CELL_SIZE_SHIFT;

		// The start cell is painted before the loop because the walk only paints cells it steps
		// into.
		int idx = Coord2Index(iCurrentX, iCurrentY);
		if (idx != -1) {
			// OR sets _setBits, then AND with _mask clears every bit outside _mask,
			// including any just set. Cells off the grid are skipped.
			m_Cells[idx] |= _setBits;
			m_Cells[idx] &= _mask;
		}

		// Bresenham's line algorithm to check for any intersecting cells

		int deltax = iEndX - iStartX;
		int deltay = iEndY - iStartY;
		int incrxc, incryc;
		if (deltax < 0) 		{	deltax = -deltax;	incrxc = -1;	}
		else					{	incrxc = 1;							}
		if (deltay < 0) 		{	deltay = -deltay;	incryc = -1;	}
		else					{	incryc = 1;							}
		int d = deltax + deltay;
		int d2 = d << 1;
		int xend = d, yend = d;
		int x = 0, y = 0;
		int deltax2 = deltax << 1, deltay2 = deltay << 1;

		while (d >= 0) {
			if (x > xend) {
				iCurrentX += incrxc;
				idx = Coord2Index(iCurrentX, iCurrentY);
				if (idx != -1) {
					m_Cells[idx] |= _setBits;
					m_Cells[idx] &= _mask;
				}
				xend += d2;
			}
			if (y > yend) {
				iCurrentY += incryc;
				idx = Coord2Index(iCurrentX, iCurrentY);
				if (idx != -1) {
					m_Cells[idx] |= _setBits;
					m_Cells[idx] &= _mask;
				}
				yend += d2;
			}
			x += deltax2;
			y += deltay2;
			d--;
		}
	}

	/**
	 * Walks the cells along vDir scaled by fLength from vPosStart, testing entities in each cell
	 * before stepping. It stops at the first cell where an entity test sets bCollide, or at a
	 * blocked cell, storing fDistCollide in world units and idxCell. bCollide is not cleared here,
	 * so a caller passing true stops at the start cell.
	 */
	public void rayCast(RayCastRec _data) {
		m_TestID++;

		float fStartX = _data.vPosStart[0];
		float fStartY = _data.vPosStart[1];
		int iStartX = (int)fStartX >> CELL_SIZE_SHIFT, iCurrentX = iStartX;
		int iStartY = (int)fStartY >> CELL_SIZE_SHIFT, iCurrentY = iStartY;
		int iCollideMask = _data.collideMask;

		// early out if starting cell is blocked
		if (isBlocked(iCollideMask, iStartX, iStartY)) {
			// A blocked start cell reports a hit at distance 0.
			_data.bCollide = true;
			_data.fDistCollide = 0;
			_data.idxCell = Coord2Index(iStartX, iStartY);
			return;
		}

		float fEndX = _data.vDir[0]*_data.fLength + fStartX;
		float fEndY = _data.vDir[1]*_data.fLength + fStartY;

		// Bresenham's line algorithm to check for any intersecting cells

		int deltax = ((int)fEndX >> CELL_SIZE_SHIFT) - iStartX;
		int deltay = ((int)fEndY >> CELL_SIZE_SHIFT) - iStartY;
		int incrxc, incryc;
		if (deltax < 0) 		{	deltax = -deltax;	incrxc = -1;	}
		else					{	incrxc = 1;							}
		if (deltay < 0) 		{	deltay = -deltay;	incryc = -1;	}
		else					{	incryc = 1;							}
		int d = deltax + deltay;
		int d2 = d << 1;
		int x = 0, y = 0;
		int xend = d, yend = d;
		int deltax2 = deltax << 1, deltay2 = deltay << 1;

		while (d >= 0) {
			// check entities
			int cellIdx = Coord2Index(iCurrentX, iCurrentY);
			// The current cell is always on the grid, because the start was checked and every step
			// into a blocked or off-grid cell returns before the next pass.
			short[] data = m_EntityIDs;
			int idx0 = cellIdx << MAX_ENTITIES_PER_CELL_SHIFT, idx1 = idx0 + 1;
			int max = data[idx0] + idx0;
			while (idx1 <= max) {
				Entity entity = m_TheWorld.getEntity(data[idx1++]);
				// The owner in exclude is skipped, entities already tested this call are skipped,
				// and only types whose bit is set in entityMask are tested.
				if (_data.exclude != entity && m_TestID != entity.m_CollisionTestID)
					if ((_data.entityMask & (1 << entity.getRTTI())) != 0) {
						entity.rayCastOBB(_data);
						entity.m_CollisionTestID = m_TestID;
					}
			}
			if (_data.bCollide) {
				_data.idxCell = cellIdx;
				return;
			}
			if (x > xend) {
				iCurrentX += incrxc;
				if (isBlocked(iCollideMask, iCurrentX, iCurrentY)) {
					// Same entered-edge rule as lineOfSight, but the fraction is scaled by fLength
					// to give a world distance, and a zero delta yields distance 0.
					float res = (incrxc > 0) ? (iCurrentX << CELL_SIZE_SHIFT) : (iCurrentX+1 << CELL_SIZE_SHIFT);
					float fDelta = fEndX - fStartX;
					res = (fDelta != 0) ? (res - fStartX) / fDelta : 0;
					_data.bCollide = true;
					_data.fDistCollide = _data.fLength * res;
					// idxCell is the last open cell before the wall, unlike lineOfSight, which
					// reports the blocked cell.
					_data.idxCell = cellIdx;
					return;
				}
				xend += d2;
			}
			if (y > yend) {
				iCurrentY += incryc;
				if (isBlocked(iCollideMask, iCurrentX, iCurrentY)) {
					float res = (incryc > 0) ? (iCurrentY << CELL_SIZE_SHIFT) : (iCurrentY+1 << CELL_SIZE_SHIFT);
					float fDelta = fEndY - fStartY;
					res = (fDelta != 0) ? (res - fStartY) / fDelta : 0;
					_data.bCollide = true;
					_data.fDistCollide = _data.fLength * res;
					_data.idxCell = cellIdx;
					return;
				}
				yend += d2;
			}
			x += deltax2;
			y += deltay2;
			d--;
		}
	}

	/**
	 * Clears every occupancy list and rebuilds it from each entity's recorded cells without
	 * recomputing coverage. Entities with no recorded cells are skipped.
	 */
	public void reloadOccupants() {
		reset();
		int num = m_TheWorld.getNumEntities();
		for (int i=0; i<num; i++) {
			Entity entity = m_TheWorld.getEntity(i);
			int iCells = entity.m_NumGridCells;
			if (iCells > 0) {
				int id = entity.getID();
				int[] cells = entity.m_GridCells;
				for (int j=0; j<iCells; j++)
					insertCell(id, cells[j]);
			}
		}
	}

	/**
	 * Uses the entity's recorded cells, then zeroes its count so a second call does nothing.
	 */
	public void remove(Entity _entity) {
		int iCells = _entity.m_NumGridCells;
		if (iCells > 0) {
			int id = _entity.getID();
			int[] cells = _entity.m_GridCells;
			for (int i=0; i<iCells; i++)
				removeCell(id, cells[i]);
			_entity.m_NumGridCells = 0;
		}
	}
	
	/**
	 * Removes the first match by moving the last stored id into its slot and shrinking the count.
	 * Example: ids 5, 7, 9 minus 5 leaves 9, 7. An id not present, such as one dropped by a full
	 * cell, is ignored.
	 */
	public void removeCell(int _id, int _idx) {
		int idx0 = _idx << MAX_ENTITIES_PER_CELL_SHIFT, idx1 = idx0 + 1;
		int count = m_EntityIDs[idx0];
		int max = idx0 + count;
		for (int i=idx1; i<=max; i++) {
			if (m_EntityIDs[i] == _id) {
				m_EntityIDs[i] = m_EntityIDs[max];
				m_EntityIDs[idx0] = (short)(count-1);
				return;
			}
		}
	}
	
	/**
	 * Zeroes every count and id; the blocking bytes in m_Cells are kept.
	 */
	public void reset() {
		int iNum = m_EntityIDs.length;
		for (int i=0; i<iNum; i++)
			m_EntityIDs[i] = 0;
	}

	/**
	 * Splits the index into row and column and adds half a cell. Example: index 37 gives column 5,
	 * row 1, centre (352, 96).
	 */
	static final void GetCellCenter(int _idx, float[] _result) {
		int y = _idx >> DIM_SHIFT;
		int x = _idx - (y << DIM_SHIFT);
		_result[0] = (x << CELL_SIZE_SHIFT) + (CELL_SIZE >> 1);
		_result[1] = (y << CELL_SIZE_SHIFT) + (CELL_SIZE >> 1);
	}

	static final void GetCellMinMax(int _x, int _y, float[] _min, float[] _max) {
		_min[0] = _x << CELL_SIZE_SHIFT;
		_min[1] = _y << CELL_SIZE_SHIFT;
		_max[0] = _min[0] + CELL_SIZE;
		_max[1] = _min[1] + CELL_SIZE;
	}

	/**
	 * Writes the indices of the cells under the circle's bounding square, clipped to the grid, and
	 * returns how many. Example: centre (100,100) with radius 40 spans cells 0 to 2 on each axis,
	 * 9 cells. A square wholly off the grid yields 0 because min ends above max.
	 */
	static final public int PaintSphere(float _x, float _y, float _fRadius, int[] _cells) {
		int num = 0;
		int min_x = (int)(_x - _fRadius) >> CELL_SIZE_SHIFT;
		int max_x = (int)(_x + _fRadius) >> CELL_SIZE_SHIFT;
		int min_y = (int)(_y - _fRadius) >> CELL_SIZE_SHIFT;
		int max_y = (int)(_y + _fRadius) >> CELL_SIZE_SHIFT;
		
		// clip to the world borders
		min_x = (min_x < 0) ? 0 : min_x;
		max_x = (max_x >= WorldGrid.DIM) ? WorldGrid.DIM-1 : max_x;
		min_y = (min_y < 0) ? 0 : min_y;
		max_y = (max_y >= DIM) ? WorldGrid.DIM-1 : max_y;
		
		for (int iy=min_y; iy<=max_y; iy++) {
			int y = iy << DIM_SHIFT;
			for (int ix=min_x; ix<=max_x; ix++) {
				_cells[num++] = y + ix;
			}
		}
		return num;
	}

	/**
	 * Splits the index into column and row and delegates.
	 */
	static final public void RandomPointInCell(RandomMT _mt, int _idx, float[] _result, int _resultIndex, float _fBorder) {
		int cellY = _idx >> DIM_SHIFT;
		int cellX = _idx - (cellY << DIM_SHIFT);
		RandomPointInCell(_mt, cellX, cellY, _result, _resultIndex, _fBorder);
	}

	/**
	 * Draws each coordinate from _mt between the cell's edges inset by _fBorder and writes x and y
	 * at _resultIndex and the next slot.
	 */
	static final public void RandomPointInCell(RandomMT _mt, int _x, int _y, float[] _result, int _resultIndex, float _fBorder) {
		GetCellMinMax(_x, _y, CellMin, CellMax);
		_result[_resultIndex] = _mt.nextFloat(CellMin[0] + _fBorder, CellMax[0] - _fBorder);
		_result[_resultIndex + 1] = _mt.nextFloat(CellMin[1] + _fBorder, CellMax[1] - _fBorder);
	}

	/**
	 * Returns the row-major index, or -1 for coordinates off the grid.
	 */
	static final int Coord2Index(int _x, int _y) {
		if (_x < 0 || _x >= DIM ||
			_y < 0 || _y >= DIM)
			return -1;
		else
			return (_y << DIM_SHIFT) + _x;
	}
	
}
