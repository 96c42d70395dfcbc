/*
 * Draws the radar: each render pushes the radar background with its origin and the player, then
 * one point list per entity category, each with its own point size and colour. load() must run
 * before setOrigin() or onRender(), because it creates the origin vector and builds the draw lists
 * from the world's entity lists; unload() drops both. Each draw list copies entity positions into
 * a reusable vertex buffer of three floats per point.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.math.Vector2i;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Entity;

public final class Radar
{
	/**
	 * A draw list whose entity list has a larger capacity than this makes its constructor throw.
	 */
	public static final int MAX_CAPACITY = 30;
	public static final int NUM_DRAW_LISTS = 8;
									  
	private static final float SIZE_BUILDINGS = 6f;
	private static final float SIZE_PICKUPS = 3.0f;
	private static final float SIZE_TOWERS = 3.0f;
	private static final float SIZE_TANKS = 3.0f;
	private static final float SIZE_HELICOPTERS = 2.75f;
	private static final float SIZE_PLANES = 2.75f;
	private static final float SIZE_BULLETS = 1.65f;
	private static final float SIZE_PLAYER_BULLETS = 1.65f;

	/**
	 * RGBA components in the 0 to 1 range, all with alpha 0.75.
	 */
	public static final float COLOR_BUILDINGS[] = { 1f, 1f, 1f, 0.75f };
	public static final float COLOR_PICKUPS[]  	= { 1f, 1f, 0, 0.75f };
	public static final float COLOR_TOWERS[]    	= { 1f, 0, 1f, 0.75f };
	public static final float COLOR_TANKS[]     	= { 0, 0, 1f, 0.75f };
	public static final float COLOR_HELICOPTERS[] = { 0, 1f, 1f, 0.75f };
	public static final float COLOR_PLANES[]    	= { 0, 1f, 1f, 0.75f };
	public static final float COLOR_BULLETS[]   	= { 1f, 0, 0, 0.75f };
	public static final float COLOR_PLAYER_BULLETS[] = { 1f, 0.75f, 0f, 0.75f };
							
	private class EntityDrawList
	{		
		float vb[];
		EntityList entities;
		float fSize;
		float vColor[];
		int fill;
		
		EntityDrawList( EntityList list, float size, float color[] )
		{
			entities = list;
			// The point size is multiplied by the radar scale once, when the list is built.
			fSize = size * m_fScale;
			vColor = color;
			// Three floats per slot, so the buffer can hold every entry even when the list is
			// full.
			vb = new float[list.capacity() * 3];
			fill = 0;
			
			if(Radar.MAX_CAPACITY < list.capacity() )
				throw new RuntimeException("Radar MAX_CAPACITY: to small!", null);
		}
		
		void render( TanksSceneJob job )
		{
			// Resetting fill each frame reuses the buffer without allocating.
			fill = 0;
			
			final int count = entities.size();
			for( int i=0; i<count; i++ )
			{
				Entity e = entities.get(i);
				if( e == null)
					continue; // skip empty entries
				
				// Indices 12 and 13 of the local array are used as the point's x and y; z is
				// written as zero.
				float lm[] = e.LocalArray;
				vb[fill++] = lm[12];
				vb[fill++] = lm[13];
				vb[fill++] = 0f;
			}
			
			// Empty lists push nothing; the count is floats divided by three, so 4 live entities
			// give fill 12 and 4 points.
			if( fill > 0 )
				job.pushRadarList( fSize, vColor, vb, fill/3);
		}
	};

	private TankRecon m_Game;
	private float m_fScale;
	private EntityDrawList m_PointLists[];
	private Vector2i m_vOrigin;

	public Radar( TankRecon game, float scale )
	{
		m_Game = game;
		m_fScale = scale;
	}

	public void load( )
	{
		final World world = m_Game.getWorld();
		
		m_vOrigin = new Vector2i();
		
		// create all point lists
		m_PointLists = new EntityDrawList[NUM_DRAW_LISTS];

		// The lists are pushed in this index order on every render.
		m_PointLists[0] = new EntityDrawList( world.getBuildings(), SIZE_BUILDINGS, COLOR_BUILDINGS );
		m_PointLists[1] = new EntityDrawList( world.getPickups(), SIZE_PICKUPS, COLOR_PICKUPS );
		m_PointLists[2] = new EntityDrawList( world.getEnemyTowers(), SIZE_TOWERS, COLOR_TOWERS );
		m_PointLists[3] = new EntityDrawList( world.getEnemyTanks(), SIZE_TANKS, COLOR_TANKS );
		m_PointLists[4] = new EntityDrawList( world.getEnemyPlanes(), SIZE_PLANES, COLOR_PLANES );
		m_PointLists[5] = new EntityDrawList( world.getEnemyHelicopters(), SIZE_HELICOPTERS, COLOR_HELICOPTERS );
		m_PointLists[6] = new EntityDrawList( world.getEnemyBullets(), SIZE_BULLETS, COLOR_BULLETS );
		m_PointLists[7] = new EntityDrawList( world.getPlayerBullets(), SIZE_PLAYER_BULLETS, COLOR_PLAYER_BULLETS );
		
	}

	public void unload( )
	{
		m_vOrigin = null;
		m_PointLists = null;
	}

	public void setOrigin( int x, int y )
	{
		m_vOrigin.x = x;
		m_vOrigin.y = y;
	}

	public void onRender( TanksSceneJob job )
	{
		// The background goes in before any point list.
		job.pushRadar(m_vOrigin, m_Game.getWorld().getPlayer() );
		for( int i=0; i<m_PointLists.length; i++ )
		{
			m_PointLists[i].render( job );
		}
	}	
}
