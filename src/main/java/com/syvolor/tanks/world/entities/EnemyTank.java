/*
 * Drives a mobile enemy tank through a tick-based state machine (dumb, chase, shoot-at, circle,
 * parked, path following) selected by m_State and advanced by onUpdate. Each tick the active state
 * handler sets a desired heading and speed, and onUpdate then eases the real speed toward it,
 * applies obstacle avoidance, turns, and moves either directly along the forward axis or through a
 * decaying force vector under Newton physics. Per-type tuning comes from the static TypeDefs table
 * filled by loadDefines, which must run before any tank spawns or loads. Collisions, damage and
 * bullet hits feed back into the state machine and the shield effect drawn by onRender.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;

import java.io.IOException;

public class EnemyTank extends Enemy
{	
	public static int getNumDefines() { return TypeDefs.length; }
	public static Define getDefine( int _Type ) { return TypeDefs[_Type]; }
	/**
	 * Linear search by type name; returns -1 when no define matches, so callers must check before
	 * indexing.
	 */
	public static int typeFromName( String _Name )
	{
		for ( int i = 0; i < TypeDefs.length; ++i )
		{
			if ( _Name.equals( TypeDefs[i].typeName ) )
				return i;
		}
		return -1;
	}

	public static final int STATE_DUMB = 0;
	public static final int STATE_CHASE = 1;
	public static final int STATE_SHOOTAT = 2;
	public static final int STATE_CIRCLE = 3;
	public static final int STATE_PARKED = 4;
	public static final int STATE_FOLLOW_PATH = 5;
	public static final int STATE_FOLLOW_PATH_ALWAYS = 6;
	public static final int STATE_TOTAL = 7;

	/**
	 * Chase progress is checked once per this many state ticks; a far-away tank that has not
	 * closed in over one interval removes itself.
	 */
	public static final int CHASE_TIMOUT_DURATION = TankRecon.Seconds2Ticks( 10.0f );
	
	public static class Define extends Enemy.Define
	{
		public float fWheelsSpeedMod;
		public float fTracksSpeedMod;
		public float shootAtMinSecs;
		public float shootAtMaxSecs;

		@Override
		public void load( TankRecon _Recon, BinaryReader _Reader ) throws IOException
		{
			super.load( _Recon, _Reader );
			fWheelsSpeedMod = _Reader.readFloat();
			fTracksSpeedMod = _Reader.readFloat();
			shootAtMinSecs = _Reader.readFloat();
			shootAtMaxSecs = _Reader.readFloat();
		}
	}

	/**
	 * Track texture scroll and wheel angle advance only while the tank is visible, so they are
	 * purely cosmetic.
	 */
	private float m_fTrackCoords;
	private float m_fWheelsRot;
	private float m_fShieldDuration;
	/**
	 * Momentum used only with FLAG_NEWTON_PHYSICS; x and y accumulate forward motion and decay
	 * each tick.
	 */
	private float[] m_vForce = new float[3];
	/**
	 * Squared planar distance to the target, refreshed every 10 state ticks, so decisions may use
	 * a value up to 9 ticks old.
	 */
	private float m_fSqrDistTarget;
	private float m_fAttackSqrRange;
	private float m_fCircleMod;
	/**
	 * Distance sampled at the previous chase-timeout check; Float.MAX_VALUE means no sample yet,
	 * so the first check never explodes the tank.
	 */
	private float m_fLastChaseSqrDist;
	private String m_PathName;
	private int m_PathIndex;
	private WorldFlag m_PathFlag;

	public static final float SHIELD_EFFECT_DURATION = 60.0f;
	private static EnemyTank.Define[] TypeDefs;

	public static final float FLAG_ARRIVE_SQR_DIST = 16.0f;
	
	public EnemyTank( World _World, int _ID )
	{
		super( _World, _ID );
	}

	@Override
	public void onSpawn( int _Type ) { this.onSpawn( TypeDefs[_Type] ); }
	
	protected void onSpawn( Define _Def )
	{
		super.onSpawn( _Def );

		m_fTrackCoords = 0;
		m_fWheelsRot = 0;
		m_fShieldDuration = 0;
		m_vForce[0] = 0.0f;
		m_vForce[1] = 0.0f;
		m_vForce[2] = 0.0f;
		m_fSqrDistTarget = 0.0f;
		// Engages a bit inside bullet reach: with fMaxSqrRange 10000 (range 100) this gives 9000,
		// about 94.9 units, so shots fired at the edge still land.
		m_fAttackSqrRange = Bullet.getDefine( _Def.bulletType ).fMaxSqrRange * 0.9f;
		m_fCircleMod = 0.0f;
		m_fLastChaseSqrDist = Float.MAX_VALUE;
		m_PathName = null;
		m_PathIndex = -1;
		m_PathFlag = null;

		changeState( STATE_DUMB );
	}

	@Override
	public void onSaveGame( BinaryWriter _Writer ) throws IOException
	{
		super.onSaveGame( _Writer );
		_Writer.writeFloat( m_fTrackCoords );
		_Writer.writeFloat( m_fWheelsRot );
		_Writer.writeFloat( m_fShieldDuration );
		_Writer.write( m_vForce );
		_Writer.writeFloat( m_fSqrDistTarget );
		_Writer.writeFloat( m_fAttackSqrRange );
		_Writer.writeFloat( m_fCircleMod );
		_Writer.writeFloat( m_fLastChaseSqrDist );
		// Fields are read back in exactly this order by onLoadGame, so both lists must change
		// together.
		_Writer.writeString( m_PathName );
		_Writer.writeInt( m_PathIndex );
	}

	@Override
	public void onLoadGame( TankRecon _Recon, BinaryReader _Reader ) throws IOException
	{
		super.onLoadGame( _Recon, _Reader );
		// The define reference is not saved; it is restored from the static table by type, which
		// must already be loaded.
		m_Define = TypeDefs[m_Type];
		m_fTrackCoords = _Reader.readFloat();
		m_fWheelsRot = _Reader.readFloat();
		m_fShieldDuration = _Reader.readFloat();
		_Reader.read( m_vForce );
		m_fSqrDistTarget = _Reader.readFloat();
		m_fAttackSqrRange = _Reader.readFloat();
		m_fCircleMod = _Reader.readFloat();
		m_fLastChaseSqrDist = _Reader.readFloat();
		m_PathName = _Reader.readString();
		m_PathIndex = _Reader.readInt();
		// The flag object itself is not saved; it is looked up again from the path name plus
		// index, the same naming nextFlag uses.
		m_PathFlag = m_World.getLevel().findWorldFlag( m_PathName + m_PathIndex );
	}

	private void nextFlag()
	{
		m_PathIndex++;
		// Flags are found by name, e.g. path "route" with index 2 looks up "route2"; a missing
		// name leaves m_PathFlag null, which parks the tank on its next update.
		m_PathFlag = m_World.getLevel().findWorldFlag( m_PathName + m_PathIndex );
	}
	
	public void followPathAlways( String _PathName )
	{
		m_PathName = _PathName;
		// Index starts at -1 so the nextFlag call below targets flag 0.
		m_PathIndex = -1;
		m_PathFlag = null;
		m_fSpeed = m_fMaxSpeed;
		nextFlag();
		changeState( STATE_FOLLOW_PATH_ALWAYS );
	}

	private void onUpdateFollowPath()
	{
		if ( m_PathFlag == null )
		{
			changeState( STATE_PARKED );
			return;
		}

		final float fHeading = getHeading();
		final float[] vPos = m_mLocal.e;
		final float[] vFlagPos = m_PathFlag.getTransform().e;
		final float vx = vFlagPos[12] - vPos[12];
		final float vy = vFlagPos[13] - vPos[13];
		m_fDesiredHeading = MathUtils.VecToHeading( vx, vy );
		// A flag more than 90 degrees off makes the tank stop and turn in place before driving on.
		if ( MathUtils.HeadingDiff( fHeading, m_fDesiredHeading ) > 90.0f )
			m_fDesiredSpeed = 0.0f;
		else
			m_fDesiredSpeed = m_fMaxSpeed;
		// Arrival radius is 4 units (square root of 16); the level is notified before the tank
		// moves on to the next flag.
		if ( (vx * vx + vy * vy) < FLAG_ARRIVE_SQR_DIST )
		{
			m_World.getLevel().onArrivedWorldFlag( this, m_PathFlag );
			nextFlag();
		}
	}

	private void onUpdateChase( int _Tick )
	{
		m_fDesiredHeading = headingToTarget();
		final float fHeadingDiff = MathUtils.HeadingDiff( getHeading(), m_fDesiredHeading );
		// Same turn-in-place rule as path following; the tank only fires while it is not stopped
		// for a large turn.
		if ( fHeadingDiff > 90 )
			m_fDesiredSpeed = 0;
		else
		{
			Define Def = (Define)getDefine();
			m_fDesiredSpeed = m_fMaxSpeed;

			// Attacking
			if ( ((_Tick - m_LastFireTick) > Def.fireDelayTicks) &&
				 (m_fSqrDistTarget < Bullet.getDefine( Def.bulletType ).fMaxSqrRange) &&
				 (fHeadingDiff < 15) )
				shootTarget( _Tick, m_mLocal );
		}

		// Inside attack range the tank switches to standing fire unless the target is driving fast
		// and roughly parallel, judged by the dot product of the two forward axes exceeding 0.5.
		if ( m_fSqrDistTarget <= m_fAttackSqrRange )
		{
			// Target moving fast in the same direction, keep chasing
			if ( (m_Target.getSpeed() > TankRecon.PerSecond2PerTick( 5.0f )) &&
				 (MathUtils.Dot3f( m_mLocal.e, 4, m_Target.getLocal().e, 4 ) > 0.5f) )
				return;
			changeState( STATE_SHOOTAT );
		}

		// Update chase timeout
		if ( m_LOD > 2 && m_StateTick % CHASE_TIMOUT_DURATION == 0 )
		{
			if ( m_fSqrDistTarget >= m_fLastChaseSqrDist )
			{
				clearFlags( FLAG_ALIVE | FLAG_EXPLODE_SOUND | FLAG_EXPLODE_PARTICLES | FLAG_EXPLODE_PARTS | FLAG_CAN_SPAWN_PICKUP );
				onExplode();
			}
			m_fLastChaseSqrDist = m_fSqrDistTarget;
		}
	}

	private void onUpdateShootAt( Define _Def, int _Tick )
	{
		if ( m_StateTick == 0 )
		{
			// First tick of the state picks a random hold time from the define and halts the tank.
			m_StateTimer = m_World.randSecondsInTicks( _Def.shootAtMinSecs, _Def.shootAtMaxSecs );
			m_fDesiredSpeed = 0.0f;
		}
		else if ( m_StateTick >= m_StateTimer )
		{
			changeState( STATE_CIRCLE );
		}
		else
		{
			if ( m_fSqrDistTarget >= m_fAttackSqrRange )
				changeState( STATE_CHASE );

			m_fDesiredHeading = headingToTarget();
			if ( (_Tick - m_LastFireTick) > _Def.fireDelayTicks &&
				 (m_fSqrDistTarget < Bullet.getDefine( _Def.bulletType ).fMaxSqrRange) )
			{
				// Aim must be within 10 degrees of a moving target but within 1 degree of one
				// moving at 0.5 per tick or less.
				float fFireTolerance = m_Target.getSpeed() > 0.5f ? 10 : 1;
				if ( MathUtils.HeadingDiff( getHeading(), m_fDesiredHeading ) < fFireTolerance )
					shootTarget( _Tick, m_mLocal );
			}
		}
	}
	
	private void onUpdateCircle()
	{
		final float fHeading = getHeading();
		m_fDesiredHeading = headingToTarget();

		if ( m_StateTick == 0 )
		{
			// Circling lasts 3 to 5 seconds, doubled by the shift when Newton physics makes the
			// tank slower to respond.
			m_StateTimer = m_World.randSecondsInTicks( 3, 5 );
			if ( isFlagEnabled( FLAG_NEWTON_PHYSICS ) )
				m_StateTimer <<= 1;
			// Chooses a fixed 90-degree-scaled offset from the side the target lies on, then keeps
			// it for the whole circle so the tank orbits instead of facing the target.
			m_fCircleMod = MathUtils.NormalizeHeading( MathUtils.DirToHeading( fHeading, m_fDesiredHeading ) * 90.0f );
		}
		else if ( m_StateTick >= m_StateTimer )
		{
			changeState( STATE_SHOOTAT );
		}
		else
		{
			m_fDesiredHeading = MathUtils.NormalizeHeading( m_fDesiredHeading + m_fCircleMod );
			m_fDesiredSpeed = m_fMaxSpeed;

			if ( m_fSqrDistTarget > m_fAttackSqrRange )
				changeState( STATE_CHASE );
		}
	}

	private void onUpdateParked()
	{
		if ( m_StateTick == 0 )
			m_fDesiredSpeed = 0.0f;
	}

	@Override
	public void changeState( int _State )
	{
		super.changeState( _State );
		// Every state change restarts the chase-timeout baseline, so a fresh chase gets a full
		// interval before it can time out.
		m_fLastChaseSqrDist = Float.MAX_VALUE;
	}
	
	@Override
	public void setTarget( Entity _Target )
	{
		super.setTarget( _Target );
		changeState( STATE_CHASE );
	}

	@Override
	public boolean onUpdate( int _Tick )
	{
		if ( !super.onUpdate( _Tick ) )
			return false;

		// Dumb tanks skip all movement and collision handling below, including the state tick
		// counter.
		if ( m_State == STATE_DUMB )
			return true;

		final Define Def = (Define)getDefine();
		m_StateTick++;
		
		final boolean bSmooth = isFlagEnabled( FLAG_NEWTON_PHYSICS );
		if ( bSmooth )
		{
			// Forces breakdown
			m_vForce[0] *= 0.9999f;
			m_vForce[1] *= 0.9999f;
		}

		float[] elements = m_mLocal.e;

		// Prepare some info
		if ( m_Target != null && (m_StateTick % 10) == 0 )
		{
			final float[] targetElems = m_Target.getLocal().e;
			final float ox = targetElems[12] - elements[12];
			final float oy = targetElems[13] - elements[13];
			m_fSqrDistTarget = ox * ox + oy * oy;
		}

		// State update
		switch ( m_State )
		{
		case STATE_CHASE :			onUpdateChase( _Tick ); break;
		case STATE_SHOOTAT :		onUpdateShootAt( Def, _Tick ); break;
		case STATE_CIRCLE :			onUpdateCircle(); break;
		case STATE_PARKED :			onUpdateParked(); break;
		case STATE_FOLLOW_PATH :
		case STATE_FOLLOW_PATH_ALWAYS :
									onUpdateFollowPath(); break;
		}

		// Speed management
		boolean bMoved = false;
		float fSpeed = m_fSpeed;		
		if ( m_fDesiredSpeed > fSpeed )
		{
			// Acceleration adds m_fMaxAccel per tick but braking removes 1.5 times that, e.g.
			// speed 1.0, desired 0, accel 0.2 gives 0.7 next tick; both steps clamp at the desired
			// speed.
			fSpeed += m_fMaxAccel;
			if ( fSpeed > m_fDesiredSpeed )
				fSpeed = m_fDesiredSpeed;
		}
		else if ( m_fDesiredSpeed < fSpeed )
		{
			fSpeed -= m_fMaxAccel * 1.5f;
			if ( fSpeed < m_fDesiredSpeed )
				fSpeed = m_fDesiredSpeed;
		}
		// Counts as moving when speed is beyond plus or minus 0.001, or when Newton momentum still
		// has squared length above 0.001 after the tank has stopped.
		if ( fSpeed < -0.001f || fSpeed > 0.001f )
			bMoved = true;
		else if ( bSmooth && MathUtils.Dot2f( m_vForce ) > 0.001f )
			bMoved = true;
		m_fSpeed = fSpeed;

		// Avoid obstacles
		if ( bMoved && isFlagEnabled( FLAG_USE_AVOIDANCE ) )
		{
			if ( m_World.getWorldGrid().avoidWorld( elements, vAvoid, 25.0f, getCollideMask() ) )
			{
				// The avoidance vector from the world grid is added to the forward axis and
				// normalised; this overrides the state's desired heading for this tick only.
				final float vx = elements[4] + vAvoid[0];
				final float vy = elements[5] + vAvoid[1];
				final float length = FastMath.sqrtf( vx * vx + vy * vy );
				if ( length > 0.0f )
					m_fDesiredHeading = MathUtils.VecToHeading( vx / length, vy / length );
			}
		}

		// Update heading
		turnToDesiredHeading();

		// Advance
		if ( bMoved )
		{
			if ( bSmooth )
			{
				// Quick and dirty smooth movement
				m_vForce[0] += elements[4] * m_fSpeed;
				m_vForce[1] += elements[5] * m_fSpeed;
				final float fLen = MathUtils.Mag3f( m_vForce );
				// Momentum is rescaled so its length never exceeds m_fMaxSpeed, capping drift
				// speed whatever the input.
				if ( fLen > 0.0f && fLen > m_fMaxSpeed )
				{
					final float f = m_fMaxSpeed / fLen;		
					m_vForce[0] *= f;
					m_vForce[1] *= f;
				}
				elements[12] += m_vForce[0];
				elements[13] += m_vForce[1];
			}
			else
			{
				// Normal translation
				elements[12] += elements[4] * m_fSpeed;
				elements[13] += elements[5] * m_fSpeed;
				elements[14] += elements[6] * m_fSpeed;
			}
			onMoved();
		}

		// Collide with objects
		m_World.resolveCollisions( this );
		
		return true;
	}

	@Override
	public void onRender( TanksSceneJob _Job )
	{
		if ( m_LOD >= 5 )
			return;

		final Define Def = (Define)getDefine();
		final float[] elements = m_mLocal.e;
		if ( _Job.m_Camera.isSphereInFrustum( elements, m_Geom.m_fRadius ) )
		{
			m_fTrackCoords += m_fSpeed * Def.fTracksSpeedMod;
			// Track coordinate is kept at or below zero by stepping back one unit whenever it goes
			// positive.
			if ( m_fTrackCoords > 0.0f )
				m_fTrackCoords -= 1.0f;
			m_fWheelsRot += m_fSpeed * Def.fWheelsSpeedMod;
			if ( m_fWheelsRot > 360.0f )
				m_fWheelsRot -= 360.0f;
		
			_Job.pushTank( m_Model, m_LOD, m_fTrackCoords, m_fWheelsRot, elements );

			// Draw shield effect
			if ( (m_fShieldDuration -= 1.0f) > 0.0f )
			{
				if ( m_ShieldModel != null )
				{
					// mShields and vColor are static scratch arrays shared by every tank; they are
					// filled right before each push.
					System.arraycopy( elements, 0, mShields, 0, 16 );
					// Overrides the z translation so the shield model sits at a fixed height of
					// -0.5 regardless of the tank's own z.
					mShields[14] = -0.5f;
					vColor[3] = (m_fShieldDuration / SHIELD_EFFECT_DURATION) * 0.75f;
					_Job.pushAlphaModel( m_ShieldModel, 0, mShields, vColor );
				}
			}
		}
		onRenderShadow( _Job );
	}

	@Override
	public void onCollision( Entity _Ent )
	{
		super.onCollision( _Ent );
		if ( _Ent.getRTTI() == RTTI_PLAYER && isFlagEnabled( FLAG_HEAVY_TRUCK ) )
			_Ent.onDamage( 1 );

		// STATE_DUMB and STATE_FOLLOW_PATH_ALWAYS are left out, so those tanks ignore bumping
		// their target.
		switch ( m_State )
		{
		case STATE_CHASE :
		case STATE_SHOOTAT :		
		case STATE_CIRCLE :			
		case STATE_PARKED :
		case STATE_FOLLOW_PATH :
									if ( _Ent.equals( m_Target ) )
										changeState( STATE_CIRCLE );
									break;
		}
	}

	@Override
	public void onDamage( int _Amount ) 
	{
		// The shield effect restarts only for positive damage while shields remain; the base class
		// then applies the damage.
		if ( _Amount > 0 && m_Shields > 0 )
			m_fShieldDuration = SHIELD_EFFECT_DURATION;
		super.onDamage( _Amount );
	}

	@Override
	public void onMyBulletHit( Entity _Target )
	{
		switch ( m_State )
		{
		case STATE_CHASE :
		case STATE_SHOOTAT :		
		case STATE_CIRCLE :			
		case STATE_PARKED :
		case STATE_FOLLOW_PATH :
									// A hit on something other than the target makes the tank
									// reposition by circling.
									if ( !_Target.equals( m_Target ) )
										changeState( STATE_CIRCLE );
									break;
		}		
	}

	public static Entity.Define[] loadDefines( TankRecon _Recon, BinaryReader _Reader ) throws IOException
	{
		int Count = _Reader.readInt();
		TypeDefs = new Define[Count];
		for ( int i = 0; i < Count; ++i )
		{
			Define Def = new Define();
			Def.load( _Recon, _Reader );
			// Defines are stored by their own type field, not load order, so every type must lie
			// between 0 and Count minus 1 or the write fails or leaves gaps.
			TypeDefs[Def.type] = Def;
		}
		return TypeDefs;
	}

	@Override
	public int getRTTI() { return RTTI_ENEMY_TANK; }
	
	private static float[] vColor = new float[]{ 1, 1, 1, 1 };
	private static float[] mShields = new float[16];
}
