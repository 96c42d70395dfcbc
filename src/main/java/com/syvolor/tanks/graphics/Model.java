/*
 * Reads a model from a BinaryReader: a Geom, one vertex array of positions, normals and texture
 * coordinates, and named mesh sets whose meshes each carry flags, a local matrix, a texture and an
 * index buffer. After reading, load picks the level-of-detail sets lod0 to lod4 and a shadow set
 * by name. uploadObject copies the vertex data into one or three VBOs to match the layout load
 * chose. deleteObject releases them and unregisters the model.
 */
package com.syvolor.tanks.graphics;

import com.syvolor.odin.graphics.GLObject;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.utils.DirectBuffer;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.Geom;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

public final class Model extends GLObject
{
    /**
     * Each flag is a distinct bit, so several can be combined with OR.
     */
    public static final int FLAG_LOCAL_SPACE            = 1 << 0;
    public static final int FLAG_TRACKS                 = 1 << 1;
    public static final int FLAG_WHEEL                  = 1 << 2;
    public static final int FLAG_TURRET                 = 1 << 3;

    public static final int FLAG_EXPLODE_FALL           = 1 << 4;
    public static final int FLAG_EXPLODE_SINK           = 1 << 5;
    public static final int FLAG_EXPLODE_FLY            = 1 << 6;
    public static final int FLAG_EXPLODE_360            = 1 << 7;
    public static final int FLAG_EXPLODE_BOUNCE         = 1 << 8;

    public static final int FLAG_HELI_PROP              = 1 << 9;

    /**
     * Number of level-of-detail slots that load fills, named lod0 to lod4.
     */
    public static final int MAX_LODS                    = 5;

    public String                   name;
    public Geom                     geom;
    public int                      numVertices;
    public FloatBuffer              vb;
    public FloatBuffer              tcb;
    public FloatBuffer              nb;

    /**
     * All mesh sets in stream order; lods and shadow point into this array.
     */
    public MeshSet[]                sets;

    public MeshSet[]                lods;
    public MeshSet                  shadow;

    public int[]                    vboIDs;

    /**
     * Stream order: name, Geom, vertex count, eight floats per vertex (three position, three
     * normal, two texture coordinates), set count, then each MeshSet. With 100 vertices the
     * interleaved branch allocates 3200 bytes, and the separate branch allocates 1200 each for
     * positions and normals and 800 for texture coordinates.
     */
    public void load(TankRecon tanks, BinaryReader in) throws IOException
    {
        name = in.readString();

        geom = new Geom();
        geom.load(in);

        int numVertices = in.readInt();
        this.numVertices = numVertices;

        // The same check in uploadObject must agree with this one, because vboIDs gets one entry
        // here for interleaved data and three otherwise.
        boolean bInterleave = tanks.getApp().getGraphicsDevice().areInterleavedArraysSupported();
        if (bInterleave)
        {
            vb = DirectBuffer.allocateBuffer(numVertices * 4 * 8).asFloatBuffer();

            vboIDs = new int[1];

            for (int i = 0; i < numVertices; i++)
            {
                vb.put(in.readFloat());
                vb.put(in.readFloat());
                vb.put(in.readFloat());

                vb.put(in.readFloat());
                vb.put(in.readFloat());
                vb.put(in.readFloat());

                vb.put(in.readFloat());
                vb.put(in.readFloat());
            }
            vb.rewind();
        }
        else
        {
            vb = DirectBuffer.allocateBuffer(numVertices * 4 * 3).asFloatBuffer();
            nb = DirectBuffer.allocateBuffer(numVertices * 4 * 3).asFloatBuffer();
            tcb = DirectBuffer.allocateBuffer(numVertices * 4 * 2).asFloatBuffer();

            vboIDs = new int[3];

            for (int i = 0; i < numVertices; i++)
            {
                vb.put(in.readFloat());
                vb.put(in.readFloat());
                vb.put(in.readFloat());

                nb.put(in.readFloat());
                nb.put(in.readFloat());
                nb.put(in.readFloat());

                tcb.put(in.readFloat());
                tcb.put(in.readFloat());
            }
            vb.rewind();
            nb.rewind();
            tcb.rewind();
        }

        int numSets = in.readInt();
        sets = new MeshSet[numSets];
        for (int i = 0; i < numSets; i++)
        {
            MeshSet set = new MeshSet();
            set.load(tanks, in);
            sets[i] = set;
        }

        lods = new Model.MeshSet[MAX_LODS];

        // findSet compares without regard to case, so a set named LOD1 fills slot 1; a name with
        // no matching set leaves the slot null.
        for (int i = 0; i < MAX_LODS; i++)
        {
            lods[i] = findSet("lod" + i);
        }

        // Missing LODs fall back to the previous one.
        for (int i = 1; i < MAX_LODS; i++)
        {
            // Example: sets lod0 and lod2 give lods = lod0, lod0, lod2, lod2, lod2. A missing lod0
            // stays null and passes null forward until the first level that exists.
            if (lods[i] == null)
            {
                lods[i] = lods[i - 1];
            }
        }

        // shadow stays null when no set has that name.
        shadow = findSet("shadow");
    }

    @Override
    public void uploadObject(GraphicsDevice graphics)
    {
        GL11 gl = graphics.getGL11();
        if (gl != null)
        {
            // Generates as many buffer names as load allocated: one for interleaved data, three
            // for separate arrays.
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
                gl.glBufferData(GL11.GL_ARRAY_BUFFER, nb.capacity() * 4, nb, GL11.GL_STATIC_DRAW);

                vboID = vboIDs[2];
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboID);
                gl.glBufferData(GL11.GL_ARRAY_BUFFER, tcb.capacity() * 4, tcb, GL11.GL_STATIC_DRAW);
            }
            // Unbinding keeps later client-side array pointers from being read as offsets into
            // these buffers.
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

            // Both layouts store 32 bytes per vertex. The meshes' index buffers are not uploaded
            // here and are not counted.
            m_VRAM = numVertices * 4 * 8;
            m_bLoaded = true;
            graphics.addManaged(this);
        }
    }

    @Override
    public void deleteObject(GraphicsDevice graphics)
    {
        // Skips models that were never uploaded. Without GL it still unregisters the model and
        // resets the state, but the buffers are not deleted.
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

    /**
     * Linear search over sets: with duplicate names the first match wins, and null means no match.
     * sets must already be loaded.
     */
    public MeshSet findSet(final String name)
    {
        for (MeshSet set : sets)
        {
            if (set.name.equalsIgnoreCase(name))
            {
                return set;
            }
        }
        return null;
    }

    /**
     * A named group of meshes, such as one level of detail or the shadow.
     */
    public static final class MeshSet
    {
        public String                   name;
        public Mesh[]                   meshes;

        void load(TankRecon tanks, BinaryReader in) throws IOException
        {
            name = in.readString();

            int numMeshes = in.readInt();
            meshes = new Mesh[numMeshes];
            for (int i = 0; i < numMeshes; i++)
            {
                // Mesh here resolves to the nested Model.Mesh, not
                // com.syvolor.tanks.graphics.Mesh, because a member type shadows a same-package
                // class of the same name.
                Mesh mesh = new Mesh();
                mesh.load(tanks, in);
                meshes[i] = mesh;
            }
        }
    }

    /**
     * One drawable part: a flags word, a local transform read as a 4x3 matrix, a texture looked up
     * by name, and a short index buffer read from the stream.
     */
    public static final class Mesh
    {
        public String                   name;
        public int                      flags;
        public Matrix4f                 mLocal;
        public Texture2D                texture;
        public ShortBuffer              ib;

        void load(TankRecon tanks, BinaryReader in) throws IOException
        {
            name = in.readString();
            flags = in.readInt();
            mLocal = in.readMatrix4x3f();
            texture = (Texture2D)tanks.getTexture(in.readString());
            ib = DirectBuffer.loadShortBuffer(in, 1);
        }
    }
}
