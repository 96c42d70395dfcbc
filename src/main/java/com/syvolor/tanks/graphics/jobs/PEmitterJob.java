package com.syvolor.tanks.graphics.jobs;

import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.utils.DirectBuffer;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * One particle emitter to draw this frame, as numQuads quads of four vertices.
 */
public final class PEmitterJob
{
	// The shared index buffer of the scene covers 100 quads.
	private static final int MAX_QUADS = 100;
	
	// Data
	public boolean		bBlendAdd;
	public float[]		mLocal;
	public Texture2D	texture;
	public int			numQuads;
	public FloatBuffer	vb;		// 12 floats per quad
	public IntBuffer	cb;		// 4 RGBA ints per quad
	public FloatBuffer	tcb;	// 8 floats per quad
	
	// Constructor
	public PEmitterJob()
	{
		mLocal = new float[16];
		vb = DirectBuffer.allocateBuffer( 4 * 12 * MAX_QUADS ).asFloatBuffer();
		cb = DirectBuffer.allocateBuffer( 4 * 4 * MAX_QUADS ).asIntBuffer();
		tcb = DirectBuffer.allocateBuffer( 4 * 8 * MAX_QUADS ).asFloatBuffer();
	}
}
