/*
 * Base for render jobs that also supply a UI sprite batch; release returns the job to its
 * allocator if it has one, while acquire does nothing.
 */
package com.syvolor.odin.graphics.jobs;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.SpriteBatch;
import com.syvolor.odin.utils.Allocator;

public abstract class SceneJob implements RenderJob {
	protected Allocator m_Owner;
	
	public SceneJob( Allocator owner ) {
		m_Owner = owner;
	}
	
	public void release() {
		if ( m_Owner != null ) {
			m_Owner.free( this );
		}
	}
	
	public void acquire() {
		// Do Nothing
	}
	
	public abstract SpriteBatch getSpriteBatchUI();
	
	@Override
	public abstract void render( GraphicsDevice device );
}
