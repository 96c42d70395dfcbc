/*
 * Draws a unit cube centered on the origin as 12 wireframe edges with OpenGL ES 1.0, building its
 * vertex and index buffers once, on the first draw.
 */
package com.syvolor.tanks.graphics;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.utils.DirectBuffer;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class ShapeBox
{
    static void init()
    {
        // 96 bytes hold 8 vertices of three floats each. Vertices 0 to 3 lie at y = -0.5 and 4 to
        // 7 at y = 0.5, in the same order.
        VB = DirectBuffer.allocateBuffer(96).asFloatBuffer();

        VB.put(-0.5f);  VB.put(-0.5f);  VB.put(-0.5f);
        VB.put( 0.5f);  VB.put(-0.5f);  VB.put(-0.5f);
        VB.put( 0.5f);  VB.put(-0.5f);  VB.put( 0.5f);
        VB.put(-0.5f);  VB.put(-0.5f);  VB.put( 0.5f);

        VB.put(-0.5f);  VB.put( 0.5f);  VB.put(-0.5f);
        VB.put( 0.5f);  VB.put( 0.5f);  VB.put(-0.5f);
        VB.put( 0.5f);  VB.put( 0.5f);  VB.put( 0.5f);
        VB.put(-0.5f);  VB.put( 0.5f);  VB.put( 0.5f);

        VB.rewind();

        // 48 bytes hold 24 shorts: pairs for the bottom square, then the top square, then the four
        // verticals 0-4, 1-5, 2-6 and 3-7.
        IB = DirectBuffer.allocateBuffer(48).asShortBuffer();

        short[] indices = {
            0, 1, 1, 2, 2, 3,
            3, 0, 4, 5, 5, 6,
            6, 7, 7, 4, 0, 4,
            1, 5, 2, 6, 3, 7
        };
        IB.put(indices);
        IB.rewind();
    }

	public static final void RenderCenteredWireframe(GraphicsDevice graphics)
	{
		if (VB == null)
		{
            init();
		}
		
	    GL10 gl = graphics.getGL10();
	    
	    // Only the vertex pointer is set, so the caller must have enabled the vertex array, and
	    // the current transform places and scales the cube.
	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VB);
	    gl.glDrawElements(GL10.GL_LINES, IB.capacity(), GL10.GL_UNSIGNED_SHORT, IB);
	}
	
	private static FloatBuffer 	VB;
	private static ShortBuffer  IB;
}
