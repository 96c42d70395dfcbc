/*
 * An enemy aircraft that, once given a target, cycles through retreat, attack, strafe and firing
 * states. Each state sets the desired altitude, range, avoidance range and PID gains from a
 * per-type definition read from binary data. Each tick, onUpdate measures the flat vector to the
 * target and runs the current state's handler. It then bends the desired heading away from nearby
 * world geometry and entities, turns and pitches through two PID controllers with clamped rates,
 * and derives roll from the turn rate. Finally it rebuilds the local matrix and advances along it
 * at the current speed. Definitions live in a static table indexed by type, so loadDefines must
 * run before any plane spawns or is loaded from a save.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.utils.PIDCntrl;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class EnemyPlane extends Enemy {

	/**
	 * Per-type tuning. Load reads the base fields first, then these fields in declaration order,
	 * so the binary layout must follow that order exactly.
	 */
	public static class Define extends Enemy.Define {
		public float	fRollModifier;			// modifier for calculated roll from turn rate 
		public float	fMaxPitchRate;			// maximum pitch rate in degs/tick

		public float	retreatAltitude;		// altitude to go to during retreat state
		public float	retreatMinSecs;			// minimum time to be in retreat state
		public float	retreatMaxSecs;			// maximum time to be in retreat state
		public float	retreatAvoidRange;		// avoidance range of world/entities while in retreat state
		/**
		 * Six gains: tunePIDs passes the first three to the heading controller and the last three
		 * to the pitch controller. The other PID arrays below are split the same way.
		 */
		public float[]	retreatPID = new float[6];

		public float	attackAltitude;			// altitude to go to during attack state
		public float	attackMinDistEnd;		// min range to end attack state
		public float	attackMaxDistEnd;		// maximum range to end attack state
		public float	attackAvoidRange;		// avoidance range of world/entities while in attack state
		public float[]	attackPID = new float[6];

		public float	strafeAltitude;			// altitude to go to during strafe state
		public float	strafeMinDistEnd;		// min range to end strafe state
		public float	strafeMaxDistEnd;		// maximum range to end strafe state
		public float	strafeAvoidRange;		// avoidance range of world/entities while in strafe state
		public float[]	strafePID = new float[6]; 	

		public float	firingMinDistEnd;		// min range to end firing state
		public float	firingMaxDistEnd;		// maximum range to end firing state
		public float	firingAvoidRange;		// avoidance range of world/entities while in firing state
		public float[]	firingPID = new float[6]; 	
		public int 		firingMaxShots;			// max number of shots to make during firing state

		@Override
		public void load(TankRecon game, BinaryReader in) throws IOException {
			super.load(game, in);
			
			fRollModifier 		= in.readFloat();
			// Stored per tick, converted once at load, so onUpdate can clamp each tick's pitch
			// change against it directly.
			fMaxPitchRate		= TankRecon.PerSecond2PerTick(in.readFloat());
			
			retreatAltitude 	= in.readFloat();
			retreatMinSecs 		= in.readFloat();
			retreatMaxSecs 		= in.readFloat();
			retreatAvoidRange	= in.readFloat();
			in.read(retreatPID);
			
			attackAltitude 		= in.readFloat();
			attackMinDistEnd	= in.readFloat();
			attackMaxDistEnd	= in.readFloat();
			attackAvoidRange	= in.readFloat();
			in.read(attackPID);

			strafeAltitude 		= in.readFloat();
			strafeMinDistEnd 	= in.readFloat();
			strafeMaxDistEnd	= in.readFloat();
			strafeAvoidRange	= in.readFloat();
			in.read(strafePID);

			firingMinDistEnd 	= in.readFloat();
			firingMaxDistEnd	= in.readFloat();
			firingAvoidRange	= in.readFloat();
			in.read(firingPID);
			firingMaxShots		= in.readInt();
		}
	
	}

	
	/**
	 * Filled by loadDefines, with each definition placed at the index given by its own type field.
	 */
	private static Define[] TypeDefs;

	/**
	 * STATE_DUMB makes onUpdate stop right after the base update, so the plane has no AI until
	 * setTarget switches it to retreat.
	 */
	public static final int STATE_DUMB 		= 0;
	public static final int STATE_RETREAT	= 1;
	public static final int STATE_ATTACK	= 2;
	public static final int STATE_STRAFE 	= 3;
	public static final int STATE_FIRING 	= 4;
	public static final int STATE_TOTAL 	= 5;
	
	private float				m_fRoll;
	private float				m_fPitch;
	private float				m_fLastTargetHeading;
	private float				m_fTargetSqrDist;
	private float				m_fTargetDist;
	private float				m_fLowestGroundPos;
	private float				m_fDesiredAltitude;
	private float				m_fDesiredRange;
	private float				m_fAvoidRange;
	private int					m_ShotsMade;
	/**
	 * Target position minus this plane's position, refreshed in onUpdate before the state handler
	 * runs.
	 */
	private float[]				m_vDiffTarget = new float[3];
	private PIDCntrl			m_HeadingPID = new PIDCntrl(2);
	private PIDCntrl			m_PitchPID = new PIDCntrl(2);
	
	/**
	 * One scratch matrix shared by every plane, used only while onUpdate rebuilds the orientation.
	 */
	private static Matrix4f	mRot = new Matrix4f();



	/**	Constructor. */
	public EnemyPlane(World world, int id) {
		super(world, id);
	}
	
	
	@Override
	public void onSpawn(int type) {
		onSpawn(TypeDefs[type]);
	}

	
	protected void onSpawn(Define def) {
		super.onSpawn(def);

		m_fRoll = 0.0f;
		m_fPitch = 0.0f;
		m_fDesiredHeading = 0.0f;
		m_fDesiredAltitude = 0.0f;
		m_fLastTargetHeading = 0.0f;
		// The geometry's z extent serves as the lowest altitude the plane may fly at; onUpdate
		// clamps height to it.
		m_fLowestGroundPos = getGeom().getExtents()[2];
		m_HeadingPID.clear();
		m_PitchPID.clear();
		
		changeState(EnemyPlane.STATE_DUMB);
	}
	
	
	/**
	 * Fields are written in the same order onLoadGame reads them; both PID controllers follow the
	 * plain fields.
	 */
	@Override
	public void onSaveGame(BinaryWriter out) throws IOException {
		super.onSaveGame(out);
		
		out.writeFloat(m_fRoll);
		out.writeFloat(m_fPitch);
		out.writeFloat(m_fLowestGroundPos);
		out.writeFloat(m_fDesiredRange);
		out.writeFloat(m_fDesiredAltitude);
		out.writeFloat(m_fLastTargetHeading);
		out.writeFloat(m_fAvoidRange);
		out.writeInt(m_ShotsMade);

		m_HeadingPID.onSaveGame(out);
		m_PitchPID.onSaveGame(out);
	}
	
	
	@Override
	public void onLoadGame(TankRecon game, BinaryReader in) throws IOException {
		super.onLoadGame(game, in);
		
		// The definition is taken back from the static table using the type index restored by the
		// base class.
		m_Define = TypeDefs[m_Type];
		m_fRoll = in.readFloat();
		m_fPitch = in.readFloat();
		m_fLowestGroundPos = in.readFloat();
		m_fDesiredRange = in.readFloat();
		m_fDesiredAltitude = in.readFloat();
		m_fLastTargetHeading = in.readFloat();
		m_fAvoidRange = in.readFloat();
		m_ShotsMade = in.readInt();
		
		m_HeadingPID.onLoadGame(game, in);
		m_PitchPID.onLoadGame(game, in);
	}

	
	private void tunePIDs(float[] pids, boolean clearErrors) {
		m_HeadingPID.tune(pids[0], pids[1], pids[2]);
		m_PitchPID.tune(pids[3], pids[4], pids[5]);
		if(clearErrors) {
			m_HeadingPID.clear();
			m_PitchPID.clear();
		}
	}

	
	private void onUpdateRetreat(Define def) {
		
		// Setup runs only on a tick where m_StateTick is zero; later ticks reuse the values set
		// here.
		if(m_StateTick == 0) {
			// initialize state
			m_StateTimer = TankRecon.Seconds2Ticks(m_World.getRand().nextFloat(def.retreatMinSecs, def.retreatMaxSecs));
			m_fDesiredAltitude = def.retreatAltitude;
			m_fAvoidRange = def.retreatAvoidRange;
			tunePIDs(def.retreatPID, true);
		}
		
		// maintain heading
		m_fDesiredHeading = getHeading();
		
		// update state
		if(--m_StateTimer <= 0) {
			changeState(EnemyPlane.STATE_ATTACK);
			return;
		}
	}

	
	private void onUpdateAttack(Define def) {
		
		m_fDesiredHeading = MathUtils.VecToHeading(m_vDiffTarget[0], m_vDiffTarget[1]);
		
		if(m_StateTick == 0) {
			// initialize state
			m_fLastTargetHeading = m_fDesiredHeading;
			m_fDesiredAltitude = def.attackAltitude;
			m_fDesiredRange = m_World.getRand().nextFloat(def.attackMinDistEnd, def.attackMaxDistEnd);
			m_fAvoidRange = def.attackAvoidRange;
			tunePIDs(def.attackPID, true);
		}
		
		// Every 10 ticks, the target bearing is compared with the bearing 10 ticks earlier. For
		// example, a bearing of 10 then 70 gives 60, which is over 50, so the plane breaks off
		// into retreat. Otherwise the current bearing becomes the new reference.
		if(m_StateTick % 10 == 0) {
			// check if turned too sharp while pursuing 
			float diff = FastMath.fabsf(MathUtils.HeadingDiff(m_fLastTargetHeading, m_fDesiredHeading));
			if(diff > 50.0f) {
				changeState(EnemyPlane.STATE_RETREAT);
				return;
			}
			m_fLastTargetHeading = m_fDesiredHeading;
		}
		
		// update attack state
		if(m_fTargetDist < m_fDesiredRange && MathUtils.HeadingDiff(getHeading(), m_fDesiredHeading) < 90.0f) {
			changeState(EnemyPlane.STATE_STRAFE);
			return;
		}
	}

	private void onUpdateStrafe(Define def) {
		
		m_fDesiredHeading = MathUtils.VecToHeading(m_vDiffTarget[0], m_vDiffTarget[1]);
		
		if(m_StateTick == 0) {
			// initialize state
			m_fLastTargetHeading = m_fDesiredHeading;
			m_fDesiredAltitude = def.strafeAltitude;
			m_fDesiredRange = m_World.getRand().nextFloat(def.strafeMinDistEnd, def.strafeMaxDistEnd);
			m_fAvoidRange = def.strafeAvoidRange;
			tunePIDs(def.strafePID, true);
		}
		
		if(m_StateTick % 10 == 0) {
			// check if turned too sharp while pursuing 
			float diff = FastMath.fabsf(MathUtils.HeadingDiff(m_fLastTargetHeading, m_fDesiredHeading));
			if(diff > 50.0f) {
				changeState(EnemyPlane.STATE_RETREAT);
				return;
			}
			m_fLastTargetHeading = m_fDesiredHeading;
		}
		
		// update strafe state
		if(m_fTargetDist < m_fDesiredRange && MathUtils.HeadingDiff(getHeading(), m_fDesiredHeading) < 45.0f) {
			changeState(EnemyPlane.STATE_FIRING);
			return;
		}
	}
	
	private void onUpdateFiring(Define def, int tick) {
		
		m_fDesiredHeading = MathUtils.VecToHeading(m_vDiffTarget[0], m_vDiffTarget[1]);
		
		if(m_StateTick == 0) {
			// initialize state
			m_LastFireTick = tick;
			m_fLastTargetHeading = m_fDesiredHeading;
			// Aims for the target's height plus half its geometry's z extent.
			m_fDesiredAltitude = m_Target.getLocal().e[14] + m_Target.getGeom().getExtents()[2] / 2.0f;
			m_fDesiredRange = m_World.getRand().nextFloat(def.firingMinDistEnd, def.firingMaxDistEnd);
			m_fAvoidRange = def.firingAvoidRange;
			m_ShotsMade = 0;
			// Gains are retuned without clearing the controllers, so the error built up in strafe
			// carries into firing.
			tunePIDs(def.firingPID, false);
		}

		if(m_StateTick % 10 == 0) {
			// check if turned too sharp while pursuing 
			float diff = FastMath.fabsf(MathUtils.HeadingDiff(m_fLastTargetHeading, m_fDesiredHeading));
			if(diff > 50.0f) {
				changeState(EnemyPlane.STATE_RETREAT);
				return;
			}
			m_fLastTargetHeading = m_fDesiredHeading;
		}
		
		// update firing state
		if(m_fTargetDist < m_fDesiredRange) {
			changeState(EnemyPlane.STATE_RETREAT);
			return;
		}
		
		// try and maintain current altitude range
		float altitude = getLocal().e[14];
		if(altitude < m_fDesiredAltitude) {
			if(m_fPitch < 0.0f) {
				m_fPitch /= 2.0f;
			}
		} else {
			if(m_fPitch > 0.0f) {
				m_fPitch /= 2.0f;
			}
		}
		
		// Every check must pass before a shot: fire delay elapsed, within the bullet's squared
		// range, within 1 unit of the target's height, within 10 of the desired heading, and pitch
		// under 5. Since m_LastFireTick is set on entering firing, the first shot waits more than
		// fireDelayTicks.
		if((tick - m_LastFireTick) > def.fireDelayTicks) {
			if(m_fTargetSqrDist < Bullet.getDefine(def.bulletType).fMaxSqrRange) {
				if(FastMath.fabsf(altitude - m_Target.getLocal().e[14]) < 1.0f) {
					if(MathUtils.HeadingDiff(getHeading(), m_fDesiredHeading) < 10.0f) {
						if(FastMath.fabsf(m_fPitch) < 5.0f) {
							if(shootTarget(tick, m_mLocal)) {
								// Only shots where shootTarget returns true count; reaching
								// firingMaxShots ends the run.
								if(++m_ShotsMade >= def.firingMaxShots) {
									changeState(EnemyPlane.STATE_RETREAT);
									return;
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void setTarget(Entity target) {
		super.setTarget(target);
		// A new target puts the plane at full speed and starts the cycle in retreat.
		m_fSpeed = m_fMaxSpeed;
		changeState(EnemyPlane.STATE_RETREAT);		
	}



	@Override
	public boolean onUpdate(int tick) {

		if(!super.onUpdate(tick)) {
			return false;
		}

		if(m_State == STATE_DUMB) {
			return true;
		}

		// Incremented before the state handler runs, so the handlers see the already advanced
		// count.
		++m_StateTick;
		
		// calculate difference vector towards target from this entity
		float tpos[] = m_Target.getLocal().e;
		float mpos[] = m_mLocal.e;
		m_vDiffTarget[0] = tpos[12] - mpos[12];
		m_vDiffTarget[1] = tpos[13] - mpos[13];
		m_vDiffTarget[2] = tpos[14] - mpos[14];
		// Distances ignore z, so range checks and range endings measure ground distance only.
		m_fTargetSqrDist = (m_vDiffTarget[0] * m_vDiffTarget[0]) +
						   (m_vDiffTarget[1] * m_vDiffTarget[1]);
		m_fTargetDist = FastMath.sqrtf(m_fTargetSqrDist);
		
		Define	def = (Define)getDefine();

		switch(m_State) {
		case STATE_RETREAT:
			onUpdateRetreat(def);
			break;
		case STATE_ATTACK:
			onUpdateAttack(def);
			break;
		case STATE_STRAFE:			
			onUpdateStrafe(def);
			break;
		case STATE_FIRING:			
			onUpdateFiring(def, tick);
			break;
		}

		// check if we need to avoid anything
		World world = m_World;
		// The world grid check sets the first avoidance flag; nearby entities then push into the
		// same vAvoid vector.
		boolean bAvoid = world.getWorldGrid().avoidWorld(mpos, vAvoid, m_fAvoidRange, getCollideMask());

		Entity list[] = world.getTempCollideList();
		// The search radius covers this plane's own radius plus the avoidance range.
		int numEnts = world.gatherEntities(mpos[12], mpos[13], m_Geom.m_fRadius + m_fAvoidRange, list);
		for(int i = 0; i < numEnts; ++i) {
			Entity ent = list[i];

			if(ent == this) {
				continue;
			}
			
			float[] entPos = ent.getLocal().e;
			float dx = mpos[12] - entPos[12];
			float dy = mpos[13] - entPos[13];			
			float dist = FastMath.sqrtf((dx * dx) + (dy * dy));

			// Zero distance is skipped because the push direction dx/dist would divide by zero.
			if(dist > 0.0f) {
				float diff = dist - ent.getGeom().getRadius2d();
				if(diff < m_fAvoidRange) {
					// The push strength falls off linearly with the gap. Overlapping entities push
					// with 1. With an avoid range of 10 and a gap of 4, the factor is 1 - 0.4 =
					// 0.6.
					float fFactor = 1.0f;
					if(diff > 0.0f) {
						fFactor = 1.0f - (diff / m_fAvoidRange);						
					}
					vAvoid[0] += (dx / dist) *  fFactor;
					vAvoid[1] += (dy / dist) *  fFactor;
					bAvoid = true;
				}
			}
		}
		
		if(bAvoid) {
			// blend the avoidance vector with the desired heading
			float fHdgRad = FastMath.toRadians(m_fDesiredHeading);
			float avoidX = vAvoid[0] + FastMath.sinf(fHdgRad);
			float avoidY = vAvoid[1] + FastMath.cosf(fHdgRad);
			float dist2 = avoidX * avoidX + avoidY * avoidY;
			if(dist2 > 0.0f) {
				m_fDesiredHeading = MathUtils.VecToHeading(avoidX / dist2, avoidY / dist2);
			}
		}
		
		// calculate heading
		float posX = mpos[12];
		float posY = mpos[13];
		float posZ = mpos[14];

	    float fHdg = getHeading();
	    
		// The controller works on the signed shortest angle to the desired heading.
		float fTurnRate = m_HeadingPID.update(MathUtils.ShortestDirToHeading(fHdg, m_fDesiredHeading));
		float fMaxTurn;
		if(bAvoid) {
			// Avoidance caps turning at 1.25 instead of the type's maximum turn rate.
			fMaxTurn = 1.25f;
		} else {
			fMaxTurn = m_fMaxTurnRate;
		}
		
		fTurnRate = MathUtils.clamp(fTurnRate, -fMaxTurn, fMaxTurn);
		fHdg = MathUtils.NormalizeHeading(fHdg + fTurnRate);
		
		// The pitch error is the altitude gap, so the rate is positive while the plane is below
		// its desired altitude.
		float fPitchRate = m_fDesiredAltitude - posZ;
		fPitchRate = m_PitchPID.update(fPitchRate);
		fPitchRate = MathUtils.clamp(fPitchRate, -def.fMaxPitchRate, def.fMaxPitchRate);
		// Below the floor, descent is cancelled and any nose-down pitch is halved.
		if(posZ < m_fLowestGroundPos && fPitchRate < 0.0f) {
			if(m_fPitch < 0.0f) {
				m_fPitch /= 2.0f;
			}
			fPitchRate = 0.0f;
		}
		m_fPitch = MathUtils.clamp(m_fPitch + fPitchRate, -80.0f, +80.0f);

		// Roll keeps 90% of its previous value plus a turn-driven term. For example, roll 2, turn
		// 1 and modifier 0.5 give 1.8 + 0.5 = 2.3.
		m_fRoll = (m_fRoll * 0.9f) + (fTurnRate * def.fRollModifier);
		
		// The heading rotation about z is built first, and pitch is applied about that matrix's
		// own first axis. Roll is then taken about its second axis and scaled by 90 over the
		// maximum turn rate, so a roll equal to the maximum turn rate maps to 90.
		m_mLocal.loadAxisAngle(0, 0, 1, FastMath.toRadians(-fHdg));
		mRot.loadAxisAngle(mpos[0], mpos[1], mpos[2], FastMath.toRadians(m_fPitch));
		Matrix4f.mul(mRot, m_mLocal, m_mLocal);
		mRot.loadAxisAngle(mpos[4], mpos[5], mpos[6], FastMath.toRadians(m_fRoll * 90.0f / m_fMaxTurnRate));
		Matrix4f.mul(mRot, m_mLocal, m_mLocal);
		
		// calculate position
		mpos[12] = posX + (mpos[4] * m_fSpeed);
		mpos[13] = posY + (mpos[5] * m_fSpeed);
		mpos[14] = posZ + (mpos[6] * m_fSpeed);
		
		onMoved();
		
		world.resolveCollisions(this);
		// After collisions are resolved, height is clamped back to the floor and the local matrix
		// is marked dirty again.
		if(mpos[14] < m_fLowestGroundPos) {
			mpos[14] = m_fLowestGroundPos;
			onMoved(FLAG_DIRTY_INVLOCAL);
		}
		
		return true;
	}
	
	/**
	 * The table is sized by the count read, but each definition goes to its own type index; a
	 * duplicate type overwrites an earlier one.
	 */
	public static Entity.Define[] loadDefines(TankRecon game, BinaryReader in) throws IOException {
		int numDefs = in.readInt();
		TypeDefs = new EnemyPlane.Define[numDefs];
		for(int i = 0; i < numDefs; ++i) {
			Define def = new Define();
			def.load(game, in);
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
	
	/**
	 * A linear search by name returns the matching index, or -1 when no name matches.
	 */
	public static int typeFromName(String name) {
		for(int i = 0; i < TypeDefs.length; ++i) {
			if(name.equals(TypeDefs[i].typeName)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getRTTI() {
		return RTTI_ENEMY_PLANE;
	}

}
