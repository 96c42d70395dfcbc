/*
 * A RenderJob whose render does nothing, so running it changes no state.
 */
package com.syvolor.odin.graphics.jobs;

import com.syvolor.odin.graphics.GraphicsDevice;

public class NopRenderJob implements RenderJob {
    @Override
	public void render( GraphicsDevice device ) {}
}
