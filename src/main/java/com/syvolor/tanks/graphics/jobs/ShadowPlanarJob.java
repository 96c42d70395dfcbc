package com.syvolor.tanks.graphics.jobs;

import com.syvolor.tanks.graphics.Model;

/**
 * One mesh to flatten onto the ground as a planar shadow.
 */
public final class ShadowPlanarJob
{
	// Data
	public Model		model;
	public Model.Mesh	mesh;
	public float[]		mLocal;
	
	// Constructor
	public ShadowPlanarJob()
	{
		mLocal = new float[16];
	}
}
