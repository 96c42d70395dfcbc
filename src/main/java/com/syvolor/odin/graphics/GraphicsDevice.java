package com.syvolor.odin.graphics;

import com.syvolor.odin.App;
import com.syvolor.odin.graphics.jobs.RenderJob;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The renderer. State indices for enableState: 0 alpha test, 1 blend, 2 color material, 3 cull
 * face, 4 depth test, 5 dither, 6 fog, 7 lighting, 8 normalize, 9 rescale normal, 10 scissor
 * test. Client state indices for enableClientState: 0 color, 1 normal, 2 texture coord, 3 vertex
 * array. An enabled value of 0 disables.
 */
public interface GraphicsDevice {
	public App getApp();
	public GL10 getGL10();
	/**
	 * Null when the context does not offer GL11.
	 */
	public GL11 getGL11();
	public void destroy();
	
	public void beginScene();
	/**
	 * Presents the frame when bPresent is true.
	 */
	public void endScene(boolean bPresent);
	
	public void activateTextureUnit(int textureUnit);
	/**
	 * Null unbinds.
	 */
	public void bindTexture(Texture2D texture);
	public void enableTexture(boolean bEnabled);
	public void enableState(int state, int enabled);
	public void enableClientState(int clientState, int enabled);
	/**
	 * True when an error was pending.
	 */
	public boolean checkErrors();
	
	public Image createImage();
	
	public boolean areInterleavedArraysSupported();
	public boolean isATITCSupported();
	public boolean isPVRTCSupported();
	public boolean isS3TCSupported();
	public boolean isTextureMatrixSupported();
	public boolean useHalfSizedTextures();
	
	/**
	 * Managed objects are uploaded again after the context is lost.
	 */
	public void addManaged(GLObject managed);
	public void removedManaged(GLObject managed);
	public int getVRAMUsed();
	
	/**
	 * Queues the upload of obj on the render thread.
	 */
	public void loadObject(GLObject obj);
	/**
	 * Queues the deletion of obj on the render thread.
	 */
	public void unloadObject(GLObject obj);
	
	public void pushJob(RenderJob job);
	/**
	 * Blocks until the render thread has taken every queued job.
	 */
	public void waitEmpty() throws InterruptedException;
}
