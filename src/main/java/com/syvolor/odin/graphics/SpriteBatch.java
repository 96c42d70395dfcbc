/*
 * Collects textured quads into a fixed pool of batches and draws them with OpenGL ES 1.x. Each add
 * method asks allocBatch for a batch matching the texture, then writes four vertices, four packed
 * colours and four texture coordinates into that batch's arrays. render copies each batch in turn
 * into shared direct buffers and draws it with one shared index buffer. It then empties the pool,
 * so sprites must be added again each frame. Sprites added once every batch is in use are dropped
 * without notice.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.utils.DirectBuffer;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SpriteBatch {
	
	/**
	 * Holds CPU-side data for a run of quads sharing one texture; the arrays are sized once for
	 * capacity quads and reused, with numQuads marking how much is valid.
	 */
	static class Batch {
		
		Texture2D texture;
		/**
		 * Per quad: 12 vertex floats here, 8 texture floats in tca, 4 packed colour ints in ca.
		 */
		float[] va;
		float[] tca;
		int[] ca;
		int numQuads;
		
		Batch(int capacity) {
			this.va = new float[capacity * 4 * 3];
			this.tca = new float[capacity * 4 * 2];
			this.ca = new int[capacity * 4 * 1];
			this.numQuads = 0;
		}
		
		/**
		 * Resetting numQuads reuses the arrays without clearing them; data past numQuads is never
		 * drawn.
		 */
		void begin(Texture2D texture) {
			this.texture = texture;
			this.numQuads = 0;
		}
	}
	
	/**
	 * Batches at this index and beyond are free; render resets it to zero.
	 */
	private int m_NumBatches;
	private int m_BatchCapacity;
	private Batch[] m_Batches;
	/**
	 * Staging buffers shared by all batches, each sized for one full batch and refilled for every
	 * draw call.
	 */
	private FloatBuffer m_vb;
	private FloatBuffer m_tcb;
	private IntBuffer m_cb;
	private ShortBuffer m_ib;
	
	/**
	 * Allocate a new instance of the SpriteBatch class.
	 * @param maxBatches
	 * @param maxBatchSize
	 */
	public SpriteBatch(int maxBatches, int maxBatchSize) {
		m_NumBatches = 0;
		m_BatchCapacity = maxBatchSize;
		m_Batches = new Batch[maxBatches];
		for(int i = 0; i < maxBatches; ++i) {
			m_Batches[i] = new Batch(m_BatchCapacity);
		}
		// Byte sizes: four vertices of three four-byte floats per quad, so a capacity of 100 gives
		// 4800 bytes.
		m_vb = DirectBuffer.allocateBuffer(m_BatchCapacity * (4 * 4 * 3)).asFloatBuffer();
		m_vb.rewind();
		m_tcb = DirectBuffer.allocateBuffer(m_BatchCapacity * (4 * 4 * 2)).asFloatBuffer();
		m_tcb.rewind();
		m_cb = DirectBuffer.allocateBuffer(m_BatchCapacity * (4 * 4 * 1)).asIntBuffer();
		m_cb.rewind();
		m_ib = DirectBuffer.allocateBuffer(m_BatchCapacity * (2 * 6 * 1)).asShortBuffer();
		// Each quad is drawn as two triangles, corners 0-1-2 and 0-2-3, offset by four per quad,
		// so quad 1 uses 4,5,6,4,6,7. The indices never change, so the buffer is built once and
		// reused by every batch.
		short token = 0;
		for (int i = 0; i < maxBatchSize; ++i) {
			m_ib.put((short) (token + 0));
			m_ib.put((short) (token + 1));
			m_ib.put((short) (token + 2));
			m_ib.put((short) (token + 0));
			m_ib.put((short) (token + 2));
			m_ib.put((short) (token + 3));
			token = (short) (token + 4);
		}
		m_ib.rewind();
	}
	
	/**
	 * Reuses the last open batch when its texture is the same object and it has room; otherwise
	 * opens the next free batch, or returns null once all are in use. Textures A, B, A in turn
	 * therefore take three batches.
	 */
	private Batch allocBatch(Texture2D texture) {
		Batch batch;
		if(m_NumBatches == 0) {
			batch = m_Batches[m_NumBatches++];
			batch.begin(texture);
		} else {
			batch = m_Batches[m_NumBatches - 1];
			if(batch.texture == texture && batch.numQuads < m_BatchCapacity) {
				// Continue the same batch
			} else {
				batch = null;
				// Create new batch
				if(m_NumBatches < m_Batches.length) {
					batch = m_Batches[m_NumBatches++];
					batch.begin(texture);
				}
			}
		}
		return batch;
	}
	
	/**
	 * Check if the SpriteBatch is empty (no sprites in it).
	 * @return True if the batch is empty.
	 */
	public boolean isEmpty() {
		return(m_NumBatches == 0);
	}

	/**
	 * Add a sprite to the batch.
	 * @param sprite
	 * @param x
	 * @param y
	 * @param flags
	 */
	public void addSprite(Sprite sprite, float x, float y, int flags) {
		Batch b = allocBatch(sprite.getTexture());
		if(b == null) {
			return;
		}
		float w = sprite.getWidth();
		float h = sprite.getHeight();
		float[] va = b.va;
		// Quad 3 starts at va[36]; corners run (x,y), (x+w,y), (x+w,y+h), (x,y+h).
		int vi = b.numQuads * (4 * 3);
		va[vi++] = x;
		va[vi++] = y;
		va[vi++] = 0;
		va[vi++] = x + w;
		va[vi++] = y;
		va[vi++] = 0;
		va[vi++] = x + w;
		va[vi++] = y + h;
		va[vi++] = 0;
		va[vi++] = x;
		va[vi++] = y + h;
		va[vi++] = 0;
		int[] ca = b.ca;
		int ci = b.numQuads * (4 * 1);
		// Opaque white on every corner; render reads each int as four unsigned bytes.
		ca[ci++] = 0xFFFFFFFF;
		ca[ci++] = 0xFFFFFFFF;
		ca[ci++] = 0xFFFFFFFF;
		ca[ci++] = 0xFFFFFFFF;
		float[] tca = b.tca;
		int ti = b.numQuads * (4 * 2);
		float[] uv = sprite.getTexCoords();
		float u0 = uv[0];
		float v0 = uv[1];
		float u1 = uv[2];
		float v1 = uv[1];
		float u2 = uv[2];
		float v2 = uv[3];
		float u3 = uv[0];
		float v3 = uv[3];
        // With no flags the else-branch swap yields uv[0],uv[1], uv[2],uv[1], uv[2],uv[3],
        // uv[0],uv[3], matching the flag-free addSprite. With FLAG_HMIRROR the u values become
        // uv[2], uv[0], uv[0], uv[2], mirroring left to right.
        if ((flags & FLAG_HMIRROR) != 0) {
            float t = u2;
            u2 = u3;
            u3 = t;
        } else {
            float t = u1;
            u1 = u0;
            u0 = t;
        }
        // After both swaps the first two corners take uv[3] and the last two take uv[1].
        if ((flags & FLAG_VMIRROR) != 0) {
            // Swap the top and bottom v coordinates
            float t = v0;
            v0 = v3;
            v3 = t;

            t = v1;
            v1 = v2;
            v2 = t;
        }
		tca[ti++] = u1;
		tca[ti++] = v0;
		tca[ti++] = u0;
		tca[ti++] = v1;
		tca[ti++] = u2;
		tca[ti++] = v2;
		tca[ti++] = u3;
		tca[ti++] = v3;
		b.numQuads++;
	}

    /**
    * Add a rotated sprite to the batch.
    * @param sprite
    * @param x
    * @param y
    * @param angle
    * @param flags
    */
     public void addRotatedSprite(Sprite sprite, float x, float y, float angle, int flags) {
         Batch b = allocBatch(sprite.getTexture());
         if(b == null) {
             return;
         }
         float w = sprite.getWidth();
         float h = sprite.getHeight();

         // Corners are made relative to the quad centre, rotated with the standard 2D rotation,
         // then moved back, so the sprite turns about its own centre.
         float cx = x + w/2.0f;
         float cy = y + h/2.0f;

         float cosA = FastMath.cosf(angle);
         float sinA = FastMath.sinf(angle);

         float x0 = x - cx;
         float y0 = y - cy;
         float x1 = x + w - cx;
         float y1 = y + h - cy;

         float[] va = b.va;
         int vi = b.numQuads * (4 * 3);
         // With cos 0 and sin 1, w 4, h 2 at the origin, the centre is (2,1) and corner (-2,-1)
         // lands at (3,-1).
         va[vi++] = cosA * x0 - sinA * y0 + cx;
         va[vi++] = sinA * x0 + cosA * y0 + cy;
         va[vi++] = 0;
         va[vi++] = cosA * x1 - sinA * y0 + cx;
         va[vi++] = sinA * x1 + cosA * y0 + cy;
         va[vi++] = 0;
         va[vi++] = cosA * x1 - sinA * y1 + cx;
         va[vi++] = sinA * x1 + cosA * y1 + cy;
         va[vi++] = 0;
         va[vi++] = cosA * x0 - sinA * y1 + cx;
         va[vi++] = sinA * x0 + cosA * y1 + cy;
         va[vi++] = 0;
         int[] ca = b.ca;
         int ci = b.numQuads * (4 * 1);
         ca[ci++] = 0xFFFFFFFF;
         ca[ci++] = 0xFFFFFFFF;
         ca[ci++] = 0xFFFFFFFF;
         ca[ci++] = 0xFFFFFFFF;
         float[] tca = b.tca;
         int ti = b.numQuads * (4 * 2);
         float[] uv = sprite.getTexCoords();
         float u0 = uv[0];
         float v0 = uv[1];
         float u1 = uv[2];
         float v1 = uv[1];
         float u2 = uv[2];
         float v2 = uv[3];
         float u3 = uv[0];
         float v3 = uv[3];
         if ((flags & FLAG_HMIRROR) != 0) {
             float t = u2;
             u2 = u3;
             u3 = t;
         } else {
             float t = u1;
             u1 = u0;
             u0 = t;
         }
         if ((flags & FLAG_VMIRROR) != 0) {
             // Swap the top and bottom v coordinates
             float t = v0;
             v0 = v3;
             v3 = t;

             t = v1;
             v1 = v2;
             v2 = t;
         }
         tca[ti++] = u1;
         tca[ti++] = v0;
         tca[ti++] = u0;
         tca[ti++] = v1;
         tca[ti++] = u2;
         tca[ti++] = v2;
         tca[ti++] = u3;
         tca[ti++] = v3;
         b.numQuads++;
    }

	/**
	 * Add a sprite to the batch without flipping it.
	 * @param sprite
	 * @param x
	 * @param y
	 */
	public void addSprite(Sprite sprite, float x, float y) {
		Batch b = allocBatch(sprite.getTexture());
		if(b == null) {
			return;
		}
		float w = sprite.getWidth();
		float h = sprite.getHeight();
		float[] va = b.va;
		int vi = b.numQuads * (4 * 3);
		va[vi++] = x;
		va[vi++] = y;
		va[vi++] = 0;
		va[vi++] = x + w;
		va[vi++] = y;
		va[vi++] = 0;
		va[vi++] = x + w;
		va[vi++] = y + h;
		va[vi++] = 0;
		va[vi++] = x;
		va[vi++] = y + h;
		va[vi++] = 0;
		int[] ca = b.ca;
		int ci = b.numQuads * (4 * 1);
		ca[ci++] = 0xFFFFFFFF;
		ca[ci++] = 0xFFFFFFFF;
		ca[ci++] = 0xFFFFFFFF;
		ca[ci++] = 0xFFFFFFFF;
		float[] tca = b.tca;
		int ti = b.numQuads * (4 * 2);
		float[] uv = sprite.getTexCoords();
		tca[ti++] = uv[0];
		tca[ti++] = uv[1];
		tca[ti++] = uv[2];
		tca[ti++] = uv[1];
		tca[ti++] = uv[2];
		tca[ti++] = uv[3];
		tca[ti++] = uv[0];
		tca[ti++] = uv[3];
		b.numQuads++;
	}
	
	/**
	 * Add a sprite.
	 * @param texture
	 * @param verts
	 * @param colors
	 * @param texCoords
	 */
	public void addSprite(Texture2D texture, float[] verts, int[] colors, float[] texCoords) {
		Batch b = allocBatch(texture);
		if(b == null) {
			return;
		}
		// Copies exactly one quad from the start of each array: 12 vertex floats, 4 colours and 8
		// texture coordinates.
		System.arraycopy(verts, 0, b.va, b.numQuads * (4 * 3), (4 * 3));
		System.arraycopy(colors, 0, b.ca, b.numQuads * (4 * 1), (4 * 1));
		System.arraycopy(texCoords, 0, b.tca, b.numQuads * (4 * 2), (4 * 2));
		b.numQuads++;
	}
	
	/**
	 * Add a list of sprites.
	 * @param texture
	 * @param numSprites
	 * @param verts
	 * @param colors
	 * @param texCoords
	 */
	public void addSprites(Texture2D texture, int numSprites, float[] verts, int[] colors, float[] texCoords) {
		// Fills the remaining room of the current batch, then lets allocBatch open new batches for
		// the rest. With capacity 100, a matching batch holding 80 quads and 50 sprites, 20 go
		// into it and 30 into a new batch. Sprites left when the pool runs out are dropped. With
		// numSprites of zero the loop still runs once and can open an empty batch.
		int offset = 0;
		do {
			Batch b = allocBatch(texture);
			if(b == null) {
				break;
			}
			int size = m_BatchCapacity - b.numQuads;
			if(size > numSprites) {
				size = numSprites;
			}
			System.arraycopy(verts, offset * (4 * 3), b.va, b.numQuads * (4 * 3), size * (4 * 3));
			System.arraycopy(colors, offset * (4 * 1), b.ca, b.numQuads * (4 * 1), size * (4 * 1));
			System.arraycopy(texCoords, offset * (4 * 2), b.tca, b.numQuads * (4 * 2), size * (4 * 2));
			b.numQuads += size;
			offset += size;
			numSprites -= size;
		} while(numSprites > 0);
	}
	
	/**
	 * Render all sprites to the target GraphicsDevice.
	 * @param renderContext
	 */
	public void render(GraphicsDevice renderContext) {
		GL10 gl = renderContext.getGL10();
		// Client states are indexed by the device: 0 = colors, 1 = normals, 2 = texture coordinates, 3 = vertices
		renderContext.enableClientState(0, 1);
		renderContext.enableClientState(1, 0);
		FloatBuffer vb = m_vb;
		FloatBuffer tcb = m_tcb;
		IntBuffer cb = m_cb;
		ShortBuffer ib = m_ib;
		for(int i = 0; i < m_NumBatches; ++i) {
			Batch b = m_Batches[i];
			int nVertices = b.numQuads * 4;
			// Only the used part of the batch is copied; the rewinds set position 0 so the GL
			// pointers read from the start.
			DirectBuffer.arraycopy(b.va, 0, vb, 0, nVertices * 3);
			DirectBuffer.arraycopy(b.ca, 0, cb, 0, nVertices);
			vb.rewind();
			cb.rewind();
			// A null texture draws plain coloured quads, so texturing and the texture coordinate
			// array are turned off for that batch.
			if(b.texture == null) {
				renderContext.enableTexture(false);
				renderContext.enableClientState(2, 0);
			} else {
				DirectBuffer.arraycopy(b.tca, 0, tcb, 0, nVertices * 2);
				tcb.rewind();
				renderContext.enableTexture(true);
				renderContext.enableClientState(2, 1);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tcb);
				renderContext.bindTexture(b.texture);
			}
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vb);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, cb);
			// Six indices per quad: 10 quads give 40 vertices and 60 indices from the shared index
			// buffer.
			gl.glDrawElements(GL10.GL_TRIANGLES, nVertices * 3 / 2, GL10.GL_UNSIGNED_SHORT, ib);
		}
		// Empties the pool, so isEmpty is true until sprites are added again.
		m_NumBatches = 0;
	}
	
	/**
	 * Bit flags that can be combined, as FLAG_HMIRROR | FLAG_VMIRROR.
	 */
	public static final int FLAG_HMIRROR = 0x1;
	public static final int FLAG_VMIRROR = 0x2;
}
