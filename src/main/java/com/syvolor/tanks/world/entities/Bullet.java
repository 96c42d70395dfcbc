/*
 * Bullet entity that, once spawned from a shared define table, ages by one per update, can steer
 * toward its target with two PID controllers, and then moves by casting a ray along its matrix's
 * second axis for the length of its speed. The ray result decides the outcome: a hit entity gets
 * damage filtered by the owner-supplied RTTI bit mask and the owner is told of the hit, while
 * hitting a cell or ending below z 0 explodes it. The position before each move is kept for saving
 * and for drawing a line when there is no model. Save and load write and read the fields in the
 * same order.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.utils.PIDCntrl;
import com.syvolor.tanks.world.RayCastRec;
import com.syvolor.tanks.world.World;

import java.io.IOException;

/*
 * Bullet class
 */
public class Bullet extends Entity {
	// override
	@Override
	public void onSpawn(int nType) {
		onSpawn(TypeDefs[nType]);
	}
	
	protected void onSpawn(Define def) {
		super.onSpawn(def);
		m_MaxLifeTicks = def.maxLifeTicks;
		m_Damage = def.damage;
		m_FireSoundID = def.fireSoundID;
		m_Owner = null;
		m_DamageMask = 0;
		m_LifeTicks = 0;
		m_fSpeed = m_fMaxSpeed;
		m_fPitch = 0.0f;
		// Both controllers are tuned and cleared on every spawn, so steering does not carry over
		// state from an earlier bullet in the same object.
		m_HeadingPID.tune(1.0f, 0.5f, 1.0f);
		m_PitchPID.tune(1.0f, 0.5f, 1.0f);
		m_HeadingPID.clear();
		m_PitchPID.clear();
	}
	
	// override
	public void onSaveGame(BinaryWriter writer) throws IOException {
		super.onSaveGame(writer);
		writer.writeInt(m_MaxLifeTicks);
		writer.writeInt(m_Damage);
		writer.writeInt(m_FireSoundID);
		// The owner is stored by ID, -1 for none, and onLoadGame resolves it back through
		// m_World.getEntity; the read order there mirrors this write order.
		writer.writeInt((m_Owner != null) ? m_Owner.getID() : -1);
		writer.writeInt(m_DamageMask);
		writer.writeInt(m_LifeTicks);
		writer.writeFloat(m_fPitch);
		m_HeadingPID.onSaveGame(writer);
		m_PitchPID.onSaveGame(writer);
		writer.write(m_vPrevPos);
	}
	
	// override
	public void onLoadGame(TankRecon app, BinaryReader reader) throws IOException {
		super.onLoadGame(app, reader);
		m_Define = TypeDefs[m_Type];
		m_MaxLifeTicks = reader.readInt();
		m_Damage = reader.readInt();
		m_FireSoundID = reader.readInt();
		m_Owner = m_World.getEntity(reader.readInt());
		m_DamageMask = reader.readInt();
		m_LifeTicks = reader.readInt();
		m_fPitch = reader.readFloat();
		m_HeadingPID.onLoadGame(app, reader);
		m_PitchPID.onLoadGame(app, reader);
		reader.read(m_vPrevPos);
	}
	
	public void setOwner(Entity owner, int nDamageMask) {
		m_Owner = owner;
		m_DamageMask = nDamageMask;
	}
	
	public Entity getOwner() {
		return m_Owner;
	}
	
	public void setPitch(float fPitch) {
		m_fPitch = fPitch;
	}
	
	public int getDamage() { return m_Damage; }
	public int getFireSound() { return m_FireSoundID; }
	
	// override
	public boolean onUpdate(int tick) {
		if (!super.onUpdate(tick)) {
			return false;
		}
		// update lifetime
		m_LifeTicks++;
		// Age grows by one per update whatever the tick is. With maxLifeTicks 60, the 61st update
		// clears FLAG_ALIVE and returns false.
		if (m_LifeTicks > m_MaxLifeTicks) {
			clearFlags(FLAG_ALIVE);
			return false;
		}
		// update local
		float[] vLocal = m_mLocal.e;
		if (isFlagEnabled(FLAG_TRACKS_TARGET) && (m_Target != null)) {
			// find target heading offset from bullet pos
			float fPosX = vLocal[12];
			float fPosY = vLocal[13];
			float fPosZ = vLocal[14];
			float[] vTrgLocal = m_Target.getLocal().e;
			float fOffsX = vTrgLocal[12] - fPosX;
			float fOffsY = vTrgLocal[13] - fPosY;
			float fOffsZ = vTrgLocal[14] - fPosZ;
			float fHeading = MathUtils.VecToHeading(fOffsX, fOffsY);
			float fCurrentHeading = getHeading();
			// update heading
			float fHeadingDir = MathUtils.ShortestDirToHeading(fCurrentHeading, fHeading);
			// The PID output is clamped to the turn rate per update; with m_fMaxTurnRate 5, an
			// output of 12 turns by 5 and an output of -12 turns by -5.
			float fHeadingDelta = MathUtils.clamp(m_HeadingPID.update(fHeadingDir), -m_fMaxTurnRate, m_fMaxTurnRate);
			fHeading = fCurrentHeading + fHeadingDelta;
			// update pitch
			float fPitchHeading = MathUtils.VecToHeading(fOffsZ, FastMath.fabsf(fOffsY));
			float fPitchDir = MathUtils.ShortestDirToHeading(m_fPitch, fPitchHeading);
			float fPitchDelta = MathUtils.clamp(m_PitchPID.update(fPitchDir), -m_fMaxTurnRate, m_fMaxTurnRate);
			m_fPitch = MathUtils.NormalizeHeading(m_fPitch + fPitchDelta);
			// build world transform
			m_mLocal.loadAxisAngle(0.0f, 0.0f, 1.0f, FastMath.toRadians(-fHeading));
			// vLocal is the array of m_mLocal, so after the heading rotation its first three
			// entries are the new first axis, and pitch is applied about that axis.
			mPitch.loadAxisAngle(vLocal[0], vLocal[1], vLocal[2], FastMath.toRadians(m_fPitch));
			Matrix4f.mul(mPitch, m_mLocal, m_mLocal);
			vLocal[12] = fPosX;
			vLocal[13] = fPosY;
			vLocal[14] = fPosZ;
		}
		// blitz forward
		System.arraycopy(vLocal, 12, m_vPrevPos, 0, 3);
		float fLength;
		// m_RayCast is reused every update, so its result fields are reset before each cast; the
		// owner is excluded so the bullet does not hit whoever fired it.
		System.arraycopy(vLocal, 12, m_RayCast.vPosStart, 0, 3);
		System.arraycopy(vLocal, 4, m_RayCast.vDir, 0, 3);
		m_RayCast.fLength = m_fSpeed;
		m_RayCast.exclude = m_Owner;
		m_RayCast.collideMask = getCollideMask();
		m_RayCast.bCollide = false;
		m_RayCast.fDistCollide = Float.MAX_VALUE;
		m_RayCast.collider = null;
		m_RayCast.idxCell = -1;
		m_World.rayCast(m_RayCast);	
		if (!m_RayCast.bCollide) {
			fLength = m_RayCast.fLength;
		} else {
			// The bullet stops 0.1 short of the hit; a hit at distance 0.05 gives -0.05, which is
			// clamped to 0.
			fLength = m_RayCast.fDistCollide-0.1f;
			if (fLength < 0.0f) fLength = 0.0f;
		}
		float[] vDir = m_RayCast.vDir;
		vLocal[12] += vDir[0] * fLength;
		vLocal[13] += vDir[1] * fLength;
		vLocal[14] += vDir[2] * fLength;
		onMoved();
		// apply damage if any
		Entity collider = m_RayCast.collider;
		if (collider != null) {
			// A hit entity is scored only if its RTTI bit is in the mask: with RTTI 3 the tested
			// bit is 8, and without it the collider still gets onHitByBullet, with damage 0.
			int nDamage = (((m_DamageMask & (1 << collider.getRTTI())) != 0) ? m_Damage : 0);
			collider.onHitByBullet(this, nDamage);
			if (m_Owner != null) {
				m_Owner.onMyBulletHit(collider);
			}
		} else if ((m_RayCast.idxCell != -1) || (vLocal[14] < 0)) {
			onExplode();
		}
		return true;
	}
	
	// override
	public void onRender(TanksSceneJob job) {
		// without a model the bullet is drawn as a line from its previous position
		if (m_Model != null) {
			super.onRender(job);
		} else {
			float[] vLocal = m_mLocal.e;
			vLine[0] = m_vPrevPos[0];
			vLine[1] = m_vPrevPos[1];
			vLine[2] = m_vPrevPos[2];
			vLine[3] = vLocal[12];
			vLine[4] = vLocal[13];
			vLine[5] = vLocal[14];
			Define def = (Define)getDefine();
			// vLine is a shared static buffer; the start point is read from offset 0 and the end
			// point from offset 3.
			job.pushLine(vLine, 0, vLine, 3, def.vColor0, def.vColor1);
		}
	}
	
	/*
	 * CONSTRUCTION
	 */
	public Bullet(World world, int id) {
		super(world, id);
		// The ray cast ignores other bullets, explosions, particle emitters and pickups; every
		// other RTTI bit stays set.
		m_RayCast.entityMask = ~(MathUtils.bit(RTTI_BULLET) | MathUtils.bit(RTTI_EXPLODE) | MathUtils.bit(RTTI_PARTICLE_EMITTER) | MathUtils.bit(RTTI_PICKUP));
	}
	
	
	/*
	 * RUNTIME TYPE INFORMATION (RTTI)
	 */
	// override
	public int getRTTI() {
		return RTTI_BULLET;
	}
	
	
	/*
	 * DEFINES (SHARED)
	 */
	private static Define[] TypeDefs;	// entity defines
	
	public static Define[] loadDefines(TankRecon app, BinaryReader reader) throws IOException {
		int nCount = reader.readInt();
		TypeDefs = new Define[nCount];
		for(int i=0; i<nCount; i++) {
			Define def = new Define();
			def.load(app, reader);
			TypeDefs[def.type] = def;
		}
		return TypeDefs;
	}
	
	public static int getNumDefines() {
		return TypeDefs.length;
	}
	
	public static Define getDefine(int type) {
		return TypeDefs[type];
	}

	public static Define getDefine(String name) {
		// An unknown name gives -1 from typeFromName, and indexing the array with -1 throws
		// ArrayIndexOutOfBoundsException.
		return TypeDefs[typeFromName(name)];
	}
	
	public static int typeFromName(String typeName) {
		for(int i=0; i<TypeDefs.length; i++) {
			if (typeName.equals(TypeDefs[i].typeName)) {
				return i;
			}
		}
		return -1;
	}
	
	/*
	 * BULLET DEFINE
	 */
	public static class Define extends Entity.Define {
		public int 		maxLifeTicks;				// maximum number of ticks
		public int 		damage;						// damage
		public int 		fireSoundID;				// fire sound
		public float	fMaxRange;					// max range
		public float	fMaxSqrRange;				// max range [squared]
		public byte[]	vColor0 = new byte[4];		// color at line start
		public byte[]	vColor1 = new byte[4];		// color at line end
		
		// override
		public void load(TankRecon app, BinaryReader reader) throws IOException {
			super.load(app, reader);
		
			maxLifeTicks = TankRecon.Seconds2Ticks(reader.readFloat());
			damage = reader.readInt();
			fireSoundID = app.getApp().getAudioDevice().getBuffer(reader.readString());
			// The range is how far the bullet travels at full speed over its lifetime: 60 ticks at
			// speed 2 give 120, squared 14400.
			fMaxRange = (float)maxLifeTicks * fMaxSpeed;
			fMaxSqrRange = fMaxRange*fMaxRange;
			// Each channel is read as an int and narrowed to a byte, keeping the low eight bits,
			// so 255 is stored as -1.
			for(int i=0; i<4; i++) vColor0[i] = (byte)reader.readInt();
			for(int i=0; i<4; i++) vColor1[i] = (byte)reader.readInt();
		}
	
	}
	

	// shared
	private static Matrix4f mPitch = new Matrix4f();
	private static float[] vLine = new float[2*3];
	
	// save game
	private int 			m_MaxLifeTicks;		// lifetime of the bullet [in ticks]
	private int 			m_Damage;			// damage
	private int 			m_FireSoundID;		// fire sound
	private Entity			m_Owner;			// bullet owner, excluded from the bullet's ray cast
	private int				m_DamageMask;		// damage mask
	private int 			m_LifeTicks;		// bullet age
	private float			m_fPitch;			// pitch
	private PIDCntrl		m_HeadingPID;		// heading pid
	private PIDCntrl		m_PitchPID;			// pitch pid
	private float[] 		m_vPrevPos = new float[3];	// previous position
	
	// runtime
	private RayCastRec		m_RayCast = new RayCastRec();
	
	
	
	// construction
	{
		m_HeadingPID = new PIDCntrl(2);
		m_PitchPID = new PIDCntrl(2);
	}

}
