/*
 * Gathers colored line segments into a fixed pool of preallocated direct buffers and draws them
 * all in one render call. addLine and addRect append to the last batch that still has space,
 * moving on to the next free batch when it fills up. render draws every used batch as GL_LINES and
 * then empties the pool for the next frame.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.math.Rectf;
import com.syvolor.odin.utils.DirectBuffer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LineBatch {
	
	/**
	 * Shared scratch arrays for addRect; put copies their values into the buffers, so reusing them
	 * on the next edge is fine.
	 */
	private static float[] 		TmpV0 = new float[3];
	private static float[]		TmpV1 = new float[3];
	private static byte[]		TmpC0 = new byte[4];
	
	static class Batch {
		FloatBuffer vb;
		ByteBuffer  cb;
		int 		numLines;
		
		Batch(int numLines) {
			// 24 bytes per line holds two xyz vertices of 4-byte floats, and 8 bytes holds two
			// RGBA byte colors; e.g. 100 lines give 2400 and 800 bytes.
			vb = DirectBuffer.allocateBuffer(numLines * 24).asFloatBuffer();
			vb.rewind();
			cb = DirectBuffer.allocateBuffer(numLines * 8);
			cb.rewind();
			this.numLines = 0;
		}
		
		void begin() {
			vb.rewind();
			cb.rewind();
			numLines = 0;
		}
		
		public int freeSpace() {
			// Each line takes 6 floats, so a fresh 100-line batch reports 100 and a full one
			// reports 0.
			return vb.remaining() / 6;
		}
	}

	private Batch[] m_Batches;
	private int     m_NumBatches;
	
	public LineBatch(int numBatches, int batchSize) {
		m_Batches    = new Batch[numBatches];
		m_NumBatches = 0;		
		
		for (int i = 0; i < numBatches; i++) {
			m_Batches[i] = new Batch(batchSize);
		}
	}
	
	/**
	 * Reuses the last batch while it has room, otherwise starts the next one with rewound buffers;
	 * returns null once all of them are used and full.
	 */
	private Batch allocBatch() {
		
		if (m_NumBatches == 0) {
			
			Batch batch = m_Batches[m_NumBatches++];
			batch.begin();
			return batch;
		
		} else {

			Batch lastBatch = m_Batches[m_NumBatches - 1];
			
			if (lastBatch.freeSpace() > 0) {
				return lastBatch;
			}
			
			if (m_NumBatches < m_Batches.length) {
				
				Batch batch = m_Batches[m_NumBatches++];
				batch.begin();
				return batch;
				
			} 
			
		}
				
		return null;
		
	}
	
	public boolean isEmpty() {
		return m_NumBatches == 0;
	}
	
	public void addLine(float[] v0, float[] v1, byte[] c0, byte[] c1) {
		
		Batch batch = allocBatch();
		// Running out of batches throws instead of growing the pool; size it for the largest
		// frame.
		if (batch == null) {
			throw new RuntimeException("LineBatch.addLine: " + "out of batches!", null);
		}
		
		batch.numLines++;
		// Expects 3 floats per vertex and 4 bytes per color, matching the sizes render passes to
		// GL.
		batch.vb.put(v0);
		batch.vb.put(v1);
		batch.cb.put(c0);
		batch.cb.put(c1);
		
	}
	
	public void addRect(Rectf bv, byte r, byte g, byte b, byte a) {
		TmpC0[0] = r;
		TmpC0[1] = g;
		TmpC0[2] = b;
		TmpC0[3] = a;
		
		// Edges lie in z = 0; the four lines are bottom, top, left and right in one color.
		TmpV0[2] = TmpV1[2] = 0.0f;
		
		TmpV0[0] = bv.x;
		TmpV0[1] = bv.y;
		TmpV1[0] = bv.x+bv.width;
		TmpV1[1] = bv.y;
		addLine(TmpV0, TmpV1, TmpC0, TmpC0);
		
		TmpV0[0] = bv.x;
		TmpV0[1] = bv.y+bv.height;
		TmpV1[0] = bv.x+bv.width;
		TmpV1[1] = bv.y+bv.height;
		addLine(TmpV0, TmpV1, TmpC0, TmpC0);

		TmpV0[0] = bv.x;
		TmpV0[1] = bv.y;
		TmpV1[0] = bv.x;
		TmpV1[1] = bv.y+bv.height;
		addLine(TmpV0, TmpV1, TmpC0, TmpC0);

		TmpV0[0] = bv.x+bv.width;
		TmpV0[1] = bv.y;
		TmpV1[0] = bv.x+bv.width;
		TmpV1[1] = bv.y+bv.height;
		addLine(TmpV0, TmpV1, TmpC0, TmpC0);
	}
	
	public void render(GraphicsDevice gd) {
		
		GL10 gl = gd.getGL10();
		
		gd.enableClientState(0, 1);
		gd.enableClientState(1, 0);
		gd.enableClientState(2, 0);		
		gd.enableTexture(false);
		
		for (int i = 0; i < m_NumBatches; i++) {
			Batch batch = m_Batches[i];
			
			batch.vb.rewind();
			batch.cb.rewind();

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, batch.vb);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, batch.cb);
			// Two vertices per line, so the vertex count is numLines shifted left by one.
			gl.glDrawArrays(GL10.GL_LINES, 0, batch.numLines << 1);			
		}
		
		// Resetting the count lets the next addLine rewind and refill batch zero.
		m_NumBatches = 0;
		
	}

}
