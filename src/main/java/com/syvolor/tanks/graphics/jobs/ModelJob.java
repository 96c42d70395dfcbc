package com.syvolor.tanks.graphics.jobs;

import com.syvolor.tanks.graphics.Model;

/**
 * One model to draw this frame. Slots are pooled and reused, and each push sets only what its
 * draw reads: mTurret for towers, fTrackCoords and fWheelsRot for tanks, vColor for alpha models.
 */
public final class ModelJob
{
	// Data
	public Model			model;
	public Model.MeshSet	meshSet;
	public float[]			mLocal;
	public float[]			mTurret;
	public float[]			vColor;
	public float			fTrackCoords;
	public float			fWheelsRot;
	
	// Constructor
	public ModelJob()
	{
		// Each matrix holds 16 floats, the colour RGBA.
		mLocal = new float[16];
		mTurret = new float[16];
		vColor = new float[4];
	}
}
