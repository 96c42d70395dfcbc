/*
 * Owns every entity of a running level and drives them each tick. createEntity hands out
 * sequential ids into a flat array, and spawnEntity and despawnEntity route through per-type
 * EntityLists indexed by RTTI code. Player bullets live in a separate list outside that array.
 * load() must run before any entity is created or listed, and loadLevel attaches the terrain
 * before onUpdate or onRender is called. Placement helpers and resolveCollisions query the
 * WorldGrid, and a type-pair lookup table picks the overlap test for each pair of entities.
 * Scratch records, vectors and arrays are shared fields reused by every call, so these methods are
 * not re-entrant.
 */
package com.syvolor.tanks.world;

import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.modes.ProgressListener;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Bullet;
import com.syvolor.tanks.world.entities.EnemyHelicopter;
import com.syvolor.tanks.world.entities.EnemyPlane;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.EnemyTower;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Exploding;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.ParticleEmitter;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;
import com.syvolor.tanks.world.entities.Spawner;

import java.io.IOException;

public final class World
{
    /**
     * Collision test codes stored in m_CollideLUT and read back in resolveCollisions, which
     * compares against CIRCLE_VS_CIRCLE and SPHERE_VS_SPHERE first and handles the two box codes
     * in its last branch.
     */
    private static final int CIRCLE_VS_CIRCLE = 1;
    private static final int COLLIDE_INVALID = 0;
    public static final int EFFECT_PRIORITY_BULLET = 10;
    public static final int EFFECT_PRIORITY_ENGINE = 1000;
    public static final int EFFECT_PRIORITY_EXPLODE = 20;
    public static final int EFFECT_PRIORITY_MINIGUNNER = 15;
    public static final int EFFECT_PRIORITY_PICKUP = 30;
    public static final int EFFECT_PRIORITY_PLAYER_BULLET = 30;
    /**
     * Fog distances, in world units, handed to pushFog in onRender only while m_bFog is true.
     */
    public static final float FOG_END = 800.0f;
    public static final float FOG_START = 350.0f;
    /**
     * Capacities handed to each EntityList in load(). MAX_ENTITIES instead sizes m_AllEntities, so
     * no more than 180 createEntity calls may happen between two load() calls before the id
     * overflows the array.
     */
    public static final int MAX_BUILDINGS = 20;
    public static final int MAX_ENEMY_BULLETS = 20;
    public static final int MAX_ENEMY_HELICOPTER = 4;
    public static final int MAX_ENEMY_PLANES = 4;
    public static final int MAX_ENEMY_TANKS = 10;
    public static final int MAX_ENEMY_TOWERS = 20;
    public static final int MAX_ENTITIES = 180;
    public static final int MAX_EXPLOSIONS = 4;
    public static final int MAX_OBSTACLES = 40;
    public static final int MAX_PARTICLE_EMITTERS = 8;
    public static final int MAX_PICKUPS = 7;
    public static final int MAX_PLAYER_BULLETS = 30;
    public static final int MAX_SPAWNERS = 12;
    private static final int OBB_VS_SPHERE = 3;
    /**
     * The table size is a power of two, so masking with 127 maps any int to 0..127. A negative
     * draw such as -1 gives -1 & 127 = 127, so the index never leaves the table.
     */
    private static final int RAND_NUM_UNITVECS = 128;
    private static final int RAND_NUM_UNITVECS_MASK = 127;
    private static final int SPHERE_VS_OBB = 4;
    private static final int SPHERE_VS_SPHERE = 2;

    /**
     * Preview lighting in the same four-float layout as m_vDirSun0, m_vSceneAmbient and the
     * colours. This sun direction does not go through setSceneSunDir here.
     */
    public static final float[] PREVIEW_SUN_DIR = new float[]{0.8f, 1.0f, 1.0f, 0.0f};
    public static final float[] PREVIEW_CLEAR_COLOR = new float[]{0.65f, 0.65f, 0.5f, 1.0f};
    public static final float[] PREVIEW_SCENE_AMBIENT = new float[]{0.4f, 0.4f, 0.4f, 1.0f};

    /**
     * Indexed by entity id, so getEntity(id) is a direct lookup. Slots are filled by createEntity
     * and never cleared until load() replaces the array.
     */
    private Entity m_AllEntities[];
    private EntityList m_Buildings;
    private EntityList m_EnemyBullets;
    private EntityList m_EnemyHelicopters;
    private EntityList m_EnemyPlanes;
    private EntityList m_EnemyTanks;
    private EntityList m_EnemyTowers;
    /**
     * Indexed by RTTI code. spawnEntity, despawnEntity, save, load, reset and unload all reach
     * entities through this array, except the player bullets.
     */
    private EntityList m_EntityLists[];
    private EntityList m_Exploding;
    private Level m_Level;
    /**
     * Doubles as the next id to assign and as the count of ids handed out since load().
     */
    private int m_NextIDEntity;
    private EntityList m_Obstacles;
    private EntityList m_Particles;
    private EntityList m_Pickups;
    private Player m_Player;
    private EntityList m_PlayerBullets;
    private EntityList m_Spawners;
    private Texture2D m_TerrainDetailTexture;
    private WorldGrid m_WorldGrid;
    /**
     * Filled once in the constructor and sampled by getRandomUnitVector, which returns these
     * shared instances.
     */
    private Vector3f m_RandUnitVecs[];
    private float[] m_vSkyColor;
    private boolean m_bFog;
    private float[] m_vFogColor;
    private float[] m_vDirSun0;
    private float[] m_vSceneAmbient;
    /**
     * Stays at the float default of 0 until setWorldBrightness is called, and is pushed to the
     * scene on every render.
     */
    private float m_fWorldBrightness;
    /**
     * Row is the RTTI of the entity being resolved, column the RTTI of the entity it meets, so the
     * table need not be symmetric.
     */
    private int m_CollideLUT[][];
    /**
     * Single reusable records for resolveCollisions, hasLineOfSight and placeOnGroundNear. Each
     * call overwrites all the input fields it uses before querying the grid.
     */
    private WorldCollideRec m_WorldCollideRec;
    private LineOfSightRec m_LineOfSightRec;
    /**
     * Receives cell indexes from gatherCells in both cell-based placement helpers.
     */
    private int[] m_TmpCellList;
    /**
     * Also handed out by getTempCollideList, so callers share it with resolveCollisions, which
     * overwrites its contents on every call.
     */
    private Entity[] m_TmpCollideList;
    private Vector3f m_vTmp0;
    private Vector3f m_vTmp1;
    private Vector3f m_vTmp2;
    /**
     * placeOnGroundRanged writes only its first two slots, the candidate x and y.
     */
    private float[] m_fTmpArray;
    private TankRecon m_Game;
    private RandomMT m_Rand;
    private Logger m_Logger;

    /**
     * Allocates fixed buffers and scratch objects, takes the game's random generator and logger,
     * and fills the unit-vector table. Entity lists and the grid are not built until load().
     */
    public World(TankRecon game)
    {
        m_RandUnitVecs = new Vector3f[RAND_NUM_UNITVECS];
        m_vSkyColor = new float[4];
        m_bFog = true;
        m_vFogColor = new float[4];
        m_vDirSun0 = new float[4];
        m_vSceneAmbient = new float[4];
        m_CollideLUT = new int[Entity.RTTI_TOTAL][Entity.RTTI_TOTAL];
        m_WorldCollideRec = new WorldCollideRec();
        m_LineOfSightRec = new LineOfSightRec();
        m_TmpCellList = new int[128];
        m_TmpCollideList = new Entity[128];
        m_vTmp0 = new Vector3f();
        m_vTmp1 = new Vector3f();
        m_vTmp2 = new Vector3f();
        m_fTmpArray = new float[16];
        m_Game = game;
        // Must be assigned before makeRandomStreams, which draws from m_Rand.
        m_Rand = m_Game.getRand();
        m_Logger = m_Game.getApp().getLogger();
        makeRandomStreams();
    }

    /**
     * Builds the collision table, the entity arrays, default lighting and a fresh WorldGrid. It
     * has to run before createEntity, spawnEntity or any list getter, and again after unload.
     */
    public void load()
    {
        m_Logger.info("World.load");
        // Codes: CIRCLE_VS_CIRCLE is a 2D circle test on x and y only, SPHERE_VS_SPHERE a 3D
        // sphere test, OBB_VS_SPHERE box (row entity) against sphere (column entity),
        // SPHERE_VS_OBB sphere (row) against box (column). Entries not set here keep the default
        // 0, COLLIDE_INVALID.
        m_CollideLUT[Entity.RTTI_PLAYER][Entity.RTTI_PLAYER] = COLLIDE_INVALID;
        m_CollideLUT[Entity.RTTI_PLAYER][Entity.RTTI_ENEMY_TANK] = SPHERE_VS_OBB;
        m_CollideLUT[Entity.RTTI_PLAYER][Entity.RTTI_ENEMY_PLANE] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_PLAYER][Entity.RTTI_ENEMY_HELICOPTER] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_PLAYER][Entity.RTTI_ENEMY_TOWER] = SPHERE_VS_OBB;
        m_CollideLUT[Entity.RTTI_PLAYER][Entity.RTTI_BUILDING] = SPHERE_VS_OBB;
        m_CollideLUT[Entity.RTTI_PLAYER][Entity.RTTI_OBSTACLE] = SPHERE_VS_OBB;
        m_CollideLUT[Entity.RTTI_ENEMY_TANK][Entity.RTTI_PLAYER] = OBB_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_TANK][Entity.RTTI_ENEMY_TANK] = CIRCLE_VS_CIRCLE;
        m_CollideLUT[Entity.RTTI_ENEMY_TANK][Entity.RTTI_ENEMY_PLANE] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_TANK][Entity.RTTI_ENEMY_HELICOPTER] = CIRCLE_VS_CIRCLE;
        m_CollideLUT[Entity.RTTI_ENEMY_TANK][Entity.RTTI_ENEMY_TOWER] = CIRCLE_VS_CIRCLE;
        m_CollideLUT[Entity.RTTI_ENEMY_TANK][Entity.RTTI_BUILDING] = SPHERE_VS_OBB;
        m_CollideLUT[Entity.RTTI_ENEMY_TANK][Entity.RTTI_OBSTACLE] = CIRCLE_VS_CIRCLE;
        m_CollideLUT[Entity.RTTI_ENEMY_PLANE][Entity.RTTI_PLAYER] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_PLANE][Entity.RTTI_ENEMY_TANK] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_PLANE][Entity.RTTI_ENEMY_PLANE] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_PLANE][Entity.RTTI_ENEMY_HELICOPTER] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_PLANE][Entity.RTTI_ENEMY_TOWER] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_PLANE][Entity.RTTI_BUILDING] = SPHERE_VS_OBB;
        m_CollideLUT[Entity.RTTI_ENEMY_PLANE][Entity.RTTI_OBSTACLE] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_HELICOPTER][Entity.RTTI_PLAYER] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_HELICOPTER][Entity.RTTI_ENEMY_TANK] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_HELICOPTER][Entity.RTTI_ENEMY_PLANE] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_HELICOPTER][Entity.RTTI_ENEMY_HELICOPTER] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_HELICOPTER][Entity.RTTI_ENEMY_TOWER] = SPHERE_VS_SPHERE;
        m_CollideLUT[Entity.RTTI_ENEMY_HELICOPTER][Entity.RTTI_BUILDING] = SPHERE_VS_OBB;
        m_CollideLUT[Entity.RTTI_ENEMY_HELICOPTER][Entity.RTTI_OBSTACLE] = SPHERE_VS_SPHERE;
        // Resetting the counter before the player is created gives the player id 0 on every load.
        m_NextIDEntity = 0;
        // Allocated before createEntity, which stores the new entity at m_AllEntities[id].
        m_AllEntities = new Entity[MAX_ENTITIES];
        m_Player = (Player) createEntity(Entity.RTTI_PLAYER);
        // Player bullets use RTTI_BULLET like enemy bullets but are kept out of m_EntityLists.
        // Every loop over that array (save, load, reset, unload) skips them, which is why unload
        // and resetEntities handle them separately.
        m_PlayerBullets = new EntityList(MAX_PLAYER_BULLETS, Entity.RTTI_BULLET, this);
        m_Buildings = new EntityList(MAX_BUILDINGS, Entity.RTTI_BUILDING, this);
        m_Obstacles = new EntityList(MAX_OBSTACLES, Entity.RTTI_OBSTACLE, this);
        m_Spawners = new EntityList(MAX_SPAWNERS, Entity.RTTI_SPAWNER, this);
        m_Pickups = new EntityList(MAX_PICKUPS, Entity.RTTI_PICKUP, this);
        m_EnemyTanks = new EntityList(MAX_ENEMY_TANKS, Entity.RTTI_ENEMY_TANK, this);
        m_EnemyPlanes = new EntityList(MAX_ENEMY_PLANES, Entity.RTTI_ENEMY_PLANE, this);
        m_EnemyHelicopters = new EntityList(MAX_ENEMY_HELICOPTER, Entity.RTTI_ENEMY_HELICOPTER, this);
        m_EnemyTowers = new EntityList(MAX_ENEMY_TOWERS, Entity.RTTI_ENEMY_TOWER, this);
        m_EnemyBullets = new EntityList(MAX_ENEMY_BULLETS, Entity.RTTI_BULLET, this);
        m_Exploding = new EntityList(MAX_EXPLOSIONS, Entity.RTTI_EXPLODE, this);
        m_Particles = new EntityList(MAX_PARTICLE_EMITTERS, Entity.RTTI_PARTICLE_EMITTER, this);
        m_EntityLists = new EntityList[Entity.RTTI_TOTAL];
        // Zero-capacity lists fill these RTTI slots so the loops over m_EntityLists find a list
        // object there. The player itself is held only in m_Player and never appears in any list.
        m_EntityLists[Entity.RTTI_ENTITY] = new EntityList(0, 0, this);
        m_EntityLists[Entity.RTTI_PLAYER] = new EntityList(0, 0, this);
        m_EntityLists[Entity.RTTI_ENEMY] = new EntityList(0, 0, this);
        m_EntityLists[Entity.RTTI_ENEMY_TANK] = m_EnemyTanks;
        m_EntityLists[Entity.RTTI_ENEMY_PLANE] = m_EnemyPlanes;
        m_EntityLists[Entity.RTTI_ENEMY_HELICOPTER] = m_EnemyHelicopters;
        m_EntityLists[Entity.RTTI_ENEMY_TOWER] = m_EnemyTowers;
        m_EntityLists[Entity.RTTI_BUILDING] = m_Buildings;
        m_EntityLists[Entity.RTTI_OBSTACLE] = m_Obstacles;
        m_EntityLists[Entity.RTTI_BULLET] = m_EnemyBullets;
        m_EntityLists[Entity.RTTI_EXPLODE] = m_Exploding;
        m_EntityLists[Entity.RTTI_PARTICLE_EMITTER] = m_Particles;
        m_EntityLists[Entity.RTTI_PICKUP] = m_Pickups;
        m_EntityLists[Entity.RTTI_SPAWNER] = m_Spawners;
        // No level is attached yet. onUpdate, onRender, onSaveGame and placeAtWorldFlag all
        // dereference m_Level, so loadLevel or onLoadGame must come first.
        m_Level = null;
        m_vSkyColor[0] = 1.0f;
        m_vSkyColor[1] = 1.0f;
        m_vSkyColor[2] = 1.0f;
        m_vSkyColor[3] = 1.0f;
        m_vFogColor[0] = 1.0f;
        m_vFogColor[1] = 1.0f;
        m_vFogColor[2] = 1.0f;
        m_vFogColor[3] = 1.0f;
        // The default sun points along +z with w = 0, which marks it as a direction rather than a
        // position.
        m_vDirSun0[0] = 0.0f;
        m_vDirSun0[1] = 0.0f;
        m_vDirSun0[2] = 1.0f;
        m_vDirSun0[3] = 0.0f;
        m_vSceneAmbient[0] = 0.4f;
        m_vSceneAmbient[1] = 0.4f;
        m_vSceneAmbient[2] = 0.4f;
        m_vSceneAmbient[3] = 1.0f;
        // Created last, passing this world to the grid.
        m_WorldGrid = new WorldGrid(this);
    }

    /**
     * Frees every RTTI list and the separate player-bullet list, unloads any level and drops the
     * grid and entity array. Nothing but load() should be called afterwards.
     */
    public void unload() throws InterruptedException
    {
        m_Logger.info("World.unload");
        for (int i = 0; i < m_EntityLists.length; i++)
            m_EntityLists[i].free();

        m_PlayerBullets.free();
        m_PlayerBullets = null;
        m_NextIDEntity = 0;
        m_AllEntities = null;
        if (m_Level != null)
        {
            m_Level.unload();
            m_Level = null;
        }
        m_WorldGrid = null;
    }

    /**
     * Write order is level name, level state, player, then each list in RTTI index order.
     * onLoadGame reads in exactly this order, so the two must change together, and a level must be
     * attached.
     */
    public void onSaveGame(BinaryWriter writer) throws IOException
    {
        m_Logger.debug("World.onSaveGame:");
        writer.writeString(m_Level.getName());
        m_Level.onSaveGame(writer);
        m_Player.onSaveGame(writer);
        int count = m_EntityLists.length;
        for (int i = 0; i < count; i++)
            m_EntityLists[i].saveGame(writer);

    }

    /**
     * Recreates the level from the saved name, loads it through loadLevel, which unloads any
     * current level first, then restores level, player and list state in save order. Note that the
     * level is created with m_Game while its state is read using the game argument.
     */
    public void onLoadGame(TankRecon game, BinaryReader reader, ProgressListener progressListener) throws InterruptedException, IOException
    {
        m_Logger.debug("World.onLoadGame:");
        Level level = Level.createLevel(m_Game, reader.readString(), 0);
        loadLevel(level, progressListener);
        level.onLoadGame(game, reader);
        m_Player.onLoadGame(game, reader);
        int count = m_EntityLists.length;
        for (int i = 0; i < count; i++)
            m_EntityLists[i].loadGame(game, reader);

        // Runs last so the grid is rebuilt from positions that every list has already restored.
        m_WorldGrid.reloadOccupants();
    }

    /**
     * Each component is nextFloat() minus 0.5, and the vector is scaled to length 1. For example,
     * (0.3, 0.4, 0) has length 0.5 and becomes (0.6, 0.8, 0). A draw of exactly zero length is
     * stored unscaled as the zero vector.
     */
    private void makeRandomStreams()
    {
        for (int i = 0; i < RAND_NUM_UNITVECS; i++)
        {
            float x = m_Rand.nextFloat() - 0.5f;
            float y = m_Rand.nextFloat() - 0.5f;
            float z = m_Rand.nextFloat() - 0.5f;
            float length = FastMath.sqrtf((x * x) + (y * y) + (z * z));
            Vector3f v = new Vector3f(x, y, z);
            if (length > 0.0f)
                Vector3f.scale(v, 1.0f / length, v);
            m_RandUnitVecs[i] = v;
        }

    }

    public final TankRecon getGame()
    {
        return m_Game;
    }

    public final RandomMT getRand()
    {
        return m_Rand;
    }

    /**
     * Returns one of the 128 shared table instances, so a caller that modifies the result changes
     * the vector for every later caller.
     */
    public final Vector3f getRandomUnitVector()
    {
        return m_RandUnitVecs[m_Rand.nextInt() & RAND_NUM_UNITVECS_MASK];
    }

    public final Level getLevel()
    {
        return m_Level;
    }

    /**
     * The old level is unloaded before the new one is assigned. Passing null just unloads and
     * leaves no level attached.
     */
    public final void loadLevel(Level newLevel, ProgressListener progressListener) throws InterruptedException
    {
        if (m_Level != null)
            m_Level.unload();
        m_Level = newLevel;
        if (m_Level != null)
            m_Level.load(progressListener);
    }

    /**
     * Ids are consumed even when type matches no case; the null result is then stored in the array
     * and returned. No entity is placed in an EntityList here.
     */
    public final Entity createEntity(int type)
    {
        int id = m_NextIDEntity++;
        Entity entity = null;
        switch (type)
        {
            case Entity.RTTI_ENTITY:
                entity = new Entity(this, id);
                break;

            case Entity.RTTI_PICKUP:
                entity = new Pickup(this, id);
                break;

            case Entity.RTTI_PLAYER:
                entity = new Player(this, id);
                break;

            case Entity.RTTI_ENEMY_TANK:
                entity = new EnemyTank(this, id);
                break;

            case Entity.RTTI_ENEMY_PLANE:
                entity = new EnemyPlane(this, id);
                break;

            case Entity.RTTI_ENEMY_HELICOPTER:
                entity = new EnemyHelicopter(this, id);
                break;

            case Entity.RTTI_ENEMY_TOWER:
                entity = new EnemyTower(this, id);
                break;

            case Entity.RTTI_BUILDING:
                entity = new Building(this, id);
                break;

            case Entity.RTTI_OBSTACLE:
                entity = new Obstacle(this, id);
                break;

            case Entity.RTTI_BULLET:
                entity = new Bullet(this, id);
                break;

            case Entity.RTTI_EXPLODE:
                entity = new Exploding(this, id);
                break;

            case Entity.RTTI_PARTICLE_EMITTER:
                entity = new ParticleEmitter(this, id);
                break;

            case Entity.RTTI_SPAWNER:
                entity = new Spawner(this, id);
                break;
        }
        m_AllEntities[id] = entity;
        return entity;
    }

    /**
     * One past the highest id in use, so ids 0 through this value minus one are valid for
     * getEntity.
     */
    public final int getNumEntities()
    {
        return m_NextIDEntity;
    }

    /**
     * -1 is the "no entity" id and gives null. Any other index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Entity getEntity(int i)
    {
        if (i == -1)
            return null;
        else
            return m_AllEntities[i];
    }

    /**
     * Despawns list members, player bullets included, but keeps the player, the ids and the level
     * as they are.
     */
    public final void resetEntities()
    {
        for (int i = 0; i < m_EntityLists.length; i++)
            m_EntityLists[i].despawn();

        m_PlayerBullets.despawn();
    }

    /**
     * Unlike spawnEntity, this does no bounds check, so an RTTI outside 0..RTTI_TOTAL-1 throws.
     */
    public final EntityList getEntityList(int rtti)
    {
        return m_EntityLists[rtti];
    }

    /**
     * An out-of-range RTTI yields null instead of throwing. RTTI_BULLET always lands in the enemy
     * bullet list, so player bullets have to be spawned through getPlayerBullets.
     */
    public final Entity spawnEntity(int rtti, int spawnData)
    {
        if (rtti >= 0 && rtti < m_EntityLists.length)
            return m_EntityLists[rtti].spawn(spawnData);
        else
            return null;
    }

    /**
     * The list is chosen from the entity's own RTTI. For RTTI_BULLET that is the enemy bullet
     * list. Null input is ignored.
     */
    public final void despawnEntity(Entity entity)
    {
        if (entity != null)
        {
            m_EntityLists[entity.getRTTI()].despawn(entity);
        }
    }

    public final Player getPlayer()
    {
        return m_Player;
    }

    public final EntityList getBuildings()
    {
        return m_Buildings;
    }

    public final EntityList getObstacles()
    {
        return m_Obstacles;
    }

    public final EntityList getSpawners()
    {
        return m_Spawners;
    }

    public final EntityList getPickups()
    {
        return m_Pickups;
    }

    public final EntityList getEnemyTanks()
    {
        return m_EnemyTanks;
    }

    public final EntityList getEnemyPlanes()
    {
        return m_EnemyPlanes;
    }

    public final EntityList getEnemyHelicopters()
    {
        return m_EnemyHelicopters;
    }

    public final EntityList getEnemyTowers()
    {
        return m_EnemyTowers;
    }

    public final EntityList getEnemyBullets()
    {
        return m_EnemyBullets;
    }

    public final EntityList getPlayerBullets()
    {
        return m_PlayerBullets;
    }

    public final EntityList getExploding()
    {
        return m_Exploding;
    }

    public final EntityList getParticles()
    {
        return m_Particles;
    }

    public final void setWorldGrid(WorldGrid worldGrid)
    {
        m_WorldGrid = worldGrid;
    }

    public final WorldGrid getWorldGrid()
    {
        return m_WorldGrid;
    }

    /**
     * The array is overwritten by every resolveCollisions call, so read it before resolving any
     * collision.
     */
    public final Entity[] getTempCollideList()
    {
        return m_TmpCollideList;
    }

    public void setSkyColor(float r, float g, float b, float a)
    {
        m_vSkyColor[0] = r;
        m_vSkyColor[1] = g;
        m_vSkyColor[2] = b;
        m_vSkyColor[3] = a;
    }

    public void enableFog(boolean e)
    {
        m_bFog = e;
    }

    public void setFogColor(float r, float g, float b, float a)
    {
        m_vFogColor[0] = r;
        m_vFogColor[1] = g;
        m_vFogColor[2] = b;
        m_vFogColor[3] = a;
    }

    /**
     * w is forced to 0 so the stored vector stays a direction, then the array is passed to
     * MathUtils.Normalize3f.
     */
    public void setSceneSunDir(float x, float y, float z)
    {
        m_vDirSun0[0] = x;
        m_vDirSun0[1] = y;
        m_vDirSun0[2] = z;
        m_vDirSun0[3] = 0.0f;
        MathUtils.Normalize3f(m_vDirSun0);
    }

    public void setSceneAmbient(float r, float g, float b, float a)
    {
        m_vSceneAmbient[0] = r;
        m_vSceneAmbient[1] = g;
        m_vSceneAmbient[2] = b;
        m_vSceneAmbient[3] = a;
    }

    public void setWorldBrightness(float brightness)
    {
        m_fWorldBrightness = brightness;
    }

    /**
     * The game's texture is cast to Texture2D, and a different type throws ClassCastException.
     * onRender pushes it only while the detail-texture option is on.
     */
    public void setTerrainDetailTexture(String filePath)
    {
        m_TerrainDetailTexture = (Texture2D) m_Game.getTexture(filePath);
    }

    /**
     * Copies the named flag's transform from the current level and registers the entity in the
     * grid. Unlike placeOnGround, it does no collision resolution.
     */
    public final void placeAtWorldFlag(Entity entity, String flagName)
    {
        entity.setLocal(m_Level.findWorldFlag(flagName).getTransform());
        m_WorldGrid.insert(entity);
    }

    /**
     * Keeps the rotation and x, y of place and sets z to the geometry's z extent plus height, so z
     * does not depend on where the entity stands. It then pushes the entity out of anything it
     * overlaps.
     */
    public final void placeOnGround(Entity entity, Matrix4f place, float height)
    {
        entity.setLocal(place);
        entity.getLocal().e[14] = entity.getGeom().getExtents()[2] + height;
        resolveCollisions(entity);
    }

    /**
     * Picks a random offset whose x and y magnitudes each lie between minDistance and maxDistance,
     * each with a random sign, then walks a grid line of sight from (x, y) towards it. Rotation is
     * reset to identity before the position is written.
     */
    public final void placeOnGroundNear(Entity entity, float x, float y, float height, float minDistance, float maxDistance)
    {
        float rx = m_Rand.nextFloat(minDistance, maxDistance);
        float ry = m_Rand.nextFloat(minDistance, maxDistance);
        float gx = m_Rand.nextBool() ? rx * -1F : rx;
        float gy = m_Rand.nextBool() ? ry * -1F : ry;
        LineOfSightRec lineOfSightRec = m_LineOfSightRec;
        lineOfSightRec.fX1 = x;
        lineOfSightRec.fY1 = y;
        lineOfSightRec.fX2 = x + gx;
        lineOfSightRec.fY2 = y + gy;
        // The entity's own collide mask decides which obstacles count as blocking the path.
        lineOfSightRec.collideMask = entity.getCollideMask();
        lineOfSightRec.bCollide = false;
        m_WorldGrid.lineOfSight(lineOfSightRec);
        float fPlaceX;
        float fPlaceY;
        if (lineOfSightRec.bCollide)
        {
           float fDirX = lineOfSightRec.fX2 - lineOfSightRec.fX1;
           float fDirY = lineOfSightRec.fY2 - lineOfSightRec.fY1;
           fPlaceX = lineOfSightRec.fX1;
           fPlaceY = lineOfSightRec.fY1;
           float fLength = FastMath.sqrtf(fDirX * fDirX + fDirY * fDirY);
           // Example: from (0,0) towards (30,40), the length is 50. A hit fraction of 0.5 is 25
           // units along, and a radius of 5 leaves 20, giving a placement of (12,16). A radius
           // larger than the hit distance gives a negative distance and places the entity behind
           // (x, y).
           float fDistance = lineOfSightRec.fDistance * fLength - entity.getGeom().m_fRadius; // the hit is a 0..1 fraction of the line
           if (fLength > 0.0F)
           {
              fPlaceX = fPlaceX + (fDirX / fLength) * fDistance;
              fPlaceY = fPlaceY + (fDirY / fLength) * fDistance;
           }
        }
        else
        {
           // Nothing blocked the line, so the entity goes at the full random offset.
           fPlaceX = lineOfSightRec.fX2;
           fPlaceY = lineOfSightRec.fY2;
        }
        Matrix4f local = entity.getLocal();
        local.loadIdentity();
        local.e[12] = fPlaceX;
        local.e[13] = fPlaceY;
        local.e[14] = entity.getGeom().getExtents()[2] + height;
        // onMoved runs on the new transform before collisions are resolved against the grid.
        entity.onMoved();
        resolveCollisions(entity);
    }

    /**
     * Chooses a random cell from those gatherCells returns within fRadius for the entity's collide
     * mask, a random heading and a random point in that cell written straight into the transform's
     * translation slots. Returns false and leaves the entity untouched when no cell qualifies.
     * Unlike the other overload, it does not call resolveCollisions.
     */
    public final boolean placeOnGroundNear(Entity entity, float fX, float fY, float fRadius, float fHeightOffset)
    {
        int count = m_WorldGrid.gatherCells(fX, fY, fRadius, m_TmpCellList, entity.getCollideMask());
        if (count > 0)
        {
            int cell = m_TmpCellList[m_Rand.nextInt(0, count)];
            float localArray[] = entity.getLocal().e;
            entity.setHeading(m_Rand.nextFloat(0.0F, 359F));
            WorldGrid.RandomPointInCell(m_Rand, cell, localArray, 12, entity.getGeom().m_fRadius);
            localArray[14] = entity.getGeom().getExtents()[2] + fHeightOffset;
            entity.onMoved();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Samples cells within fFarRadius and tries up to three times for a point farther than
     * fNearRadius from (fX, fY). If all three tries fall inside, the last candidate is used
     * anyway. Returns false only when no cell qualifies.
     */
    public final boolean placeOnGroundRanged(Entity entity, float fX, float fY, float fNearRadius, float fFarRadius, float fHeightOffset)
    {
        int iCount = m_WorldGrid.gatherCells(fX, fY, fFarRadius, m_TmpCellList, entity.getCollideMask());
        if (iCount > 0)
        {
            float localArray[] = entity.getLocal().e;
            for (int c = 0; c < 3; c++)
            {
                int iCell = m_TmpCellList[m_Rand.nextInt(0, iCount)];
                entity.setHeading(m_Rand.nextFloat(0.0F, 359F));
                WorldGrid.RandomPointInCell(m_Rand, iCell, m_fTmpArray, 0, entity.getGeom().m_fRadius);
                float fX1 = fX - m_fTmpArray[0];
                float fY1 = fY - m_fTmpArray[1];
                // Squared distances avoid a sqrt. With fNearRadius 10, a candidate 6 units away
                // gives 36 < 100 and another try is made, while one 12 away gives 144 > 100 and is
                // accepted.
                if ((fX1 * fX1) + (fY1 * fY1) > fNearRadius * fNearRadius)
                    break;
            }
            // Only after the loop is the chosen candidate copied from m_fTmpArray into the
            // transform, so rejected tries never move the entity.
            localArray[12] = m_fTmpArray[0];
            localArray[13] = m_fTmpArray[1];
            localArray[14] = entity.getGeom().getExtents()[2] + fHeightOffset;
            entity.onMoved();
            return true;
        } else
        {
            return false;
        }
    }

    public final void rayCast(RayCastRec rayCastRecord)
    {
        m_WorldGrid.rayCast(rayCastRecord);
    }

    /**
     * lineOfSight reports true when something matching mask blocks the segment, so this returns
     * true only for a clear path.
     */
    public final boolean hasLineOfSight(float fX1, float fY1, float fX2, float fY2, int mask)
    {
        LineOfSightRec lineOfSightRec = m_LineOfSightRec;
        lineOfSightRec.fX1 = fX1;
        lineOfSightRec.fY1 = fY1;
        lineOfSightRec.fX2 = fX2;
        lineOfSightRec.fY2 = fY2;
        lineOfSightRec.collideMask = mask;
        lineOfSightRec.bCollide = false;
        return !m_WorldGrid.lineOfSight(lineOfSightRec);
    }

    /**
     * Fills entities from index 0 and returns how many were written.
     */
    public final int gatherEntities(float fX, float fY, float fRadius, Entity entities[])
    {
        return m_WorldGrid.gatherEntities(fX, fY, fRadius, entities);
    }

    /**
     * The same record goes to tanks, planes, helicopters and towers in turn, so whatever each list
     * leaves in it carries into the next. It is not reset here, so the caller's initial contents
     * are the starting state.
     */
    public final void findClosestTargetInView(ClosestRec closestRec)
    {
        m_EnemyTanks.closestTargetInView(closestRec);
        m_EnemyPlanes.closestTargetInView(closestRec);
        m_EnemyHelicopters.closestTargetInView(closestRec);
        m_EnemyTowers.closestTargetInView(closestRec);
    }

    /**
     * Broad phase gathers grid entities around e1's x, y using its 3D radius. Each other entity is
     * then tested with the code from m_CollideLUT[e1 RTTI][other RTTI]. In every overlap the
     * lighter entity is moved, and on equal weight e1 moves. Only e1 gets onMoved and onCollision,
     * even when the other entity was the one moved. Finally e1 is tested against the grid's world
     * geometry.
     */
    public final void resolveCollisions(Entity e1)
    {
        int rtti = e1.getRTTI();
        float mLocal[] = e1.LocalArray;
        Geom g = e1.getGeom();
        float fRadius = g.m_fRadius;
        float fRadius2d = g.getRadius2d();
        int count = m_WorldGrid.gatherEntities(mLocal[12], mLocal[13], fRadius, m_TmpCollideList);
        for(int i = 0; i < count; i++)
        {
            Entity entity = m_TmpCollideList[i];
            if(entity != e1)
            {
                float mLocal2[] = entity.getLocal().e;
                int collide = m_CollideLUT[rtti][entity.getRTTI()];
                if(collide == CIRCLE_VS_CIRCLE)
                {
                    float deltaX = mLocal[12] - mLocal2[12];
                    float deltaY = mLocal[13] - mLocal2[13];
                    float fRSum = fRadius2d + entity.getGeom().getRadius2d();
                    float fDist = (deltaX * deltaX) + (deltaY * deltaY);
                    // Example: 2D radii 2 and 3 with centres 4 apart on x overlap, since 16 < 25.
                    // fReduction = (5 - 4) / 4 = 0.25, so the moved entity shifts by 4 * 0.25 = 1
                    // and the centres end exactly 5 apart.
                    if((deltaX * deltaX) + (deltaY * deltaY) < (fRSum * fRSum))
                    {
                        float moveArray[];
                        if(e1.getWeight() > entity.getWeight())
                        {
                            // Negating the offset makes it point from e1 to the other entity, so
                            // the other entity is pushed away from e1 instead.
                            deltaX = -deltaX;
                            deltaY = -deltaY;
                            moveArray = mLocal2;
                        } else
                        {
                            moveArray = mLocal;
                        }
                        fDist = FastMath.sqrtf(fDist);
                        if(fDist > 0.0F)
                        {
                            float fReduction = ((fRadius2d + entity.getGeom().getRadius2d()) - fDist) / fDist;
                            moveArray[12] += deltaX * fReduction;
                            moveArray[13] += deltaY * fReduction;
                        } else
                        {
                            // Coincident centres give no direction, so the moved entity is shifted
                            // by the full radius sum against the x and y of its matrix's second
                            // axis (elements 4 and 5).
                            float fReduction = fRadius2d + entity.getGeom().getRadius2d();
                            moveArray[12] += -moveArray[4] * fReduction;
                            moveArray[13] += -moveArray[5] * fReduction;
                        }
                        e1.onMoved();
                        e1.onCollision(entity);
                    }
                } else
                if(collide == SPHERE_VS_SPHERE)
                {
                    float deltaX = mLocal[12] - mLocal2[12];
                    float deltaY = mLocal[13] - mLocal2[13];
                    float deltaZ = mLocal[14] - mLocal2[14];
                    float fRSum = fRadius + entity.getGeom().m_fRadius;
                    float fDist = (deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ);
                    if((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ) < (fRSum * fRSum))
                    {
                        Entity moveEntity;
                        float moveArray[];
                        if(e1.getWeight() > entity.getWeight())
                        {
                            deltaX = -deltaX;
                            deltaY = -deltaY;
                            deltaZ = -deltaZ;
                            moveArray = mLocal2;
                            moveEntity = entity;
                        } else
                        {
                            moveEntity = e1;
                            moveArray = mLocal;
                        }
                        fDist = FastMath.sqrtf(fDist);
                        if(fDist > 0.0F)
                        {
                            // Same separation as the circle case but in 3D, so the centres end
                            // exactly the radius sum apart.
                            float fReduction = ((fRadius + entity.getGeom().m_fRadius) - fDist) / fDist;
                            moveArray[12] += deltaX * fReduction;
                            moveArray[13] += deltaY * fReduction;
                            // Entities with FLAG_ALWAYS_ON_GROUND are pushed only on x and y, never
                            // vertically.
                            if(!moveEntity.isFlagEnabled(Entity.FLAG_ALWAYS_ON_GROUND))
                                moveArray[14] += deltaZ * fReduction;
                        } else
                        {
                            // The coincident fallback moves only x and y, whatever the on-ground
                            // flag says.
                            float fReduction = fRadius + entity.getGeom().m_fRadius;
                            moveArray[12] += -moveArray[4] * fReduction;
                            moveArray[13] += -moveArray[5] * fReduction;
                        }
                        e1.onMoved();
                        e1.onCollision(entity);
                    }
                } else
                {
                    float deltaX = mLocal[12] - mLocal2[12];
                    float deltaY = mLocal[13] - mLocal2[13];
                    float deltaZ = mLocal[14] - mLocal2[14];
                    float fRSum = fRadius + entity.getGeom().m_fRadius;
                    // The cheap sphere-against-sphere check rejects pairs that cannot touch before
                    // the box test. Written as not-greater, it lets exactly touching pairs
                    // through.
                    if(!((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ) > (fRSum * fRSum)))
                    {
                        // sphereEntity supplies the sphere centre, boxEntity the box it is clamped into
                        Entity sphereEntity;
                        Entity boxEntity;
                        if(collide == OBB_VS_SPHERE)
                        {
                            sphereEntity = entity;
                            boxEntity = e1;
                        } else
                        {
                            sphereEntity = e1;
                            boxEntity = entity;
                        }
                        Vector3f pnt = m_vTmp0;
                        Vector3f res = m_vTmp1;
                        // The sphere centre is taken into the box's local space, and each axis is
                        // clamped to the geometry's min and max, giving the closest box point.
                        // Example: box from -1 to 1 on every axis and centre at local (3,0,0)
                        // clamp to (1,0,0), 2 units away, which overlaps a sphere of radius 2.5
                        // because 4 < 6.25.
                        sphereEntity.getLocal().getColumn(3, pnt);
                        boxEntity.getInvLocal().transform(pnt);
                        Geom geom = boxEntity.getGeom();
                        float extentsMin[] = geom.getMin();
                        float extentsMax[] = geom.getMax();
                        res.x = pnt.x < extentsMin[0] ? extentsMin[0] : pnt.x > extentsMax[0] ? extentsMax[0] : pnt.x;
                        res.y = pnt.y < extentsMin[1] ? extentsMin[1] : pnt.y > extentsMax[1] ? extentsMax[1] : pnt.y;
                        res.z = pnt.z < extentsMin[2] ? extentsMin[2] : pnt.z > extentsMax[2] ? extentsMax[2] : pnt.z;
                        deltaX = res.x - pnt.x;
                        deltaY = res.y - pnt.y;
                        deltaZ = res.z - pnt.z;
                        if((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ) < sphereEntity.getGeom().getSqrRadius())
                        {
                            Vector3f resWorld = m_vTmp2;
                            // The closest point is brought back to world space, so the push below
                            // is computed in world coordinates.
                            boxEntity.getLocal().transform(res, resWorld);
                            float incScale = 1.0F;
                            float moveVec[];
                            float collideRadius;
                            Entity movedEntity;
                            // incScale -1 reverses the push when the heavier e1 stays put and the
                            // other entity is moved instead.
                            if(e1.getWeight() > entity.getWeight())
                            {
                                movedEntity = entity;
                                moveVec = mLocal2;
                                incScale = -1F;
                            } else
                            {
                                movedEntity = e1;
                                moveVec = mLocal;
                            }
                            // The offset runs from the sphere centre to the closest box point for
                            // OBB_VS_SPHERE, and from the closest point to e1's centre for
                            // SPHERE_VS_OBB.
                            if(collide == OBB_VS_SPHERE)
                            {
                                collideRadius = entity.getGeom().m_fRadius;
                                deltaX = resWorld.x - mLocal2[12];
                                deltaY = resWorld.y - mLocal2[13];
                                deltaZ = resWorld.z - mLocal2[14];
                            } else
                            {
                                collideRadius = fRadius;
                                deltaX = mLocal [12] - resWorld.x;
                                deltaY = mLocal [13] - resWorld.y;
                                deltaZ = mLocal [14] - resWorld.z;
                            }
                            float fDist1 = FastMath.sqrtf((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ));
                            if(fDist1 > 0.0F)
                            {
                                // Continuing the example with d = 2 and r = 2.5, fReduction =
                                // 0.25, so the moved entity travels 0.5 along the offset and ends
                                // with its centre 2.5 from the closest box point.
                                float fReduction = ((collideRadius - fDist1) / fDist1) * incScale;
                                moveVec[12] += deltaX * fReduction;
                                moveVec[13] += deltaY * fReduction;
                                if(!movedEntity.isFlagEnabled(Entity.FLAG_ALWAYS_ON_GROUND))
                                    moveVec[14] += deltaZ * fReduction;
                            } else
                            {
                                // Zero distance means the centre sits on the box point, so the
                                // fallback shifts x and y by the sphere radius against matrix
                                // elements 4 and 5.
                                collideRadius *= incScale;
                                moveVec[12] += -moveVec[4] * collideRadius;
                                moveVec[13] += -moveVec[5] * collideRadius;
                            }
                            e1.onMoved();
                            e1.onCollision(entity);
                        }
                    }
                }
            }
        }

        // The world pass uses the 2D radius and e1's collide mask, on the same transform array the
        // pair loop may have just changed.
        WorldCollideRec rec = m_WorldCollideRec;
        rec.entity = e1;
        rec.mLocal = mLocal;
        rec.fRadius2d = fRadius2d;
        rec.mask = e1.getCollideMask();
        rec.bCollide = false;
        m_WorldGrid.collideWorld(rec);
    }

    /**
     * Counts only helicopters, planes and tanks that are currently live. Towers are not included.
     */
    public final int getNumSpawned()
    {
        return m_EnemyHelicopters.size() + m_EnemyPlanes.size() + m_EnemyTanks.size();
    }

    /**
     * Both bounds are converted to ticks with TankRecon.Seconds2Ticks before the random draw.
     */
    public final int randSecondsInTicks(float minTimeSeconds, float maxTimeSeconds)
    {
        return m_Rand.nextInt(TankRecon.Seconds2Ticks(minTimeSeconds), TankRecon.Seconds2Ticks(maxTimeSeconds));
    }

    /**
     * Updates run in a fixed order: level, player, enemies, particles, bullets, static objects,
     * spawners and pickups. Pickup collection is tested after the pickups move, explosions follow,
     * and the active camera updates last so it sees this tick's positions.
     */
    public final void onUpdate(int tick)
    {
        m_Level.onUpdate(tick);
        m_Player.onUpdate(tick);
        m_EnemyTanks.update(tick);
        m_EnemyPlanes.update(tick);
        m_EnemyHelicopters.update(tick);
        m_EnemyTowers.update(tick);
        m_Particles.update(tick);
        m_EnemyBullets.update(tick);
        m_PlayerBullets.update(tick);
        m_Buildings.update(tick);
        m_Obstacles.update(tick);
        m_Spawners.update(tick);
        m_Pickups.update(tick);
        // Each pickup whose sphere overlaps the player's sphere is applied to the player through
        // onPickup.
        for(int i = 0, size = m_Pickups.size(); i < size; i++)
        {
            Pickup pickup = (Pickup) m_Pickups.get(i);
            if(pickup.collideSphereWithSphere(m_Player))
                pickup.onPickup(m_Player);
        }

        m_Exploding.update(tick);
        m_Game.getActiveCamera().onUpdate(tick);
    }

    /**
     * Scene state is pushed before any geometry: fog (if enabled), sun direction, ambient,
     * brightness and the optional detail texture. The level and then each entity list follow. If
     * setTerrainDetailTexture was never called, the pushed texture is null. The player is not
     * rendered here.
     */
    public final void onRender(TanksSceneJob sceneJob)
    {
        if (m_bFog)
            sceneJob.pushFog(m_vFogColor, FOG_START, FOG_END);
        sceneJob.pushSunDir(m_vDirSun0);
        sceneJob.pushSceneAmbient(m_vSceneAmbient);
        sceneJob.pushWorldBrightness(m_fWorldBrightness);
        if (m_Game.getOptions().isDetailTextureEnabled())
            sceneJob.pushTerrainDetailTexture(m_TerrainDetailTexture);
        m_Level.onRender(sceneJob);
        m_EnemyTanks.render(sceneJob);
        m_EnemyPlanes.render(sceneJob);
        m_EnemyHelicopters.render(sceneJob);
        m_EnemyTowers.render(sceneJob);
        m_EnemyBullets.render(sceneJob);
        m_PlayerBullets.render(sceneJob);
        m_Buildings.render(sceneJob);
        m_Obstacles.render(sceneJob);
        m_Pickups.render(sceneJob);
        m_Exploding.render(sceneJob);
        m_Particles.render(sceneJob);
    }
}
