package com.syvolor.odin.graphics.jobs;

import com.syvolor.odin.graphics.GraphicsDevice;

/**
 * Work queued with GraphicsDevice.pushJob and run on the render thread.
 */
public interface RenderJob {
	public void render( GraphicsDevice device );
}
