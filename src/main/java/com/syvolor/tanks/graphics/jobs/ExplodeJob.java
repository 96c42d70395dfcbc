/*
 * Carries the data for drawing an exploding model: a fixed pool of 22 pieces, each pairing a mesh
 * with two 16-float matrices, plus a numPieces count.
 */
package com.syvolor.tanks.graphics.jobs;

import com.syvolor.tanks.graphics.Model;

public final class ExplodeJob
{
	// Data
	public Model		model;
	public int			numPieces;
	public Piece[]		mPieces;
	
	static public class Piece
	{
		// Data
		public Model.Mesh	mesh;
		public float[]		mLocal;
		public float[]		mRot;
		
		public Piece()
		{
			mLocal = new float[16];
			mRot = new float[16];
		}
	}
	
	// Constructor
	public ExplodeJob()
	{
		mPieces = new Piece[22];
		
		for( int i=0; i<mPieces.length; i++ )
			mPieces[i] = new Piece();
	}
}
