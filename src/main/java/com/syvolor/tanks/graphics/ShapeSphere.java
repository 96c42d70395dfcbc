/*
 * Draws a wireframe unit sphere centered on the origin with OpenGL ES 1.0 lines. On the first draw
 * it fills one vertex buffer with latitude rings and longitude lines built from 16 slices and 16
 * stacks.
 */
package com.syvolor.tanks.graphics;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.utils.DirectBuffer;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class ShapeSphere
{
    static private final int CACHE_SIZE = 240;

    static void init()
    {
        // Room for NumIndices vertices of 12 bytes each, three floats per vertex.
        VB = DirectBuffer.allocateBuffer(NumIndices * 12).asFloatBuffer();

        final float[] x     = new float[CACHE_SIZE];
        final float[] y     = new float[CACHE_SIZE];

        final float[] x2    = new float[CACHE_SIZE];
        final float[] y2    = new float[CACHE_SIZE];

        final float[] rho   = new float[CACHE_SIZE];
        final float[] z     = new float[CACHE_SIZE];
            
        final float[] z1    = new float[CACHE_SIZE];
        final float[] rho1  = new float[CACHE_SIZE];
            
        for (int i = 0; i < SLICES; i++)
        {
            float theta = ((float)i * 2.0f * FastMath.PI) / (float)SLICES;

            x[i] = FastMath.sinf(theta);
            y[i] = FastMath.cosf(theta);

            x2[i] = x[i];
            y2[i] = y[i];
        }

        // phi runs from 0 to pi, so z = cos(phi) goes from 1 at one pole to -1 at the other, and
        // rho = sin(phi) is the ring radius. For example, j = 8 gives z = 0 and rho = 1.
        for (int j = 0; j <= STACKS; j++)
        {
            float phi = FastMath.PI * (float)j / (float)STACKS;

            z1[j]   = FastMath.sinf(phi);
            rho1[j] = FastMath.cosf(phi);

            rho[j] = 1.0f * FastMath.sinf(phi);
            z[j] = 1.0f * FastMath.cosf(phi);
        }

        // Forces the pole radii to exactly zero, so both ends of every longitude line meet at a
        // single point.
        rho[0] = 0.0f;
        rho[STACKS] = 0.0f;

        // Close shape
        x[SLICES] = x[0];
        // Index SLICES repeats index 0, so the last segment of each ring ends where the ring
        // began.
        y[SLICES] = y[0];

        x2[SLICES] = x2[0];
        y2[SLICES] = y2[0];

        // Latitude rings
        for (int j = 1; j < STACKS; j++)
        {
            // Rings skip j = 0 and j = STACKS, whose radius is zero, which leaves 15 rings of 16
            // segments each.
            final float r = rho[j];
            final float zj = z[j];

            for (int i = 1; i <= SLICES; i++)
            {
                VB.put(x[i - 1] * r);
                VB.put(y[i - 1] * r);
                VB.put(zj);

                VB.put(x[i] * r);
                VB.put(y[i] * r);
                VB.put(zj);
            }
        }

        // Longitude lines
        for (int i = 0; i < SLICES; i++)
        {
            // Each longitude line runs from pole to pole in 16 segments, one per stack.
            final float x0 = x[i];
            final float y0 = y[i];

            for (int j = 1; j <= STACKS; j++)
            {
                VB.put(rho[j - 1] * x0);
                VB.put(rho[j - 1] * y0);
                VB.put(z[j - 1]);

                VB.put(rho[j] * x0);
                VB.put(rho[j] * y0);
                VB.put(z[j]);
            }
        }

        VB.rewind();
    }

    public static final void RenderWireframe(GraphicsDevice graphics)
    {
        if (VB == null)
        {
            init();
        }

        GL10 gl = graphics.getGL10();

        // Each pair of consecutive vertices forms a separate line. Only the vertex pointer is set
        // here, so client state and transform come from the caller.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VB);
        gl.glDrawArrays(GL10.GL_LINES, 0, NumIndices);
    }

    static private final int SLICES          = 16;
    static private final int STACKS          = 16;

    static private int       NumIndices      = 1088;
    static private FloatBuffer VB;
}
