/*
 * Loads or deletes one GL object on the render side: setObject picks the object and the direction,
 * then render calls upload or delete for it through the device.
 */
package com.syvolor.odin.graphics.jobs;

import com.syvolor.odin.graphics.GLObject;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.utils.Allocator;

public class LoadObjectJob implements RenderJob
{
	private Allocator m_Owner;
	private GLObject  m_Object;
	private boolean   m_bLoad;
	
	public LoadObjectJob( Allocator owner )
	{
		m_Owner = owner;
	}
	
	public void setObject( GLObject object, boolean load )
	{
		m_Object		= object;
		m_bLoad			= load;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvolor.odin.graphics.jobs.RenderJob#render(com.syvolor.odin.graphics.GraphicsDevice)
	 */
	@Override
	public void render( GraphicsDevice device )
	{
		if( m_bLoad )
		{
			m_Object.uploadObject( device );
		}
		else
		{
			m_Object.deleteObject( device );
		}
		
		// The job goes back to its allocator only after the object work is done; with a null owner
		// nothing is freed.
		if( m_Owner != null )
		{
			m_Owner.free( this );
		}
	}
}
