/*
 * Holds one radar draw: the origin, the player's heading and position, and a pool of eight draw
 * lists with a numLists count. Each list carries a size, a color, a vertex buffer and an index
 * count.
 */
package com.syvolor.tanks.graphics.jobs;

import com.syvolor.odin.utils.DirectBuffer;

import java.nio.FloatBuffer;

public final class RadarJob
{
	static public class DrawList
	{
		// Data
		public float		fSize;
		public float[]		vColor;
		public FloatBuffer	vb;
		public int			numIndices;
	}
	
	// Data
	public float		xOrigin;
	public float		yOrigin;
	public float		fHeading;	// Direction player is facing.
	public float		xPlayer;	// Player position.
	public float		yPlayer;
	public DrawList[]	drawLists;
	public int			numLists;
	
	// Constructor
	public RadarJob()
	{
		drawLists = new DrawList[8];
		
		for( int i=0; i<drawLists.length; i++ )
		{
			drawLists[i] = new DrawList();
			// Each buffer gets 4 * 90 bytes from DirectBuffer, which is room for 90 floats.
			drawLists[i].vb = DirectBuffer.allocateBuffer( 4 * 90 ).asFloatBuffer();
		}
	}
}
