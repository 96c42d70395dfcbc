/*
 * Base for enemy entities: it adds fire timing and a state record to Entity, and its Define adds
 * bullet type, barrel offsets and fire delays. shootTarget takes a bullet from the world's enemy
 * bullet pool and gives it the barrel's orientation, owner, target and pitch. It then places the
 * bullet at the enemy's position plus the barrel-rotated offset, alternating mirrored barrels when
 * FLAG_MIRROR_GUNS is set. Save and load keep the same field order.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.World;

import java.io.IOException;

/*
 * Enemy base class
 */
public class Enemy extends Entity {
	/*
	 * ENEMY DEFINE
	 */
	public static class Define extends Entity.Define {
		public int		bulletType;			// bullet type
		public float[]	vBulletOffset = new float[3];	// bullet origin offset
		public float[]	vBulletRandOffset = new float[3];	// bullet origin random offset
		public float	fBulletPitch;		// additional bullet pitch angle
		public int		fireDelayTicks;		// delay between shots [in ticks]
		public int		reloadDelayTicks;	// delay between shots from barrel pairs [in ticks]
		
		// override
		public void load(TankRecon app, BinaryReader reader) throws IOException {
			super.load(app, reader);
			
			bulletType = reader.readInt();
			reader.read(vBulletOffset);
			reader.read(vBulletRandOffset);
			fBulletPitch = reader.readFloat();
			fireDelayTicks = TankRecon.Seconds2Ticks(reader.readFloat());
			reloadDelayTicks = TankRecon.Seconds2Ticks(reader.readFloat());
		}
	}
	

	// shared
	protected static float[] vOffsetLocal = new float[3];
	protected static float[] vOffsetWorld = new float[3];
	
	// save game
	protected int				m_FireCount;
	protected int				m_LastFireTick;
	protected int				m_StatePrev;	// state
	protected int				m_State;		// state
	protected int				m_StateTick;	// state tick
	protected int				m_StateTimer;	// state timer [in ticks]
	
	
	// verbose
	protected void verbose(String text) {
	}
	
	protected void onSpawn(Enemy.Define def) {
		super.onSpawn(def);
		m_FireCount = 0;
		m_LastFireTick = 0;
		m_State = 0;
		m_StateTick = -1;
		m_StateTimer = -1;
	}
	
	// override
	public void onSaveGame(BinaryWriter writer) throws IOException {
		super.onSaveGame(writer);
		writer.writeInt(m_FireCount);
		writer.writeInt(m_LastFireTick);
		writer.writeInt(m_StatePrev);
		writer.writeInt(m_State);
		writer.writeInt(m_StateTick);
		writer.writeInt(m_StateTimer);
	}
	
	// override
	public void onLoadGame(TankRecon app, BinaryReader reader) throws IOException {
		super.onLoadGame(app, reader);
		m_FireCount = reader.readInt();
		m_LastFireTick = reader.readInt();
		m_StatePrev = reader.readInt();
		m_State = reader.readInt();
		m_StateTick = reader.readInt();
		m_StateTimer = reader.readInt();
	}
	
	public void changeState(int state) {
		m_StatePrev = m_State;
		m_State = state;
		// m_StateTimer is left as it was; only the previous state, the current state and the state
		// tick change.
		m_StateTick = -1;
	}
	
	public boolean shootTarget(int tick, Matrix4f mBarrel) {
		Define def = (Define)getDefine();
		
		// If the pool returns null, nothing changes and the method returns false, leaving the fire
		// count and last fire tick as they were.
		Bullet bullet = (Bullet)m_World.getEnemyBullets().spawn(def.bulletType);
		if (bullet != null) {
			// spawn bullet using barrel origin
			float[] vLocal = m_mLocal.e;
			// The origin comes from the enemy's own translation, not from mBarrel; only the
			// barrel's rotation is used for the offset.
			float fOffsX = vLocal[12];
			float fOffsY = vLocal[13];
			float fOffsZ = vLocal[14];
			vOffsetLocal[0] = def.vBulletOffset[0];
			vOffsetLocal[1] = def.vBulletOffset[1];
			vOffsetLocal[2] = def.vBulletOffset[2];
			bullet.setLocal(mBarrel);
			// set bullet owner and target
			bullet.setOwner(this, MathUtils.bit(RTTI_PLAYER) | getDamageMask());
			bullet.setTarget(m_Target);
			bullet.setPitch(def.fBulletPitch);
			bullet.playSoundEffect(bullet.getFireSound(), World.EFFECT_PRIORITY_BULLET);
			// alternating barrel reload logic
			if (isFlagEnabled(FLAG_MIRROR_GUNS)) {
				// m_FireCount still counts the shots before this one, so the first shot takes the
				// even branch unmirrored and the second flips the x offset.
				if ((m_FireCount & 0x1) != 0) {
					vOffsetLocal[0] *= -1.0f;
					m_LastFireTick = tick;
				} else {
					// After an even shot the last fire time is moved back: with tick 100,
					// fireDelayTicks 30 and reloadDelayTicks 5 this stores 75, so 75 + 30 falls at
					// 105, which is reloadDelayTicks after this shot.
					m_LastFireTick = tick - def.fireDelayTicks + def.reloadDelayTicks;
				}
			} else {
				m_LastFireTick = tick;
			}
			// compute bullet pos
			Matrix4f mBullet = bullet.getLocal();
			if (isFlagEnabled(FLAG_FIRES_TARGET_LEVEL)) {
				MathUtils.MatrixLookZeroZ(mBullet.e);
				// The origin height is taken from the target's z instead of the enemy's.
				fOffsZ = m_Target.getLocal().e[14];
			}
			if (isFlagEnabled(FLAG_FIRES_RANDOM_OFFSET)) {
				RandomMT random = m_World.getRand();
				float[] vRandOffset = def.vBulletRandOffset;
				vOffsetLocal[0] += random.nextFloat(-vRandOffset[0], vRandOffset[0]);
				vOffsetLocal[1] += random.nextFloat(-vRandOffset[1], vRandOffset[1]);
				vOffsetLocal[2] += random.nextFloat(-vRandOffset[2], vRandOffset[2]);
			}
			// TransformPoint3x3 applies only the 3x3 rotation of mBarrel, so the offset is turned
			// by the barrel but not moved by its translation.
			MathUtils.TransformPoint3x3(mBarrel.e, vOffsetLocal, vOffsetWorld);
			bullet.setPos(fOffsX + vOffsetWorld[0], fOffsY + vOffsetWorld[1], fOffsZ + vOffsetWorld[2]);
			m_FireCount++;
			return true;
		}
		return false;
	}

	public Enemy(World world, int id) {
		super(world, id);
	}
	
	
	/*
	 * RUNTIME TYPE INFORMATION (RTTI)
	 */
	// override
	public int getRTTI() {
		return RTTI_ENEMY;
	}
}
