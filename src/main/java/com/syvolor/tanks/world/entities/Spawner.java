/*
 * Runs an enemy spawner that stays idle until the player's x/y position enters a box, then, at
 * fixed tick intervals, spawns enemies from a shuffled list and places them at one of its spawn
 * points. load reads the level data: enemy names with counts, the box and the spawn points.
 * onSaveGame and onLoadGame store and restore the runtime state in matching order. onUpdate drives
 * activation and spawning, and onEntityExplode drops dead entities from the alive list. The static
 * TypeDefs table must be filled by loadDefines before onSpawn(int) or onLoadGame index it.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;

import java.io.IOException;
import java.util.Vector;

public class Spawner extends Entity
{
	public static final int TYPE_DEFAULT = 0;
	/**
	 * Size of TypeDefs; TYPE_DEFAULT is the only type.
	 */
	public static final int TYPE_TOTAL = 1;
	
	/**
	 * Both the number of spawn-point matrices preallocated and the number of name/count slots that
	 * load reads.
	 */
	static final int MAX_SPAWN_POINTS = 4;
	/**
	 * Capacity of m_SpawnList, where each entry is one enemy still to spawn.
	 */
	static final int MAX_SPAWN_LIST_SIZE = 50;
	
	private String m_Name;
	private String m_BuildingName;
	/**
	 * Cap on entities alive at once (m_AliveList size), not on the total spawned.
	 */
	private int m_MaxSpawned;
	private int m_TicksPerSpawn;
	private boolean m_bSpawnClosest;
	/**
	 * In chooseSpawnPoint, cycle mode wins over m_bSpawnClosest; with both false the farthest
	 * point is picked.
	 */
	private boolean m_bSpawnCycle;
	/**
	 * Activation box, of which onUpdate tests only indices 0 and 1 (x and y) against the player.
	 */
	private float[] m_vMin = new float[3];
	private float[] m_vMax = new float[3];
	
	private boolean	m_bActive;				// Spawner active
	private int m_NumSpawned;				// Number of entities spawned
	private int m_NextSpawnTick;			// Next scheduled spawn tick
	private int m_NextSpawnPoint;			// Next spawn point to use when in cycle mode
	
	/**
	 * Each entry packs the enemy type in the high 16 bits and its RTTI class id in the low 16
	 * bits.
	 */
	private int[] m_SpawnList = new int[MAX_SPAWN_LIST_SIZE];	// List of spawned type and classes
	private int m_SpawnListSize;												// Number of entities to be spawned
	private Matrix4f[] m_SpawnPoints = new Matrix4f[MAX_SPAWN_POINTS];			// Spawn points
	private int m_NumSpawnPoints;											// Number of spawn points
	
	private Vector<Entity> m_AliveList = new Vector<Entity>();				// List of entities current alive
	
	/**
	 * Shared by every spawner; loadDefines puts each define at the index of its type.
	 */
	private static Define[]	TypeDefs = new Define[TYPE_TOTAL];
	
	public Spawner(World world,int id)
	{
		super(world,id);
		
		for (int i=0;i<m_SpawnPoints.length;i++)
		{
			// Preallocated so readMatrix4x3f can fill the matrices in place.
			m_SpawnPoints[i] = new Matrix4f();
		}
	}
	
	public void onSpawn(int type)
	{
		onSpawn(TypeDefs[type]);
	}
	
	protected void onSpawn(Define define)
	{
		super.onSpawn(define);
		
		// Only the counts are reset; m_SpawnList and m_SpawnPoints contents and m_vMin/m_vMax keep
		// old values until load overwrites them.
		m_Name = null;
		m_BuildingName = null;
		m_MaxSpawned = 0;
		m_TicksPerSpawn = 0;
		m_bSpawnClosest = true;
		m_bSpawnCycle = false;
		
		m_bActive = false;
		m_NumSpawned = 0;
		m_NextSpawnTick = 0;
		m_NextSpawnPoint = 0;
		
		m_SpawnListSize = 0;
		m_NumSpawnPoints = 0;
		
		m_AliveList.clear();
	}
	
	/**
	 * Field order here must match onLoadGame exactly, or every later field is read at the wrong
	 * offset.
	 */
	public void onSaveGame(BinaryWriter file) throws IOException
	{
		super.onSaveGame(file);
		
		file.writeString(m_Name);
		file.writeString(m_BuildingName);
		file.writeInt(m_MaxSpawned);
		file.writeInt(m_TicksPerSpawn);
		file.writeBoolean(m_bSpawnClosest);
		file.writeBoolean(m_bSpawnCycle);
		file.write(m_vMin);
		file.write(m_vMax);
		file.writeBoolean(m_bActive);
		file.writeInt(m_NumSpawned);
		file.writeInt(m_NextSpawnTick);
		file.writeInt(m_NextSpawnPoint);
		file.writeInt(m_SpawnListSize);
		
		for (int i=0;i<m_SpawnListSize;i++)
		{
			file.writeInt(m_SpawnList[i]);
		}
		
		file.writeInt(m_NumSpawnPoints);
		
		for (int i=0;i<m_NumSpawnPoints;i++)
		{
			// Only the first m_NumSpawnPoints matrices are written, in 4x3 form.
			file.writeMatrix4x3f(m_SpawnPoints[i]);
		}
		
		int size = m_AliveList.size();
		file.writeInt(size);
		
		for (int i=0;i<size;i++)
		{
			Entity entity = m_AliveList.elementAt(i);
			// Alive entities are stored as IDs, with -1 for a null entry.
			file.writeInt(entity != null ? entity.getID() : -1);
		}
	}
	
	public void onLoadGame(TankRecon game,BinaryReader file) throws IOException
	{
		super.onLoadGame(game,file);
		
		World world = game.getWorld();
		
		// The define is not saved but looked up from the static table, so loadDefines must have
		// run first.
		m_Define = TypeDefs[m_Type];
		m_Name = file.readString();
		m_BuildingName = file.readString();
		m_MaxSpawned = file.readInt();
		m_TicksPerSpawn = file.readInt();
		m_bSpawnClosest = file.readBoolean();
		m_bSpawnCycle = file.readBoolean();
		file.read(m_vMin);
		file.read(m_vMax);
		m_bActive = file.readBoolean();
		m_NumSpawned = file.readInt();
		m_NextSpawnTick = file.readInt();
		m_NextSpawnPoint = file.readInt();
		m_SpawnListSize = file.readInt();
		
		for (int i=0;i<m_SpawnListSize;i++)
		{
			m_SpawnList[i] = file.readInt();
		}
		
		m_NumSpawnPoints = file.readInt();
		
		for (int i=0;i<m_NumSpawnPoints;i++)
		{
			file.readMatrix4x3f(m_SpawnPoints[i]);
		}
		
		int size = file.readInt();
		
		m_AliveList.clear();
		
		for (int i=0;i<size;i++)
		{
			// IDs are resolved through world.getEntity, so the entities they name must already
			// exist in the world.
			m_AliveList.addElement(world.getEntity(file.readInt()));
		}
	}
	
	/**
	 * Level-data format, unlike the save format: signed ints, the interval in seconds, and spawn
	 * entries given as enemy names with repeat counts.
	 */
	public void load(BinaryReader file) throws IOException
	{
		m_Name = file.readString();
		m_BuildingName = file.readString();
		m_MaxSpawned = file.readS32();
		m_TicksPerSpawn = TankRecon.Seconds2Ticks(file.readS32());
		m_bSpawnClosest = file.readBoolean();
		m_bSpawnCycle = file.readBoolean();
		
		for (int i=0;i<MAX_SPAWN_POINTS;i++)
		{
			// Each slot holds a name and how many of that enemy to add.
			String type = file.readString();
			int count = file.readS32();
			
			// Check for empty string
			if (type == null)
				continue;
			
			int entClass = -1;
			// The name is tried as a tank, then a plane, then a helicopter; the first match wins.
			int entType = EnemyTank.typeFromName(type); 
			
			// Class ids are the RTTI values of enemy tank, enemy plane and enemy helicopter
			if (entType != -1)
				entClass = RTTI_ENEMY_TANK;
			
			if (entClass == -1)
			{
				entType = EnemyPlane.typeFromName(type);
				
				if (entType != -1)
					entClass = RTTI_ENEMY_PLANE;
			}
			
			if (entClass == -1)
			{
				entType = EnemyHelicopter.typeFromName(type);
				
				if (entType != -1)
					entClass = RTTI_ENEMY_HELICOPTER;
			}
			
			if (entType == -1 || entClass == -1)
			{
				throw new RuntimeException("Spawner.load: unknown entity ["+type+"]", null);
			}
			
			// Example: enemy type 3 gives (3 << 16) | RTTI_ENEMY_TANK, which onUpdate splits again
			// with & 0xFFFF and >> 16.
			int typeClass = (entType << 16) | entClass;
			
			// The packed value is appended count times; a count of zero or below adds nothing.
			while (count-- > 0)
			{
				m_SpawnList[m_SpawnListSize++] = typeClass;
			}
		}
		
		file.read(m_vMin);
		file.read(m_vMax);
		
		m_NumSpawnPoints = file.readS32();
		
		for (int i=0;i<m_NumSpawnPoints;i++)
		{
			file.readMatrix4x3f(m_SpawnPoints[i]);
		}
		
		// Shuffles only the filled prefix of the list, so the spawn order is mixed across the name
		// slots.
		MathUtils.Shuffle(m_SpawnList,m_SpawnListSize,5);
				
		m_AliveList.clear();
	}
	
	/**
	 * Returns null when there are no points. vPosition is a matrix array whose elements 12, 13 and
	 * 14 are used as x, y, z.
	 */
	private Matrix4f chooseSpawnPoint(float[] vPosition)
	{
		if (m_NumSpawnPoints == 0)
			return null;
		
		if (m_bSpawnCycle)
		{
			// With three points, cycle mode returns indices 0, 1, 2, 0, and so on.
			Matrix4f result = m_SpawnPoints[m_NextSpawnPoint++];
			
			if (m_NextSpawnPoint >= m_NumSpawnPoints)
				m_NextSpawnPoint = 0;
		
			return result;
		}
		else if (m_bSpawnClosest)
		{
			Matrix4f closestPoint = null;
			// Squared distances are compared, and the strict < keeps the first point on ties.
			float closestDist = Float.MAX_VALUE;
			
			for (int i=0;i<m_NumSpawnPoints;i++)
			{
				float[] vPoint = m_SpawnPoints[i].e;
				float xd = vPosition[12]-vPoint[12];
				float yd = vPosition[13]-vPoint[13];
				float zd = vPosition[14]-vPoint[14];
				float distSq = xd*xd + yd*yd + zd*zd;
				
				if (distSq < closestDist)
				{
					closestPoint = m_SpawnPoints[i];
					closestDist = distSq;
				}
			}
			
			return closestPoint;
		}
		else
		{
			Matrix4f farthestPoint = null;
			// Starting at 0 means a point at zero distance never wins, so if every point sits on
			// the player this returns null and onUpdate falls back to placing near the player.
			float farthestDist = 0.0f;
			
			for (int i=0;i<m_NumSpawnPoints;i++)
			{
				float[] vPoint = m_SpawnPoints[i].e;
				float xd = vPosition[12]-vPoint[12];
				float yd = vPosition[13]-vPoint[13];
				float zd = vPosition[14]-vPoint[14];
				float distSq = xd*xd + yd*yd + zd*zd;
				
				if (distSq > farthestDist)
				{
					farthestPoint = m_SpawnPoints[i];
					farthestDist = distSq;
				}
			}
			
			return farthestPoint;
		}
	}
	
	public boolean onUpdate(int tick)
	{
		if (!super.onUpdate(tick))
			return false;
		
		float[] vPlayerPos = m_World.getPlayer().getLocal().e;
		
		// Only do these expensive checks on every 30th tick
		if (((m_ID + tick) % 30) == 0)
		{
			// Inclusive bounds on x and y only; height is ignored.
			if (vPlayerPos[ 12 ] >= m_vMin[ 0 ] && vPlayerPos[ 12 ] <= m_vMax[ 0 ] &&
				vPlayerPos[ 13 ] >= m_vMin[ 1 ] && vPlayerPos[ 13 ] <= m_vMax[ 1 ])
			{
				if (!m_bActive)
				{
					// Spring trap
					for (int i=0;i<m_AliveList.size();i++)
					{
						// Entering the box clears FLAG_CAN_DESPAWN on every entity still alive from
						// this spawner. Leaving sets it again, so the flag follows m_bActive.
						m_AliveList.elementAt(i).clearFlags(FLAG_CAN_DESPAWN);
					}
					
					m_bActive = true;
				}
			}
			else if (m_bActive)
			{
				// Disable trap
				for (int i=0;i<m_AliveList.size();i++)
				{
					m_AliveList.elementAt(i).enableFlags(FLAG_CAN_DESPAWN);
				}
				
				m_bActive = false;
			}
		}
		
		// Spawns only while active, once the interval has elapsed, with the alive count under
		// m_MaxSpawned and list entries left.
		if (m_bActive && tick >= m_NextSpawnTick && m_AliveList.size() < m_MaxSpawned && m_NumSpawned < m_SpawnListSize)
		{
			// Scheduled before the spawn attempt, so a failed spawn still waits a full interval.
			m_NextSpawnTick = tick + m_TicksPerSpawn;
			
			World world = m_World;
			EntityList entityList = null;
			float terrainOffset = 0.0f;
			
			int entClass = m_SpawnList[m_NumSpawned] & 0xFFFF;
			int entType = m_SpawnList[m_NumSpawned] >> 16;
			
			switch (entClass)
			{
			case RTTI_ENEMY_TANK:			
				entityList = world.getEnemyTanks();
				break;
				
			case RTTI_ENEMY_PLANE:
				entityList = world.getEnemyPlanes();
				break;
				
			case RTTI_ENEMY_HELICOPTER:
				entityList = world.getEnemyHelicopters();
				// Helicopters are placed 20 units above the terrain; the other classes sit on it.
				terrainOffset = 20.0f;
				break;
			}
			
			// Spawn enemy
			Entity entity = entityList.spawn(entType);
			
			if (entity != null)
			{
				m_AliveList.addElement(entity);
				m_NumSpawned++;
				
				entity.setTarget(m_World.getPlayer());
				
				Matrix4f spawnPoint = chooseSpawnPoint(vPlayerPos);
				
				// Place on terrain
				if (spawnPoint != null)
				{
					world.placeOnGround(entity,spawnPoint,terrainOffset);
				}
				else
				{
					// With no spawn point, the entity is placed within 100 units of the player. If
					// that fails, FLAG_ALIVE is cleared on it.
					if (!world.placeOnGroundNear(entity,vPlayerPos[12],vPlayerPos[13],100.0f,terrainOffset))
					{
						entity.clearFlags(FLAG_ALIVE);
					}
				}
			}
			
			// Returns false once every list entry has been spawned, the same value returned when
			// the base update fails.
			if (m_NumSpawned >= m_SpawnListSize)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Called for any exploding entity; removeElement does nothing if the entity was not spawned
	 * here.
	 */
	public void onEntityExplode(Entity entity)
	{
		// RTTI 7 is a building
		if (entity.getRTTI() == RTTI_BUILDING && m_BuildingName != null)
		{
			WorldFlag worldFlag = ((Building)entity).getWorldFlag();
			
			if (worldFlag != null && m_BuildingName.equals(worldFlag.getName()))
			{
				// Clear flag if building destroyed
				clearFlags(FLAG_ALIVE);
			}
		}
		
		m_AliveList.removeElement(entity);
	}
	
	/**
	 * Each define is stored at its own type index, and the shared table itself is returned.
	 */
	public static Define[] loadDefines(TankRecon game, BinaryReader file) throws IOException
	{
		int count = file.readInt();
		
		for (int i=0;i<count;i++)
		{
			Define define = new Define();
			define.load(game,file);
			
			TypeDefs[ define.type ] = define;
		}
		
		return TypeDefs;
	}
	
	public static int getNumDefines()
	{
		// Returns the table's capacity (TYPE_TOTAL), not how many defines were loaded.
		return TypeDefs.length;
	}
	
	public static Define getDefine(int type)
	{
		return TypeDefs[ type ];
	}

	/**
	 * Linear search returning the index of the first define whose typeName equals name, or -1.
	 */
	public static int typeFromName(String name)
	{
		for (int i=0;i<TypeDefs.length;i++)
		{
			if (name.equals(TypeDefs[i].typeName))
				return i;
		}
		
		return -1;
	}
	
	public int getRTTI()
	{
		return RTTI_SPAWNER;
	}
}
