/*
 * Base for GPU-side objects that subclasses upload and delete through a GraphicsDevice, tracking a
 * loaded flag and a VRAM figure.
 */
package com.syvolor.odin.graphics;

public abstract class GLObject {
	protected int 	  m_VRAM  = 0;
	protected boolean m_bLoaded = false;
	
	public abstract void deleteObject(GraphicsDevice gd);
	public abstract void uploadObject(GraphicsDevice gd);

	public int getVRAM() {
		return m_VRAM;
	}
	
	public boolean isLoaded() {
		return m_bLoaded;
	}
	
    /**
     * Marks the object as needing upload again after the context is gone.
     */
    public void onGLContextLost() {
    	m_bLoaded = false;
    }

	public void setVRAM(int VRAM) {
		m_VRAM = VRAM;
	}
	
}
