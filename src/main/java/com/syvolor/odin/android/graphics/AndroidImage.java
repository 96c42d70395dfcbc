/*
 * Decodes an image stream into an Android bitmap and uploads it as the bound GL texture,
 * optionally as a mipmap chain. uploadTexture opens the texture's file, calls load to fill
 * m_Bitmap, then uploads either level 0 alone or one level per size step, summing per-level VRAM
 * estimates into the texture. getWidth and getHeight need a prior successful load, and destroy
 * recycles the bitmap and clears it.
 */
package com.syvolor.odin.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Image;
import com.syvolor.odin.graphics.Texture;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.io.Stream;
import com.syvolor.odin.math.FastMath;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Image implementation backed by an Android bitmap.
 */
public class AndroidImage implements Image 
{
    //---------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------
    private Bitmap m_Bitmap;                ///< Image bitmap.

    //---------------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void load(Stream stream) throws IOException
    {
    	// The whole stream is copied into memory so BitmapFactory can decode from a byte array.
    	MemoryStream memory = new MemoryStream(stream);
    	m_Bitmap = BitmapFactory.decodeByteArray(memory.getBuffer(), 0, memory.getLength());	                                   
        if (m_Bitmap == null) {
        	// A second, bounds-only decode lets the exception report the byte count, dimensions
        	// and MIME type of the failed data.
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inJustDecodeBounds = true;
        	int size = memory.getLength();
        	BitmapFactory.decodeByteArray(memory.getBuffer(), 0, size, options);
            throw new IOException("AndroidImage.load: failed to decode image: " + size + " bytes " + options.outWidth + "x" + options.outHeight + " " + options.outMimeType);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        if (m_Bitmap != null) {
        	m_Bitmap.recycle();
        	m_Bitmap = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth()
    {
        // m_Bitmap is non-null only between a successful load and destroy; outside that, this call
        // throws NullPointerException.
        return m_Bitmap.getWidth();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight()
    {
        return m_Bitmap.getHeight();
    }

	@Override
	public void uploadTexture(GraphicsDevice graphics, Texture2D texture) 
	{
        boolean bMipmap = Texture.isMipmapFilter(texture.getMinFilter());
        FileStream stream = null;
        try {
			stream = graphics.getApp().getFileSystem().openFileRead(texture.getFileName());
			load(stream);

			// Create texture from the bitmap data.
	        int internalFormat = texture.getInternalFormat();
	        int width = m_Bitmap.getWidth();
	        int height = m_Bitmap.getHeight();
	        int nVRAM = 0;
	        if (bMipmap) {
	        	// Are we scaling down the texture by half?
	        	int scale = 0;
	        	// With FLAG_NO_RESIZE set, the texture keeps its full size even when half-sized
	        	// textures are on.
	        	if (graphics.useHalfSizedTextures() && (!texture.isFlagEnabled(Texture2D.FLAG_NO_RESIZE))) {
	        		scale = 1;
	        	}
	        	// The loop below runs nLevels+1 times and halves each side while it is above 1, so
	        	// an 8x2 image yields levels of 8x2, 4x1, 2x1 and 1x1.
	        	int nLevels = Math.max(FastMath.log2(width), FastMath.log2(height));
	        	Bitmap bitmap = m_Bitmap;
	        	for (int i=0; i<=nLevels; ++i) {
	        		// Each level is scaled from the previous level rather than from the original;
	        		// the first pass scales to the original size.
	        		Bitmap next_bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
	        		// With half sizing, the full-size pass is skipped and each later pass uploads
	        		// one level lower, so GL level 0 holds the half-size image, one fewer level is
	        		// uploaded, and VRAM counts only uploaded levels.
	        		if (scale == 1) {
	        			if (i > 0) {
	        				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, i-1, next_bitmap, 0);
	    	       			nVRAM += Texture.calculateVRAM(internalFormat, width, height, false);
	        			}
	        		} else {
	        			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, i, next_bitmap, 0);
	       				nVRAM += Texture.calculateVRAM(internalFormat, width, height, false);
	        		}
					if (width > 1) {
						width >>= 1;
					}
					if (height > 1) {
						height >>= 1;
					}
					// Scaling to an unchanged size may return the same bitmap, so the previous
					// level is recycled only when a new one was made.
					if (next_bitmap != bitmap) {
						bitmap.recycle();
					}
					bitmap = next_bitmap;
	        	}
	        	// The last level is released once uploaded, unless it is still m_Bitmap.
	        	if (bitmap != m_Bitmap) {
	        		bitmap.recycle();
	        	}
	        	texture.setVRAM(nVRAM);
	        } else {
	        	// Without a mipmap filter only level 0 is uploaded, at full size regardless of the
	        	// half-size setting.
	        	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, m_Bitmap, 0);
	        	texture.setVRAM(Texture.calculateVRAM(internalFormat, width, height, false));
	        }
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException, since it is a subclass and
			// would otherwise be handled there.
			throw new RuntimeException("AndroidImage.uploadTexture: file not found [" + texture.getFileName() + "]", null);
		} catch (IOException e) {
            long freeMemory = graphics.getApp().getDeviceInfo().getFreeMemory();
			throw new RuntimeException("AndroidImage.uploadTexture: failed to upload [file:" + texture.getFileName() + " free: " + freeMemory + "] ", e);
		} finally {
			// The stream is closed on every path, and a failure to close is ignored so it cannot
			// hide the original exception.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
