/*
 * Schedules enemy spawns from a list of entity type codes while capping how many are alive at
 * once. addType builds the list, and reset shuffles it and restarts the count. spawn asks
 * EntityList for the next type only while below the cap, and onEntityExplode frees a slot.
 * isFinished needs every listed type spawned and the entity list empty. The save and load methods
 * exchange the list, the counter and the alive entity IDs.
 */
package com.syvolor.tanks.missions;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;
import java.util.Vector;

public class SpawnList
{
	// Private Data
	private EntityList	m_EntityList;
	private int[]		m_SpawnList;
	private int			m_MaxSpawned;
	private int			m_NumSpawned;
	private Vector<Entity> m_AliveList;
	
	public SpawnList( EntityList entityList )
	{
		m_EntityList = entityList;
		m_SpawnList = new int[0];
		// The default cap is 4 alive at once.
		m_MaxSpawned = 4;
		m_NumSpawned = 0;
		m_AliveList = new Vector<Entity>();
	}
	
	public void setMaxSpawned( int maxSpawned )
	{
		m_MaxSpawned = maxSpawned;
	}
	
	public void addType( int type, int count )
	{
		// Prepends the new copies. With [7, 7], addType(3, 1) gives [3, 7, 7].
		int[] newSpawnList = new int[m_SpawnList.length + count];
		for( int i=0; i<count; i++ )
			newSpawnList[i] = type;
		System.arraycopy( m_SpawnList, 0, newSpawnList, count, m_SpawnList.length );
		m_SpawnList = newSpawnList;
	}
	
	public void reset()
	{
		m_NumSpawned = 0;
		
		m_AliveList.removeAllElements();
		
		// The counter restarts at index 0 of the newly shuffled order.
		MathUtils.Shuffle( m_SpawnList, m_SpawnList.length, 5 );
	}
	
	/**
	 * The list length is not written, so loading reads as many entries as the current array holds.
	 * The same addType calls must run before onLoadGame.
	 */
	public void onSaveGame( BinaryWriter stream ) throws IOException
	{
		// Save list.
		for( int i=0; i<m_SpawnList.length; i++ )
			stream.writeInt( m_SpawnList[i] );
		
		// Save num spawned.
		stream.writeInt( m_NumSpawned );
		
		// Save alive list.
		int numAlive = m_AliveList.size();
		stream.writeInt( numAlive );
		for( int i=0; i<numAlive; i++ )
		{
			Entity entity = m_AliveList.elementAt( i );
			// A null alive entry is saved as -1.
			int id = -1;
			if( entity != null )
				id = entity.getID();
			stream.writeInt( id );
		}
	}
	
	public void onLoadGame( TankRecon app, BinaryReader stream ) throws IOException
	{
		World world = app.getWorld();
		
		// Load list.
		for( int i=0; i<m_SpawnList.length; i++ )
			m_SpawnList[i] = stream.readInt();
		
		// Load num spawned.
		m_NumSpawned = stream.readInt();
		
		// Load alive list.
		int numAlive = stream.readInt();
		m_AliveList.removeAllElements();
		for( int i=0; i<numAlive; i++ )
			m_AliveList.addElement( world.getEntity( stream.readInt() ) );
	}
	
	boolean isFinished()
	{
		// True only when every listed type has been spawned and the entity list is empty.
		return (m_NumSpawned >= m_SpawnList.length) && ( m_EntityList.size() == 0 );
	}
	
	public Entity spawn()
	{
		// Spawn another unit, if more still. 
		if( (m_AliveList.size() < m_MaxSpawned) && (m_NumSpawned < m_SpawnList.length) )
		{
			// When EntityList.spawn returns null, the counter does not advance, so the same type
			// is tried again on the next call.
			Entity entity = m_EntityList.spawn( m_SpawnList[m_NumSpawned] );
			if( entity != null )
			{
				m_AliveList.addElement( entity );
				m_NumSpawned++;
				return entity;
			}
		}
		return null;
	}
	
	public void onEntityExplode( Entity entity )
	{
		// An entity not in the alive list leaves the list unchanged.
		m_AliveList.removeElement( entity );
	}
}
