/*
 * Implements the base game object of the tank world. A binary-loaded `Define` template supplies
 * per-type stats, and `onSpawn` copies them into the instance. The transform lives in `m_mLocal`;
 * its inverse and the yaw heading are derived from it lazily, guarded by two dirty bits that
 * `onMoved` sets and `cleanInvLocal`/`cleanHeading` clear on the next read. Each tick `onUpdate`
 * refreshes the camera-distance LOD, which may also silently despawn the entity, and `onRender`
 * draws it opaque or fading according to that LOD. Damage runs `onHitByBullet` → `onDamage` →
 * `onExplode`, and `onSaveGame`/`onLoadGame` must write and read fields in exactly the same order.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.Model;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.ClosestRec;
import com.syvolor.tanks.world.Geom;
import com.syvolor.tanks.world.RayCastRec;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.IOException;

/**
 * The empty hooks here (`onCollision`, `onMyBulletHit`, `onSpawn(int)`, `onRenderGridCells`,
 * `addScore`) do nothing, and `getRTTI` reports `RTTI_ENTITY`.
 */
public class Entity {

    /**
     * `m_DamageCollideMask` packs two 16-bit masks: the collide mask in the low half, and the
     * damage mask in the high half, shifted left by `MASK_COLLIDE_DAMAGE_SHIFT`. For example, a
     * damage mask of 0x2 is stored as 0x00020000.
     */
    public static final int MASK_COLLIDE_DAMAGE_MASK  = 0x0000FFFF;
    public static final int MASK_COLLIDE_TERRAIN      = 0x00000001;
    public static final int MASK_COLLIDE_FORCEFIELD   = 0x00000002;
    public static final int MASK_COLLIDE_TUNNEL       = 0x00000004;
    public static final int MASK_COLLIDE_WATER        = 0x00000008;
    public static final int MASK_COLLIDE_DAMAGE_SHIFT = 16;
    
    /**
     * Bit flags held in `m_Flags`; the `Define` supplies the initial set, and the two dirty bits
     * sit at the top of the word.
     */
    public static final int FLAG_ALIVE                = 0x00000001;
    public static final int FLAG_EXPLODE_SOUND        = 0x00000004;
    public static final int FLAG_EXPLODE_PARTICLES    = 0x00000008;
    public static final int FLAG_EXPLODE_PARTS        = 0x00000010;
    public static final int FLAG_HEAVY_TRUCK          = 0x00000020;
    public static final int FLAG_MISSILE_CANT_TRACK   = 0x00000040;
    public static final int FLAG_RENDER_SHADOW        = 0x00000080;
    public static final int FLAG_HAS_SHADOW_PLANAR    = 0x00000100;
    public static final int FLAG_ALWAYS_ON_GROUND     = 0x00000200;
    public static final int FLAG_CAN_DESPAWN          = 0x00000400;
    public static final int FLAG_CAN_SPAWN_PICKUP     = 0x00000800;
    public static final int FLAG_USE_AVOIDANCE        = 0x00001000;
    public static final int FLAG_TRACKS_TARGET        = 0x00002000;
    public static final int FLAG_MIRROR_GUNS          = 0x00004000;
    public static final int FLAG_FIRES_TARGET_LEVEL   = 0x00008000;
    public static final int FLAG_FIRES_RANDOM_OFFSET  = 0x00010000;
    public static final int FLAG_NEWTON_PHYSICS       = 0x00020000;
    public static final int FLAG_TARGET_ATTACKED      = 0x00040000;
    public static final int FLAG_FULL_VERSION_ONLY    = 0x01000000;
    public static final int FLAG_SHOW_HELP_PREVIEW    = 0x02000000;
    /**
     * Dirty bits mark the cached inverse matrix and the cached heading as stale relative to
     * `m_mLocal`; `FLAG_DIRTY_INVLOCAL` is bit 31.
     */
    public static final int FLAG_DIRTY_INVLOCAL       = 0x80000000;
    public static final int FLAG_DIRTY_HEADING        = 0x40000000;
    public static final int FLAG_DIRTY_ALL            = (FLAG_DIRTY_INVLOCAL | FLAG_DIRTY_HEADING);
    
    /**
     * Type codes returned by `getRTTI`; `RTTI_TOTAL` is the count of codes, 14.
     */
    public static final int RTTI_ENTITY           = 0;
    public static final int RTTI_PLAYER           = 1;
    public static final int RTTI_ENEMY            = 2;
    public static final int RTTI_ENEMY_TANK       = 3;
    public static final int RTTI_ENEMY_PLANE      = 4;
    public static final int RTTI_ENEMY_HELICOPTER = 5;
    public static final int RTTI_ENEMY_TOWER      = 6;
    public static final int RTTI_BUILDING         = 7;
    public static final int RTTI_OBSTACLE         = 8;
    public static final int RTTI_BULLET           = 9;
    public static final int RTTI_EXPLODE          = 10;
    public static final int RTTI_PARTICLE_EMITTER = 11;
    public static final int RTTI_PICKUP           = 12;
    public static final int RTTI_SPAWNER          = 13;
    public static final int RTTI_TOTAL            = 14;

    /**
     * Sounds farther than this many units from the active camera are not played; the squared form
     * lets `playSoundEffect` skip a square root for the range test.
     */
    private static final float SOUND_ATTENUATION = 150.0f;
    private static final float SOUND_ATTENUATION_SQUARED = SOUND_ATTENUATION * SOUND_ATTENUATION;
    
    /**
     * A 200-unit radius, compared in `updateLOD` against the squared 2D camera distance of
     * entities flagged `FLAG_CAN_DESPAWN`.
     */
    public static final float DESPAWN_RANGE_SQUARED = 200.0f * 200.0f;
    
    /**
     * Static scratch objects shared by every `Entity`; any value held in them, such as the vector
     * `getVelocity` returns, is overwritten by the next call on any entity.
     */
    protected static Vector3f vTmp = new Vector3f();  
    protected static Vector3f vTmpVel = new Vector3f();      
    protected static float[] vAvoid = new float[2];
    protected static float[] vInvPos = new float[3];
    protected static float[] vInvDir = new float[3];   
    protected static float[] vFadeColor = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };      
    protected static Matrix4f TmpMatrix = new Matrix4f();

    /**
     * Per-type template read from a binary stream; `onSpawn(Define)` copies its values into an
     * instance, and some accessors keep reading it afterwards.
     */
    public static class Define {
        public int type;
        public String typeName; // Used for debug entity name
        public int flags;
        public int collideMask;
        public Model model;
        public Model shieldModel;
        public float[] fDistLOD = new float[5];
        public float fMaxSpeed;
        public float fMaxAccel;
        public float fMaxTurnRate;
        public int weight;
        public int maxHealth;
        public int maxShields;
        public int points;
        public int pickupChance;
        public int[] pickupList;
        public int explodeSoundID;
        public int explodeParticleType;
        public String unitName;
        public String unitDesc;

        /**
         * Reads fields in a fixed order that must match the data stream. Models are resolved by
         * name, and the explode sound is resolved to an audio buffer ID.
         */
        public void load(
                TankRecon game,
                BinaryReader reader) throws IOException
        {
            type           = reader.readInt();
            typeName       = reader.readString();
            flags          = reader.readInt();
            collideMask    = reader.readInt();
            String modelName = reader.readString();
            model          = game.findModel(modelName);
            modelName      = reader.readString();
            shieldModel    = game.findModel(modelName);
            for (int i = 0; i < fDistLOD.length; ++i) {
                fDistLOD[i] = reader.readFloat();
            }
            // Speed, acceleration and turn rate are converted from per-second to per-tick units
            // once here, so every instance value is already per-tick.
            fMaxSpeed      = TankRecon.PerSecond2PerTick(reader.readFloat());
            fMaxAccel      = TankRecon.PerSecond2PerTick(reader.readFloat());
            fMaxTurnRate   = TankRecon.PerSecond2PerTick(reader.readFloat());
            weight         = reader.readInt();
            maxHealth      = reader.readInt();
            maxShields     = reader.readInt();
            points         = reader.readInt();
            pickupChance   = reader.readInt();
            
            // The pickup list is count-prefixed: an int count followed by that many ints.
            int nPickups = reader.readInt();
            pickupList = new int[nPickups];
            for (int i = 0; i < nPickups; ++i) {
                pickupList[i] = reader.readInt();
            }
            
            String soundName    = reader.readString();
            explodeSoundID      = game.getApp().getAudioDevice().getBuffer(soundName);
            explodeParticleType = reader.readInt();
            unitName            = reader.readString();
            unitDesc            = reader.readString();
        }
    }
    
    /**
     * Instance copies of the `Define` values, so that each entity can change its own without
     * touching the shared template.
     */
    protected World m_World;
    protected Define m_Define;
    protected int m_Type;
    protected int m_ID;
    protected int m_Flags;
    protected int m_DamageCollideMask;
    protected Model m_Model;
    protected Model m_ShieldModel;
    protected float[] m_fDistLOD = new float[5];
    protected float m_fMaxSpeed;
    protected float m_fMaxAccel;
    protected float m_fMaxTurnRate;
    protected int m_Weight;
    protected int m_ExplodeSoundID;
    protected int m_ExplodeParticleType;
    
    /**
     * Cached yaw; it is valid only while `FLAG_DIRTY_HEADING` is clear, so read it through
     * `getHeading`.
     */
    private float m_fHeading;
    /**
     * Cached inverse of `m_mLocal`; it is valid only while `FLAG_DIRTY_INVLOCAL` is clear, so read
     * it through `getInvLocal` or call `cleanInvLocal` first.
     */
    private final Matrix4f m_mInvLocal = new Matrix4f();
    protected final Matrix4f m_mLocal = new Matrix4f();
    /**
     * Writes through this array change the transform without setting any dirty flag; callers that
     * move the entity this way need to call `onMoved` afterwards.
     */
    public final float[] LocalArray = m_mLocal.e; // Direct reference to the local matrix elements

    protected Geom m_Geom;
    /**
     * LOD ranges from 0 to 5, where 5 means the camera is beyond every threshold in `m_fDistLOD`.
     */
    protected int m_LOD;
    /**
     * Opacity from 0 to 1, stepped by 0.02 per render call while the entity fades in or out.
     */
    protected float m_fFadeLOD;
    protected int m_MaxHealth;
    protected int m_MaxShields;
    protected int m_Shields;
    protected int m_Health;
    protected int m_Points;
    protected float m_fSpeed;
    protected float m_fDesiredSpeed;
    protected float m_fDesiredHeading;
    protected Entity m_Target;
    protected WorldFlag m_WorldFlag;
    
    /**
     * Up to 25 world-grid cell indices are held in `m_GridCells`; only the first `m_NumGridCells`
     * entries are meaningful.
     */
    public int m_NumGridCells;
    public int[] m_GridCells = new int[25];
    
    public int m_CollisionTestID;
   
    public Entity(
            World world,
            int id)
    {
        m_World = world;
        m_ID = id;
    }
    
    /**
     * Resets every per-instance value from the template. The entity is marked alive and fully
     * dirty, with an identity transform and full health and shields.
     */
    protected void onSpawn(
            Define define)
    {
        m_Define  = define;
        m_Type    = define.type;
        m_Flags   = define.flags | (FLAG_ALIVE | FLAG_DIRTY_ALL);
        
        m_DamageCollideMask = define.collideMask;
        
        m_Model       = define.model;
        m_ShieldModel = define.shieldModel;
        for (int i = 0; i < m_fDistLOD.length; ++i) {
            m_fDistLOD[i] = define.fDistLOD[i];
        }
        m_fMaxSpeed          = define.fMaxSpeed;
        m_fMaxAccel          = define.fMaxAccel;
        m_fMaxTurnRate       = define.fMaxTurnRate;
        m_MaxHealth          = define.maxHealth;
        m_MaxShields         = define.maxShields;
        m_Weight             = define.weight;
        m_Points             = define.points;
        m_ExplodeSoundID     = define.explodeSoundID;
        m_ExplodeParticleType = define.explodeParticleType;
        
        // The transform starts at the origin with no rotation; callers position the entity
        // afterwards through `place`, `setPos` or `setLocal`.
        m_fHeading = 0.0f;        
        m_mLocal.loadIdentity();
        m_mInvLocal.loadIdentity();

        // With no model, `m_Geom` is null, and `place`, `rayCastOBB`, `onRender` and the other
        // geometry users dereference it.
        m_Geom     = ((m_Model != null) ? m_Model.geom : null);
        m_LOD      = 0;
        m_fFadeLOD = 1.0f;
        m_fSpeed  = 0.0f;
        m_fDesiredSpeed   = 0.0f;
        m_fDesiredHeading = 0.0f;
        
        m_Health  = m_MaxHealth;
        m_Shields = m_MaxShields;

        m_NumGridCells = 0;
        m_Target = null;
        m_WorldFlag = null;
    }

    /**
     * Field order here must match `onLoadGame` exactly. Model names are written as null when
     * absent, the world flag is stored by name, and the target is stored by ID, or -1 when there
     * is none.
     */
    public void onSaveGame(
            BinaryWriter writer) throws IOException
    {
        writer.writeInt(m_Type);
        writer.writeInt(m_Flags);
        writer.writeInt(m_DamageCollideMask);
        writer.writeString((m_Model != null) ? m_Model.name : null);
        writer.writeString((m_ShieldModel != null) ? m_ShieldModel.name : null);
        for (int i = 0; i < m_fDistLOD.length; ++i) {
            writer.writeFloat(m_fDistLOD[i]);
        }
        writer.writeFloat(m_fMaxSpeed);
        writer.writeFloat(m_fMaxAccel);
        writer.writeFloat(m_fMaxTurnRate);
        writer.writeInt(m_MaxHealth);
        writer.writeInt(m_MaxShields);
        writer.writeInt(m_Weight);
        writer.writeInt(m_Points);
        writer.writeInt(m_ExplodeSoundID);
        writer.writeInt(m_ExplodeParticleType);
                
        writer.writeFloat(m_fHeading);
        // Only a 4x3 portion of the transform is written, through `writeMatrix4x3f`.
        writer.writeMatrix4x3f(m_mLocal);        
        
        writer.writeInt(m_LOD);
        writer.writeFloat(m_fFadeLOD);
        writer.writeFloat(m_fSpeed);
        writer.writeFloat(m_fDesiredSpeed);
        writer.writeFloat(m_fDesiredHeading);
        
        writer.writeInt(m_Health);
        writer.writeInt(m_Shields);

        writer.writeInt(m_NumGridCells);
        for (int i = 0; i < m_NumGridCells; ++i) {
            writer.writeInt(m_GridCells[i]);
        }
        writer.writeString((m_WorldFlag != null) ? m_WorldFlag.getName() : null);
        writer.writeInt((m_Target != null) ? m_Target.getID() : -1);
    }
    
    /**
     * Rebuilds the instance from the stream written by `onSaveGame`. `m_Define` is not restored,
     * so each value the instance needs comes back from the stream instead.
     */
    public void onLoadGame(
            TankRecon game,
            BinaryReader reader) throws IOException
    {        
        m_Define    = null;
        m_Type      = reader.readInt();
        m_Flags     = reader.readInt();
        
        m_DamageCollideMask = reader.readInt();
        
        m_Model       = game.findModel(reader.readString());
        m_ShieldModel = game.findModel(reader.readString());
        for (int i = 0; i < m_fDistLOD.length; ++i) {
            m_fDistLOD[i] = reader.readFloat();
        }
        // These were saved from per-tick instance fields, so unlike `Define.load` no unit
        // conversion is applied.
        m_fMaxSpeed           = reader.readFloat();
        m_fMaxAccel           = reader.readFloat();
        m_fMaxTurnRate        = reader.readFloat();
        m_MaxHealth           = reader.readInt();
        m_MaxShields          = reader.readInt();
        m_Weight              = reader.readInt();
        m_Points              = reader.readInt();
        m_ExplodeSoundID      = reader.readInt();
        m_ExplodeParticleType = reader.readInt();
                
        m_fHeading = reader.readFloat();
        reader.readMatrix4x3f(m_mLocal);        

        // `m_Geom` is rederived from the reloaded model rather than saved.
        m_Geom = (m_Model != null) ? m_Model.geom : null;

        m_LOD              = reader.readInt();
        m_fFadeLOD         = reader.readFloat();
        m_fSpeed           = reader.readFloat();
        m_fDesiredSpeed    = reader.readFloat();
        m_fDesiredHeading  = reader.readFloat();
        
        m_Health  = reader.readInt();
        m_Shields = reader.readInt();

        // The saved count is used directly as the loop bound over the 25-slot `m_GridCells` array.
        m_NumGridCells = reader.readInt();
        for (int i = 0; i < m_NumGridCells; ++i) {
            m_GridCells[i] = reader.readInt();
        }
        m_WorldFlag = m_World.getLevel().findWorldFlag(reader.readString());
        // The world flag is resolved by name through the level and the target by ID through the
        // world, so both must already exist when this runs.
        m_Target    = m_World.getEntity(reader.readInt());
        
        // Resets the collision-test marker to -1 after loading.
        m_CollisionTestID = -1;
        
        // Force a refresh
        enableFlags(FLAG_DIRTY_ALL);        
    }

    /**
     * The entity is unregistered from the world grid only when it occupies at least one cell.
     */
    public void onDespawn() {
        if (m_NumGridCells > 0) {
            m_World.getWorldGrid().remove(this);
        }
    }
    
    /**
     * Recomputes the cached inverse from `m_mLocal` through `MathUtils.InvertOrtho` only when the
     * dirty bit is set, then clears that bit.
     */
    private void cleanInvLocal() {
        if ((m_Flags & FLAG_DIRTY_INVLOCAL) != 0) {
            MathUtils.InvertOrtho(m_mLocal.e, m_mInvLocal.e);
            m_Flags &= ~FLAG_DIRTY_INVLOCAL;
        }
    }
    
    /**
     * Derives heading from elements 4 and 5, the x and y of the axis that `getVelocity` also
     * treats as the direction of travel.
     */
    private void cleanHeading() {
        if ((m_Flags & FLAG_DIRTY_HEADING) != 0) {            
            float[] e = m_mLocal.e;
            m_fHeading = MathUtils.VecToHeading(e[4], e[5]);
            m_Flags &= ~FLAG_DIRTY_HEADING;
        }
    }

    protected void setLODValues(
            float fDist0,
            float fDist1,
            float fDist2,
            float fDist3,
            float fDist4)
    {
        m_fDistLOD[0] = fDist0;
        m_fDistLOD[1] = fDist1;
        m_fDistLOD[2] = fDist2;
        m_fDistLOD[3] = fDist3;
        m_fDistLOD[4] = fDist4;
    }
        
    /**
     * Picks the first index whose threshold is at least the 2D distance from the camera, comparing
     * squares. For example, with thresholds {20,40,80,120,160} and a distance of 50 (d2 = 2500),
     * the tests against 400 and 1600 fail and 6400 passes, giving LOD 2. Nothing happens when
     * there is no active camera.
     */
    protected void updateLOD() {
        Camera cam = m_World.getGame().getActiveCamera();
        if (cam != null) {
            float[] ce  = cam.getWorld().e;
            float  cx  = ce[12];
            float  cy  = ce[13];
            float  dx  = cx - LocalArray[12];
            float  dy  = cy - LocalArray[13];
            float d2 = dx * dx + dy * dy;
            int i;
            // The loop leaves `i` at 5 when no threshold matches, which `onRender` treats as fully
            // faded out.
            for (i = 0; i < 5; ++i) {
                if (d2 <= (m_fDistLOD[i] * m_fDistLOD[i])) {                    
                    break;
                }
            }
            m_LOD = i;
            if (isFlagEnabled(FLAG_CAN_DESPAWN)) {
                if (d2 > DESPAWN_RANGE_SQUARED) {
                    // Clearing the effect and pickup flags before `onExplode` makes a despawn
                    // silent: no sound, no particles and no parts, although the level is still
                    // notified.
                    clearFlags(FLAG_ALIVE | FLAG_EXPLODE_SOUND | FLAG_EXPLODE_PARTICLES | FLAG_EXPLODE_PARTS | FLAG_CAN_SPAWN_PICKUP);
                    onExplode();
                }
            }
        }
    }
    
    /**
     * Skips a `soundID` of -1 and any source 150 or more units from the camera. Gain falls off
     * quadratically: at 75 units, 1 − 75/150 = 0.5, and squaring gives 0.25.
     */
    protected void playSoundEffect(
            int soundID,
            int priority)
    {
        if (soundID != -1) {
            TankRecon game = m_World.getGame();
            // Attenuate volume from listener relative to active camera
            Camera cam = game.getActiveCamera();
            float d2 = cam.getSquareDistTo2D(this);
            if (d2 < SOUND_ATTENUATION_SQUARED) {
                float fGain = 1.0f - FastMath.sqrtf(d2) / SOUND_ATTENUATION;
                fGain *= fGain;
                game.playEffect(soundID, fGain, false, priority);
            }
        }
    }
    
    /**
     * Returns null when `type` is negative or the particle pool yields nothing. Otherwise the
     * emitter takes the entity's transform and its geom's 2D radius.
     */
    protected ParticleEmitter spawnParticleEffect(
            int type)
    {
        if (type >= 0) {
            ParticleEmitter particles = (ParticleEmitter)m_World.getParticles().spawn(type);
            if (particles != null) {
                particles.setLocal(m_mLocal);
                particles.setRadius(m_Geom.getRadius2d());
                return particles;
            }
        }
        return null;
    }
    
    public int getID() {
        return m_ID;
    }
    
    public int getType() {
        return m_Type;
    }
    
    public Define getDefine() {
        return m_Define;
    }
    
    public final int getFlags() {
        return m_Flags;
    }
    
    /**
     * Returns true if any bit of `flags` is set, not all of them.
     */
    public final boolean isFlagEnabled(
            int flags)
    {
        return (m_Flags & flags) != 0;
    }
    
    public final void enableFlags(
            int flags)
    {
        m_Flags |= flags;
    }
    
    public final void clearFlags(
            int flags)
    {
        m_Flags &= ~flags;
    }
    
    public final void setWorldFlag(
            WorldFlag flag)
    {
        m_WorldFlag = flag;
    }
    
    public final WorldFlag getWorldFlag() {
        return m_WorldFlag;
    }
    
    /**
     * ORs bits into the low half only, so this can add collide bits but never remove them.
     */
    public final void setCollideMask(
            int mask)
    {
        m_DamageCollideMask |= (mask & MASK_COLLIDE_DAMAGE_MASK);
    }
    
    public final int getCollideMask() {
        return (m_DamageCollideMask & MASK_COLLIDE_DAMAGE_MASK);
    }
    
    /**
     * Masks to 16 bits and shifts into the high half. For example, `setDamageMask(0x3)` ORs in
     * 0x00030000, and previously set bits are kept.
     */
    public final void setDamageMask(int mask) {
        m_DamageCollideMask |= ((mask & MASK_COLLIDE_DAMAGE_MASK) << MASK_COLLIDE_DAMAGE_SHIFT);
    }

    /**
     * The arithmetic shift can bring in sign bits, and the final mask strips them, leaving the
     * plain 16-bit damage mask.
     */
    public final int getDamageMask() {
        return ((m_DamageCollideMask >> MASK_COLLIDE_DAMAGE_SHIFT) & MASK_COLLIDE_DAMAGE_MASK);
    }

    public final Model getModel() {
        return m_Model;
    }
    
    public final Geom getGeom() {
        return m_Geom;
    }
    
    public void setMaxSpeed(float speed) {
        m_fMaxSpeed = speed;
    }
    
    public float getMaxSpeed() {
        return m_fMaxSpeed;
    }
    
    public float getMaxTurnRate() {
        return m_fMaxTurnRate;
    }
    
    public void setSpeed(float speed) {
        m_fSpeed = speed;
    }
    
    public float getSpeed() {
        return m_fSpeed;
    }
    
    public final int getWeight() {
        return m_Weight;
    }
    
    public int getHealth() {
        return m_Health;
    }
    
    public int getMaxHealth() {
        return m_MaxHealth;
    }
    
    public void setHealth(int health) {
        m_Health = health;
    }
    
    /**
     * Clamps only at `m_MaxHealth`; a negative amount can take health below zero without
     * triggering `onExplode`.
     */
    public void addHealth(int amount) {
        m_Health += amount;
        if (m_Health > m_MaxHealth) {
            m_Health = m_MaxHealth;
        }
    }
    
    public int getMaxShields() {
        return m_MaxShields;
    }
    
    public int getShields() {
        return m_Shields;
    }
    
    public void setShields(int shields) {
        m_Shields = shields;
    }
    
    /**
     * Like `addHealth`, this caps at the maximum and leaves negative results unclamped.
     */
    public void addShields(int amount) {
        m_Shields += amount;
        if (m_Shields > m_MaxShields) {
            m_Shields = m_MaxShields;
        }
    }
    
    public int getPoints() {
        return m_Points;
    }
    
    public void setTarget(Entity target) {
        m_Target = target;
    }
    
    public Entity getTarget() {
        return m_Target;
    }
    
    /**
     * Only the translation changes, so the heading stays valid and only the inverse is marked
     * dirty.
     */
    public void setPos(float x, float y, float z) {
        m_mLocal.e[12] = x;
        m_mLocal.e[13] = y;
        m_mLocal.e[14] = z;
        onMoved(FLAG_DIRTY_INVLOCAL);
    }
    
    /**
     * Both the rotation and the translation may change, so both caches are marked dirty.
     */
    public void setLocal(Matrix4f m) {
        m_mLocal.set(m);
        onMoved(FLAG_DIRTY_INVLOCAL | FLAG_DIRTY_HEADING);
    }
    
    public final Matrix4f getLocal() {
        return m_mLocal;
    }
    
    public final Matrix4f getInvLocal() {
        cleanInvLocal();
        return m_mInvLocal;
    }
        
    /**
     * Normalizes the heading and rewrites the rotation part of `m_mLocal` from it. The cached
     * heading is now current, so only the inverse is marked dirty.
     */
    public final void setHeading(float heading) {
        m_fHeading = MathUtils.NormalizeHeading(heading);
        
        // Update local matrix with new rotation
        MathUtils.HeadingToMatrix(m_fHeading, m_mLocal.e);
        m_Flags &= ~FLAG_DIRTY_HEADING;
        
        onMoved(FLAG_DIRTY_INVLOCAL);
    }
    
    public final float getHeading() {
        cleanHeading();
        return m_fHeading;
    }
    
    /**
     * Velocity is the matrix's forward column (elements 4–6) scaled by the per-tick speed. The
     * result lives in the shared `vTmpVel`, so copy it before calling again.
     */
    public Vector3f getVelocity() {
        vTmpVel.x = m_mLocal.e[4] * m_fSpeed;
        vTmpVel.y = m_mLocal.e[5] * m_fSpeed;
        vTmpVel.z = m_mLocal.e[6] * m_fSpeed;
        return vTmpVel;
    }
    
    /**
     * Returns a fresh identity matrix on every call.
     */
    public Matrix4f getCameraAttachPoint() {
        Matrix4f m = new Matrix4f();
        m.loadIdentity();
        return m;
    }
    
    /**
     * Place this entity at (x,y), raised by its extents plus zOffset.
     */
    public void place(
            float x,
            float y,
            float zOffset)
    {
        // Resetting to identity discards any previous rotation. Because element 14 is 0
        // afterwards, z becomes extents[2] plus `zOffset`.
        m_mLocal.loadIdentity();
        
        // Determine Z
        float[] e = m_mLocal.e;
        e[12] = x;
        e[13] = y;
        e[14] += m_Geom.getExtents()[2] + zOffset;
        
        onMoved(FLAG_DIRTY_ALL);
    }
    
    /**
     * Place this entity using the given matrix, with its height
     * set to its extents plus zOffset.
     */
    public void place(
            Matrix4f m,
            float zOffset)
    {
        // Keeps the rotation and x/y of `m` but overwrites z with extents[2] plus `zOffset`.
        m_mLocal.set(m);
        m_mLocal.e[14] = zOffset + m_Geom.getExtents()[2];
        
        onMoved(FLAG_DIRTY_ALL);
    }
    
    /**
     * Full 3D squared distance between the two translations.
     */
    public final float squareDistTo(Entity other) {
        float[] e = m_mLocal.e;
        float[] o = other.getLocal().e;
        float dx = o[12] - e[12];
        float dy = o[13] - e[13];
        float dz = o[14] - e[14];
        return dx * dx + dy * dy + dz * dz;
    }
    
    /**
     * Distance in the x/y plane only; `m_Target` must be non-null.
     */
    public final float squareDistToTarget2d() {
        float[] e = m_mLocal.e;
        float[] t = m_Target.getLocal().e;
        float dx = t[12] - e[12];
        float dy = t[13] - e[13];
        return dx * dx + dy * dy;
    }
    
    /**
     * Heading of the x/y vector from this entity to its target; `m_Target` must be non-null.
     */
    public final float headingToTarget() {
        float[] e = m_mLocal.e;
        float[] t = m_Target.getLocal().e;
        return MathUtils.VecToHeading(t[12] - e[12], t[13] - e[13]);
    }
    
    /**
     * Refreshes the heading first. If it differs from the desired heading by more than 0.0001, it
     * passes both headings to `MathUtils.TurnToHeading` with `m_fMaxTurnRate` and rebuilds the
     * rotation from the result. The heading stays current, so only the inverse becomes dirty.
     */
    public final void turnToDesiredHeading() {
        cleanHeading();
        if (FastMath.fabsf(m_fDesiredHeading - m_fHeading) > 0.0001f) {            
            m_fHeading = MathUtils.TurnToHeading(m_fHeading, m_fDesiredHeading, m_fMaxTurnRate);
            
            // Update local matrix with new rotation
            MathUtils.HeadingToMatrix(m_fHeading, m_mLocal.e);
            onMoved(FLAG_DIRTY_INVLOCAL);
        }
    }
    
    /**
     * A cheap sphere test comes first: the ray start must lie within the geom radius plus the ray
     * length of the centre. The ray is then moved into local space and tested against the model's
     * AABB. `rec` is only updated for a nearer hit, so running this over many entities leaves the
     * closest one in `rec.collider`.
     */
    public void rayCastOBB(
            RayCastRec rec)
    {        
        // Do a quick check to see if ray can hit our bounding sphere
        float[] e = m_mLocal.e;
        float[] p = rec.vPosStart;
        float dx = p[0] - e[12];
        float dy = p[1] - e[13];
        float dz = p[2] - e[14];
        float r  = m_Geom.m_fRadius + rec.fLength;
        if ((dx * dx + dy * dy + dz * dz) <= (r * r)) {
        
            // Transform ray into local space
            cleanInvLocal();
            e = m_mInvLocal.e;
            // The start point is transformed with translation (4x3), while the direction uses only
            // the 3x3 rotation part.
            MathUtils.TransformPoint4x3(e, p, vInvPos);
            MathUtils.TransformPoint3x3(e, rec.vDir, vInvDir);
            
            // Intersect ray with AABB
            float d = MathUtils.DistanceRayAABB(
                                vInvPos, 
                                vInvDir,
                                m_Geom.getMin(),
                                m_Geom.getMax());
            // The hit must lie on the segment, from 0 to `fLength`, and be strictly nearer than
            // the best hit recorded so far.
            if (d >= 0.0f && d <= rec.fLength && d < rec.fDistCollide) {
                rec.bCollide     = true;
                rec.fDistCollide = d;
                rec.collider     = this;
            }
        }
    }
    
    /**
     * Works in 2D. A candidate must be nearer than `rec.fSqrDist`, inside the view cone and in
     * line of sight past terrain and tunnels. For example, with direction (1,0) and `fCosFOV` 0.5,
     * an offset of (3,4) gives d = 5 and a unit vector of (0.6,0.8); the dot product 0.6 exceeds
     * 0.5, so it qualifies. An entity at zero distance is never chosen.
     */
    public void closestTargetInView(
            ClosestRec rec)
    {
        if ((m_Flags & FLAG_MISSILE_CANT_TRACK) != 0) {
            return;
        }
        float[] e = m_mLocal.e;
        float dx = e[12] - rec.fPosX;
        float dy = e[13] - rec.fPosY;
        float d2 = dx * dx + dy * dy;
        if (d2 < rec.fSqrDist) {
            float d = FastMath.sqrtf(d2);
            if (d > 0.0f) {
                float nx = dx / d;
                float ny = dy / d;
                // The dot product equals the cosine of the angle between the view and the target
                // only when `rec`'s direction is unit length.
                if (((rec.fDirX * nx + rec.fDirY * ny) > rec.fCosFOV) && 
                     m_World.hasLineOfSight(
                                rec.fPosX, rec.fPosY, 
                                e[12], e[13],
                                MASK_COLLIDE_TERRAIN | MASK_COLLIDE_TUNNEL)) {
                    rec.fSqrDist = d2;
                    rec.closest  = this;
                }
            }
        }
    }
    
    /**
     * Checks if this entity's bounding sphere collides
     * with other's.
     */
    public boolean collideSphereWithSphere(
            Entity other)
    {
        // Compares the squared centre distance against the squared sum of both geom radii.
        float[] e = m_mLocal.e;
        float[] o = other.getLocal().e;
        float dx = o[12] - e[12];
        float dy = o[13] - e[13];
        float dz = o[14] - e[14];
        float r  = m_Geom.m_fRadius + other.getGeom().m_fRadius;
        return (dx * dx + dy * dy + dz * dz) <= (r * r);                    
    }
    
    /**
     * Returns false once the entity is no longer alive. Adding the ID to the tick spreads LOD
     * updates across ticks: the entity with ID 3 updates on ticks 7, 17, 27, and so on.
     */
    public boolean onUpdate(
            int tick)
    {
        if ((m_Flags & FLAG_ALIVE) == 0) {
            return false;
        }
        
        // Update LOD every 10 ticks, staggered across entities by ID
        if (((tick + m_ID) % 10) == 0) {
            updateLOD();
        }
        
        return true;
    }

    public void onRender(
            TanksSceneJob job)
    {
        // There are three render paths. At LOD 5 the entity fades out through the LOD-4 mesh.
        // While the fade is below 1 it fades in at the current LOD. Otherwise it is drawn opaque.
        // Each visible draw is culled by the bounding sphere, and a shadow is attempted afterwards
        // in every case.
        float[] e = m_mLocal.e;
        if (m_LOD >= 5) {
            if (m_fFadeLOD > 0.0f) {
                                
                // From full opacity this takes 50 render calls to reach 0. On the call that clamps
                // to 0 nothing is drawn, and once at 0 this branch draws nothing at all.
                m_fFadeLOD -= 0.02f;
                if (m_fFadeLOD < 0.0f) {
                    m_fFadeLOD = 0.0f;
                }
                else if (job.m_Camera.isSphereInFrustum(e, m_Geom.m_fRadius)) {
                    vFadeColor[3] = m_fFadeLOD;  
                    job.pushAlphaModel(m_Model, 4, e, vFadeColor);
                }
            }
        }
        else if (m_fFadeLOD < 1.0f) {
                                
            m_fFadeLOD += 0.02f;
            if (m_fFadeLOD > 1.0f) {
                m_fFadeLOD = 1.0f;
            }
            
            // Fade in the current lod
            if (job.m_Camera.isSphereInFrustum(e, m_Geom.m_fRadius)) {
                vFadeColor[3] = m_fFadeLOD;  
                job.pushAlphaModel(m_Model, m_LOD, e, vFadeColor);
            }
            else {
                // When the entity is off-screen the fade snaps to full, so it reappears opaque
                // instead of finishing a fade-in out of view.
                m_fFadeLOD = 1.0f;
            }
            
        }
        else { // Flush opaque
            if (job.m_Camera.isSphereInFrustum(e, m_Geom.m_fRadius)) {
                job.pushModel(m_Model, m_LOD, e);
            }
        }
        
        onRenderShadow(job);
    }
    
    /**
     * No shadow is drawn above LOD 2, without `FLAG_RENDER_SHADOW`, or when the shadow detail is
     * 0. Detail 1 pushes a blob when the model has one. Any other detail pushes planar-shadow
     * meshes from mesh set `m_LOD + 1`, but only with `FLAG_HAS_SHADOW_PLANAR`.
     */
    public void onRenderShadow(
            TanksSceneJob job)
    {
        // No shadow when lod is low
        if (m_LOD > 2) {
            return;
        }
        // Skip models that don't have this set
        if ((m_Flags & FLAG_RENDER_SHADOW) == 0) {
            return;
        }
        // Skip if shadows aren't enabled
        int detail = job.getShadowDetail();
        if (detail == 0) {
            return;
        }        
        float[] e  = m_mLocal.e;
        if (detail == 1) {
            // Push a shadow blob
            if ((m_Model.shadow != null) && job.m_Camera.isSphereInFrustum(e, m_Geom.m_fRadius * 1.15f)) {
                job.pushShadowBlob(m_Model, e);
            }
        }
        else if ((m_Flags & FLAG_HAS_SHADOW_PLANAR) != 0) { // Push triangles for planar shadow            
            if (job.m_Camera.isSphereInFrustum(e, m_Geom.m_fRadius * 2.0f)) {
                Model.MeshSet set = m_Model.lods[m_LOD + 1];
                int nMeshes = set.meshes.length;
                for (int i = 0; i < nMeshes; ++i) {
                    Model.Mesh mesh = set.meshes[i];
                    // Meshes with FLAG_LOCAL_SPACE carry their own transform, which is composed
                    // with the entity's transform.
                    if ((mesh.flags & Model.FLAG_LOCAL_SPACE) != 0) {
                        // The result goes into the shared static `TmpMatrix`, which is reused for
                        // each local-space mesh in the loop.
                        Matrix4f.mul(m_mLocal, mesh.mLocal, TmpMatrix);
                        job.pushShadowPlanar(m_Model, mesh, TmpMatrix.e);
                    }
                    else {
                        job.pushShadowPlanar(m_Model, mesh, e);
                    }
                }
            }
        }
    }

    /**
     * Marks both caches dirty; the overload below marks only the bits it is given.
     */
    public void onMoved() {
        m_Flags |= (FLAG_DIRTY_INVLOCAL | FLAG_DIRTY_HEADING);
    }
    
    public void onMoved(
            int flags)
    {
        m_Flags |= flags;
    }
    
    public void onCollision(
            Entity other)
    {
        // Do nothing
    }
    
    public void onMyBulletHit(
            Entity other)
    {
    }

    /**
     * Damage is ignored once the entity is dead. Shields absorb it first and any overflow reduces
     * health. For example, 5 shields, 20 health and 12 damage leave shields at −7, so health
     * becomes 13 and shields 0. Health at or below zero is clamped to 0 and the entity explodes.
     */
    public void onDamage(
            int damage)
    {
        if (isFlagEnabled(FLAG_ALIVE)) {
            m_Shields -= damage;
            if (m_Shields < 0) {
                m_Health  += m_Shields;
                m_Shields  = 0;
            }
            if (m_Health <= 0) {
                m_Health = 0;
                onExplode();
            }
        }
    }
    
    /**
     * A kill is detected by health being exactly 0 after `onDamage`. The bullet's owner then
     * scores this entity's points, and the bullet's own explode sound and particles are
     * suppressed. With `FLAG_TARGET_ATTACKED` the entity retargets the bullet's owner. The bullet
     * is exploded in every case.
     */
    public void onHitByBullet(
            Bullet bullet,
            int baseDamage)
    {
        onDamage(baseDamage);
        if (m_Health == 0) {
            Entity owner = bullet.getOwner();
            if (owner != null) {
                owner.addScore(m_Points);
            }
            bullet.clearFlags(Entity.FLAG_EXPLODE_SOUND | Entity.FLAG_EXPLODE_PARTICLES);
        } 
        if (isFlagEnabled(FLAG_TARGET_ATTACKED)) {
            Entity owner = bullet.getOwner();
            if (owner != null) {
                m_Target = owner;
            }
        }
        bullet.onExplode();
    }
    
    /**
     * Removes the exploded object from the scene if
     * desired.
     */
    public void onExplode() {
        // Clear alive bit so they don't do anything after explode
        clearFlags(FLAG_ALIVE);
        // The alive bit is cleared before any effect runs. Each effect (sound, particles,
        // exploding parts from pool type 0) is gated by its own flag, and the level is notified
        // regardless of those flags.
        m_fSpeed = 0.0f;
        
        if (isFlagEnabled(FLAG_EXPLODE_SOUND)) {
            playSoundEffect(m_ExplodeSoundID, World.EFFECT_PRIORITY_EXPLODE);
        }
        if (isFlagEnabled(FLAG_EXPLODE_PARTICLES)) {
            spawnParticleEffect(m_ExplodeParticleType);
        }
        if (isFlagEnabled(FLAG_EXPLODE_PARTS)) {
            Exploding exploding = (Exploding)m_World.getExploding().spawn(0);
            if (exploding != null) {
                exploding.start(this);
            }
        }
        m_World.getLevel().onEntityExplode(this);
    }
    
    /**
     * This overload, taking an `int`, is a separate no-op from `onSpawn(Define)`.
     */
    public void onSpawn(
            int type)
    {
        // Do nothing
    }
    
    public void onRenderGridCells(
            SceneJob job)
    {
        // Do nothing
    }
    
    public void addScore(
            int points)
    {
        // Do nothing
    }
    
    public int getRTTI() {
        return RTTI_ENTITY;
    }
    
    @Override
    public String toString() {
        // Reads `m_Define`, which `onLoadGame` leaves null.
        return m_Define.typeName + "[" + m_ID + "]";
    }
    
    public String getUnitName() {
        return m_Define.unitName;
    }
    
    public String getUnitDescription() {
        return m_Define.unitDesc;
    }
    
    public void unitRotatePreview(
            Matrix4f mRot)
    {
        // Post-multiplies, so `mRot` is applied in the entity's own frame, then marks both caches
        // dirty.
        Matrix4f.mul(m_mLocal, mRot, m_mLocal);
        onMoved(FLAG_DIRTY_ALL);
    }
    
    public boolean isFullVersionOnly() {
        // Reads the template's flags rather than the instance's `m_Flags`.
        return (m_Define.flags & Entity.FLAG_FULL_VERSION_ONLY) != 0;
    }
    
    public int getPickupChance() {
        // The pickup chance and list come from the shared template; the list is the template's own
        // array.
        return m_Define.pickupChance;
    }
    
    public int[] getPickupList() {
        return m_Define.pickupList;
    }

}
