/*
 * Models a force field strung between two posts and shielded by two buildings. clean rebuilds its
 * cached state when dirty: a row of textured quads along the line between the posts, a color
 * chosen by health, and grid cells painted along that line. onRender calls clean, then scrolls the
 * texture and pushes the quads. onBuildingExplode lowers health for each registered building that
 * is destroyed and turns the field off at zero. The save and load methods write and read the name,
 * posts, building IDs, active flag and health in the same order.
 */
package com.syvolor.tanks.missions;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.WorldGrid;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class ForceField
{
	/**
	 * Top z of every quad; the base sits at z 0.
	 */
	private final static float FORCE_FIELD_HEIGHT = 5.25f;
	/**
	 * Added to the texture u offset on each rendered frame at full health, and halved after
	 * damage.
	 */
	private final static float TEXTURE_ROTATION_SPEED = 0.01f;
	
	// Private Data
	private String		m_Name;
	private Matrix4f[]	m_Posts;
	private Entity[]	m_Buildings;
	private int			m_Health;
	private boolean		m_bActive;
	// Runtime data:
	private Texture2D	m_Texture;
	private int			m_NumQuads;
	private float[]		m_vb;
	private int[]		m_cb;
	private float[]		m_tcb;
	/**
	 * Alpha 128 at full health and 64 otherwise.
	 */
	private Color		m_ColorFull = new Color( 255, 255, 255, 128 );
	private Color		m_ColorHalf = new Color( 255, 255, 255, 64 );
	private World		m_World;
	private boolean		m_bDirty;
	private float		m_fTexOffset;
	
	public ForceField( World world )
	{
		m_World = world;
		m_Posts = new Matrix4f[2];
		m_Buildings = new Entity[2];
		
		m_bActive = true;
		// Each onBuildingExplode call for a registered building subtracts one. At 0 or below the
		// field deactivates.
		m_Health = 2;				// 2x shielding.
		m_bDirty = true;
	}
	
	void setName( String name )
	{
		m_Name = name;
	}
	
	String getName()
	{
		return m_Name;
	}
	
	/**
	 * Copies the post transform into the first free slot of two. A third call throws.
	 */
	void addPost( WorldFlag post )
	{
		m_bDirty = true;
		
		for( int i=0; i<m_Posts.length; i++ )
			if( m_Posts[i] == null )
			{
				m_Posts[i] = new Matrix4f( post.getTransform() );
				return;
			}
		
		throw new RuntimeException( "ForceField.addPost: no more room", null );
	}
	
	void addBuilding( Building building )
	{
		m_bDirty = true;
		
		for( int i=0; i<m_Buildings.length; i++ )
			if( m_Buildings[i] == null )
			{
				m_Buildings[i] = building;
				return;
			}
		
		throw new RuntimeException( "ForceField.addBuilding: no more room", null );
	}
	
	void clean()
	{
		if( m_bDirty )
		{
			// Both posts must have been added or loaded first, because their matrices are read
			// directly.
			float[] p0 = m_Posts[0].e;
			float[] p1 = m_Posts[1].e;
			m_Texture = (Texture2D)m_World.getGame().getTexture( "force_field" );
			
			//
			// Cache vertex buffers.
			//
			
			if( m_vb == null )
			{
				// Elements 12 and 13 of each post matrix are used as its x and y position.
				float x0 = p0[12];
				float y0 = p0[13];
				float x1 = p1[12];
				float y1 = p1[13];
				float dx = x1 - x0;
				float dy = y1 - y0;
				// One quad per whole 32 units of distance. Posts 100 apart give 3 quads, each
				// spanning about 33.3 units. Under 32 units gives zero quads, so the arrays are
				// empty and nothing is drawn.
				m_NumQuads = (int)( FastMath.sqrtf( dx*dx + dy*dy ) / 32.0f );
				float sx = dx / m_NumQuads;
				float sy = dy / m_NumQuads;
				
				// Per quad: 4 vertices of 3 floats, 4 packed colors, and 4 coordinate pairs.
				m_vb = new float[m_NumQuads * 12];
				m_cb = new int[m_NumQuads * 4];
				m_tcb = new float[m_NumQuads * 8];
				
				float u0 = 0.0f;
				float v0 = 0.0f;
				float u1 = 1.0f;
				float v1 = 1.0f;
				
				for( int i=0; i<m_NumQuads; i++ )
				{
					// Add a quad.
					int vbidx = i*12;
					// Vertex order is base start, base end, top end, then top start, matching the
					// u0/u1 and v0/v1 corners below.
					m_vb[vbidx++] = x0;
					m_vb[vbidx++] = y0;
					m_vb[vbidx++] = 0;
					m_vb[vbidx++] = x0 + sx;
					m_vb[vbidx++] = y0 + sy;
					m_vb[vbidx++] = 0;
					m_vb[vbidx++] = x0 + sx;
					m_vb[vbidx++] = y0 + sy;
					m_vb[vbidx++] = FORCE_FIELD_HEIGHT;
					m_vb[vbidx++] = x0;
					m_vb[vbidx++] = y0;
					m_vb[vbidx++] = FORCE_FIELD_HEIGHT;
					
					// Add texture coords.
					int tcidx = i*8;
					m_tcb[tcidx++] = u0;
					m_tcb[tcidx++] = v0;
					m_tcb[tcidx++] = u1;
					m_tcb[tcidx++] = v0;
					m_tcb[tcidx++] = u1;
					m_tcb[tcidx++] = v1;
					m_tcb[tcidx++] = u0;
					m_tcb[tcidx++] = v1;
					
					// Advance to next quad.
					x0 += sx;
					y0 += sy;
					
					// u spans 0 to 1 on quad 0 and 1 to 2 on quad 1, so the texture repeats once
					// per quad along the wall.
					u0 += 1.0f;
					u1 += 1.0f;
				}
			}
			
			//
			// Update color buffer.
			//
			
			int color = (m_Health == 2) ? m_ColorFull.toRGBA() : m_ColorHalf.toRGBA();
			// Every one of the 4 color entries of each quad gets the same value, which is
			// reapplied on every clean after health changes.
			for( int i=0; i<m_cb.length; i++ )
				m_cb[i] = color;
			
			//
			// Paint world grid cells under the force field.
			//
			
			WorldGrid worldGrid = m_World.getWorldGrid();
			int data = 0;
			int mask = 0;
			// An active field paints MASK_COLLIDE_FORCEFIELD with mask 255. An inactive one paints
			// 0 under the terrain collision mask.
			if( m_bActive )
			{
				data = Entity.MASK_COLLIDE_FORCEFIELD;
				mask = 255;
			}
			else
			{
				data = 0;
				mask = Entity.MASK_COLLIDE_TERRAIN;
			}
			worldGrid.paintCells( p0[12], p0[13], p1[12], p1[13], data, mask );
			
			//
			// Done.
			//
			
			m_bDirty = false;
		}
	}
	
	/**
	 * The write order must match onLoadGame. Both buildings must be set, because their IDs are
	 * read.
	 */
	void onSaveGame( BinaryWriter stream ) throws IOException
	{
		// Save all force field information.
		stream.writeString( m_Name );
		stream.writeMatrix4x3f( m_Posts[0] );
		stream.writeMatrix4x3f( m_Posts[1] );
		stream.writeInt( m_Buildings[0].getID() );
		stream.writeInt( m_Buildings[1].getID() );
		stream.writeBoolean( m_bActive );
		stream.writeInt( m_Health );
	}
	
	void onLoadGame( TankRecon recon, BinaryReader stream ) throws IOException
	{
		// Load all data from binary stream.
		World world = recon.getWorld();
		m_Name = stream.readString();
		m_Posts[0] = stream.readMatrix4x3f();
		m_Posts[1] = stream.readMatrix4x3f();
		m_Buildings[0] = world.getEntity( stream.readInt() );
		m_Buildings[1] = world.getEntity( stream.readInt() );
		m_bActive = stream.readBoolean();
		m_Health = stream.readInt();
		
		// Clean. 
		m_bDirty = true;
		// Dropping the caches makes the next clean rebuild the quads from the loaded posts and
		// repaint the grid.
		m_vb = null;
		m_cb = null;
		m_tcb = null;
	}
	
	void onRender( TanksSceneJob job )
	{
		// Runs first so that pending health or activation changes update the colors and grid
		// before drawing.
		clean();
		if( m_bActive )
		{
			// Scroll texture.
			float u0 = m_fTexOffset;
			float v0 = 0.0f;
			float u1 = u0 + 1.0f;
			float v1 = 1.0f;
			for( int i=0; i<m_NumQuads; i++ )
			{
				// Update texture coords.
				int tcidx = i*8;
				m_tcb[tcidx++] = u0;
				m_tcb[tcidx++] = v0;
				m_tcb[tcidx++] = u1;
				m_tcb[tcidx++] = v0;
				m_tcb[tcidx++] = u1;
				m_tcb[tcidx++] = v1;
				m_tcb[tcidx++] = u0;
				m_tcb[tcidx++] = v1;
				
				// Advance to next quad.
				u0 += 1.0f;
				u1 += 1.0f;
			}
			
			float texRotationSpeed = TEXTURE_ROTATION_SPEED;
			// A damaged field scrolls at 0.005 per frame.
			if( m_Health != 2 )
				texRotationSpeed *= 0.5f;
			m_fTexOffset += texRotationSpeed;
			// Keeps the offset in about 0 to 1; for example 1.004 becomes 0.004.
			if( m_fTexOffset > 1.0f )
				m_fTexOffset -= 1.0f;
			
			// Push quads.
			job.pushSprites3D( m_Texture, m_NumQuads, m_vb, m_cb, m_tcb );
		}
	}
	
	void onBuildingExplode( Entity building )
	{
		// Matches by reference. Any other building is ignored, and returning after the first match
		// limits each call to one decrement.
		for( int i=0; i<m_Buildings.length; i++ )
			if( m_Buildings[i] == building )
			{
				m_Health--;
				if( m_Health <= 0 )
					m_bActive = false;
				m_bDirty = true;
				return;
			}
	}
}
