/*
 * Reads a textured mesh of positions and texture coordinates from a BinaryReader and copies it
 * into OpenGL ES 1.1 vertex buffer objects. load must run before uploadObject: it picks
 * interleaved or separate storage from the device's interleaved-array support and sizes vboIDs to
 * match. uploadObject registers the mesh with the device, and deleteObject frees its buffers and
 * unregisters it; both depend on m_bLoaded.
 */
package com.syvolor.tanks.graphics;

import com.syvolor.odin.graphics.GLObject;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.utils.DirectBuffer;
import com.syvolor.tanks.TankRecon;

import java.io.IOException;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

public class Mesh extends GLObject
{
    public static final int TYPE_SKYBOX_MESH     = 0;
    public static final int TYPE_WORLD_MESH      = 1;
    public static final int TYPE_GRASS_MESH      = 2;
    public static final int TYPE_OBJECT_MESH     = 3;

    public int                      type;
    public Texture2D                texture;
    public int                      numIndices;
    public FloatBuffer              vb;
    public FloatBuffer              tcb;
    public float[]                  vMin = new float[3];
    public float[]                  vMax = new float[3];
    public int[]                    vboIDs = new int[1];

    /**
     * Stream order: type, texture name, vertex count, five floats per vertex (three position, two
     * texture coordinates), then vMin and vMax. With 100 vertices the interleaved branch allocates
     * 2000 bytes, and the separate branch allocates 1200 for positions and 800 for texture
     * coordinates.
     */
    public void load(TankRecon tanks, BinaryReader in) throws IOException
    {
        type = in.readS32();
        texture = (Texture2D)tanks.getTexture(in.readString());

        final int numVertices = in.readS32();
        numIndices = numVertices;

        // uploadObject asks the device the same question and must get the same answer, since only
        // the separate branch creates tcb and a second buffer id.
        boolean bInterleave = tanks.getApp().getGraphicsDevice().areInterleavedArraysSupported();
        if (bInterleave)
        {
            vb = DirectBuffer.allocateBuffer(numVertices * 4 * 5).asFloatBuffer();

            vboIDs = new int[1];

            for (int i = 0; i < numVertices; i++)
            {
                vb.put(in.readFloat());
                vb.put(in.readFloat());
                vb.put(in.readFloat());
                vb.put(in.readFloat());
                vb.put(in.readFloat());
            }
            // Each filled buffer is rewound so later readers start at the first float rather than
            // at its end.
            vb.rewind();
        }
        else
        {
            vb = DirectBuffer.allocateBuffer(numVertices * 4 * 3).asFloatBuffer();
            tcb = DirectBuffer.allocateBuffer(numVertices * 4 * 2).asFloatBuffer();

            vboIDs = new int[2];

            for (int i = 0; i < numVertices; i++)
            {
                vb.put(in.readFloat());
                vb.put(in.readFloat());
                vb.put(in.readFloat());

                tcb.put(in.readFloat());
                tcb.put(in.readFloat());
            }
            vb.rewind();
            tcb.rewind();
        }

        in.read(vMin);
        in.read(vMax);
    }

    @Override
    public void uploadObject(GraphicsDevice graphics)
    {
        GL11 gl = graphics.getGL11();
        if (gl != null)
        {
            // Generates one buffer name per entry of vboIDs, which load sized to one or two.
            gl.glGenBuffers(vboIDs.length, vboIDs, 0);

            if (graphics.areInterleavedArraysSupported())
            {
                int vboID = vboIDs[0];

                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboID);
                gl.glBufferData(GL11.GL_ARRAY_BUFFER, vb.capacity() * 4, vb, GL11.GL_STATIC_DRAW);
            }
            else
            {
                int vboID;

                vboID = vboIDs[0];
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboID);
                gl.glBufferData(GL11.GL_ARRAY_BUFFER, vb.capacity() * 4, vb, GL11.GL_STATIC_DRAW);

                vboID = vboIDs[1];
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboID);
                gl.glBufferData(GL11.GL_ARRAY_BUFFER, tcb.capacity() * 4, tcb, GL11.GL_STATIC_DRAW);
            }
            // Unbinding makes later client-side vertex pointers, such as ShapeBox's, read from
            // memory rather than act as offsets into this buffer.
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

            // Both layouts store 20 bytes per vertex, so 100 vertices count as 2000 bytes.
            m_VRAM = numIndices * 4 * 5;
            m_bLoaded = true;
            // Registration happens only when GL is present; with no GL nothing is uploaded and
            // m_bLoaded stays false.
            graphics.addManaged(this);
        }
    }

    @Override
    public void deleteObject(GraphicsDevice graphics)
    {
        // Does nothing for a mesh that was never uploaded. Without GL the buffers are not deleted,
        // but the mesh is still unregistered and marked unloaded.
        if (m_bLoaded)
        {
            GL11 gl = graphics.getGL11();
            if (gl != null)
            {
                gl.glDeleteBuffers(vboIDs.length, vboIDs, 0);
            }
            graphics.removedManaged(this);

            m_VRAM = 0;
            m_bLoaded = false;
        }
    }
}
