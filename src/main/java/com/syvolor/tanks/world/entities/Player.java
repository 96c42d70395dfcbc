package com.syvolor.tanks.world.entities;

import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.ClosestRec;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.Geom;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class Player extends Entity {
	public static final int FIRE_SHELL = 0;
	public static final int FIRE_MISSILE = 1;
	public static final int FIRE_SHELL_QUICKSHOT = 2;
	public static final int FIRE_MINI_GUNNER = 3;
	public static final int FIRE_TOTAL = 4;
	private static Define[] TypeDefs;
	public static float MAX_REGUALR_SPEED;
	public static float MAX_NITRO_SPEED;
	public static float TRACK_TEXCOORD_SPEED;
	public static int MAX_AMMO_QUICKSHOT;
	public static int MAX_AMMO_MISSILES;
	public static int MAX_AMMO_MINI_GUNNER;
	public static int MAX_RAPID_FIRE_SHOTS;
	public static int[] MAX_AMMO;
	private static final float ENGINE_VOLUME = 0.2f;
	private static final float TARGET_FOV = 40.0f;
	private static final float MINIGUN_VOLUME = 0.15f;
	private static final int MINIGUNNER_UPDATE_MOD = 10;

	/**
	 * Indexed by the FIRE_* constants, so the order must stay shell, missile, quickshot, mini
	 * gunner.
	 */
	public static final int[] FIRE_DELAYS = { TankRecon.Seconds2Ticks(1.95f), TankRecon.Seconds2Ticks(2.0f), TankRecon.Seconds2Ticks(1.85f), TankRecon.Seconds2Ticks(0.166f) };
	/**
	 * The shell starts at Integer.MAX_VALUE and loses one per shot, which in practice never runs
	 * out.
	 */
	public static final int[] INITIAL_AMMO = { Integer.MAX_VALUE, 3, 0, 0 };

	private static final int MINIGUNNER_START_TICKS = TankRecon.Seconds2Ticks(0.5f);
	/**
	 * The longest a minigun burst may last: 25 times its fire delay, about 25 × 0.166 s ≈ 4.15 s.
	 */
	private static final int MINIGUNNER_MAX_SHOOTING_TICKS = FIRE_DELAYS[FIRE_MINI_GUNNER] * 25;
	private static final int MINIGUNNER_COOLDOWN_DURATION = TankRecon.Seconds2Ticks(2.5f);

	/**
	 * Scratch point shared by every Player; it only holds a value during a single fire() call.
	 */
	private static float[] vTarget = new float[4];

	private boolean[] m_bFire = new boolean[FIRE_TOTAL];
	private int[] m_FireAmmo = new int[FIRE_TOTAL];
	private int[] m_FireTimer = new int[FIRE_TOTAL];
	private int m_Score;
	private float m_fMoveForce;
	private ClosestRec m_ClosestRec = new ClosestRec();
	private int m_TypeShell;
	private int m_TypeMissile;
	private int m_TypeQuickShot;
	private int m_TypeMiniGunner;
	private int m_EngineSoundStream;
	private int m_MGunSoundStream;
	private float m_fEngineSoundRate;
	private float m_fTrackCoords;
	private int m_NitroDuration;
	private int m_RapidFireShots;
	private int m_MGunCoolDownTicks;
	private int m_MGunShootingTicks;
	private Entity m_MGunTarget;
	private int m_MGunSoundBufferID;

	/**
	 * Create a new player.
	 * @param world The world.
	 */
	public Player(World world, int id) {
		super(world, id);
		m_ClosestRec.fCosFOV = FastMath.cosf(FastMath.toRadians(TARGET_FOV));
		m_TypeShell = Bullet.typeFromName("PLAYER_SHELL");
		m_TypeMissile = Bullet.typeFromName("PLAYER_MISSILE");
		m_TypeQuickShot = Bullet.typeFromName("PLAYER_QUICKSHOT");
		m_TypeMiniGunner = Bullet.typeFromName("PLAYER_MINI_GUNNER");
		m_MGunSoundBufferID = m_World.getGame().getApp().getAudioDevice().getBuffer("minigun_loop");
	}

	/**
	 * Called when the player is spawned.
	 */
	public void onSpawn() {
		// TypeDefs is filled by loadDefines, which must run before any player spawns.
		onSpawn(TypeDefs[0]);
	}

	/**
	 * Called when the player is spawned.
	 * @param define Entity type definition.
	 */
	@Override
	protected void onSpawn(Define define) {
		super.onSpawn(define);

		m_Score = 0;
		m_Geom = new Geom();
		m_Geom.setRadius(2);
		m_Geom.setRadius2d(2);
		m_Geom.setExtents(1, 1, m_Model.geom.getExtents()[2]);
		for (int i=0; i<FIRE_TOTAL; ++i) {
			m_FireAmmo[i] = INITIAL_AMMO[i];
		}
		m_fTrackCoords = 0.0f;
	}

	/**
	 * Called when the level is spawned.
	 */
	public void onSpawnLevel() {
		m_fDesiredSpeed = 0;
		m_fMoveForce = 0;
		for (int i=0; i<FIRE_TOTAL; ++i) {
			m_bFire[i] = false;
			m_FireTimer[i] = 0;
		}
		m_NitroDuration = 0;
		m_RapidFireShots = 0;
		m_MGunCoolDownTicks = 0;
		m_MGunShootingTicks = 0;
		m_MGunTarget = null;
		m_MGunSoundStream = 0;
		startEngine();
	}

	/** 
	 * Save game event handler.
	 * @param stream Output stream.
	 * @throws IOException 
	 */
	@Override
	public void onSaveGame(BinaryWriter stream) throws IOException {
		super.onSaveGame(stream);

		stream.writeInt(m_Score);
		stream.writeFloat(m_fMoveForce);
		for (int i=0; i<FIRE_TOTAL; ++i) {
			stream.writeBoolean(m_bFire[i]);
			stream.writeInt(m_FireAmmo[i]);
			stream.writeInt(m_FireTimer[i]);
		}
		stream.writeInt(m_NitroDuration);
		stream.writeInt(m_RapidFireShots);
		stream.writeInt(m_MGunCoolDownTicks);
		stream.writeInt(m_MGunShootingTicks);
		// Writes -1 when there is no target. The field order here must match onLoadGame exactly.
		stream.writeInt(m_MGunTarget != null ? m_MGunTarget.getID() : -1);
		stream.writeFloat(m_fTrackCoords);
		m_Geom.save(stream);
	}

	/** 
	 * Load game event handler.
	 * @param game Reference to game instance.
	 * @param stream Input stream.
	 * @throws IOException 
	 */
	@Override
	public void onLoadGame(TankRecon game, BinaryReader stream) throws IOException {
		super.onLoadGame(game, stream);
		// m_Type has just been read by super.onLoadGame, so the definition is looked up again from
		// it.
		m_Define = TypeDefs[m_Type];
		m_Score = stream.readInt();
		m_fMoveForce = stream.readFloat();
		for (int i=0; i<FIRE_TOTAL; ++i) {
			m_bFire[i] = stream.readBoolean();
			m_FireAmmo[i] = stream.readInt();
			m_FireTimer[i] = stream.readInt();
		}
		m_NitroDuration = stream.readInt();
		m_RapidFireShots = stream.readInt();
		m_MGunCoolDownTicks = stream.readInt();
		m_MGunShootingTicks = stream.readInt();
		m_MGunTarget = game.getWorld().getEntity(stream.readInt());
		m_fTrackCoords = stream.readFloat();
		m_Geom.load(stream);
		// The engine loop restarts after loading, since audio stream ids are not saved.
		startEngine();
	}

	/** Fire event handler.
	 * @param type Weapon type.
	 */
	private void fire(int type) {
		World world = m_World;
		RandomMT rand = world.getRand();
		EntityList bullets = world.getPlayerBullets();
		int typeBullet;
		float deltaX, deltaY, deltaZ;
		boolean track;
		Entity target;
		float[] local = m_mLocal.e;

		track = false;
		target = null;
		deltaX = deltaY = 0.0f;
		deltaZ = 0.1f;
		switch (type) {
		case FIRE_SHELL:
			typeBullet = m_TypeShell;
			break;
		case FIRE_MISSILE:
			typeBullet = m_TypeMissile;
			ClosestRec closest = m_ClosestRec;
			closest.fPosX = local[12];
			closest.fPosY = local[13];
			closest.fDirX = local[4];
			closest.fDirY = local[5];
			closest.closest = null;
			// Missile targets are searched up to 1.2 times the missile's range, compared squared.
			// A range of 100 gives 120² = 14400.
			closest.fSqrDist = MathUtils.square(Bullet.getDefine(typeBullet).fMaxRange * 1.2f);
			world.findClosestTargetInView(closest);
			target = closest.closest;
			deltaX = 0.25f;
			deltaZ = -0.25f;
			break;
		case FIRE_SHELL_QUICKSHOT:
			typeBullet = m_TypeQuickShot;
			break;
		case FIRE_MINI_GUNNER:
			typeBullet = m_TypeMiniGunner;
			// The minigun muzzle jitters by up to ±0.5 on each axis so the rounds spread.
			deltaX = rand.nextFloat(-0.5f, 0.5f);
			deltaY = rand.nextFloat(-0.5f, 0.5f);
			deltaZ = rand.nextFloat(-0.5f, 0.5f);
			target = m_MGunTarget;
			// Only the mini gunner aims at its target. Missiles get the target but keep the hull's
			// facing.
			track = true;
			break;
		default:
			typeBullet = 0;
			deltaZ = 0.0f;
			break;
		}
		Bullet bullet = (Bullet)bullets.spawn(typeBullet);
		if (bullet != null) {
			bullet.setOwner(this, ~MathUtils.bit(RTTI_PLAYER));
			bullet.setTarget(target);
			bullet.setCollideMask(getCollideMask() & ~MASK_COLLIDE_WATER);
			bullet.setLocal(m_mLocal);
			// The bullet gains a third of the tank's speed. A bullet speed of 1.0 and a tank speed
			// of 0.6 give 1.2.
			bullet.setSpeed(bullet.getSpeed() + m_fSpeed * 0.33f);
			float[] fireMatrix = bullet.getLocal().e;
			fireMatrix[12] += deltaX;
			fireMatrix[13] += deltaY;
			fireMatrix[14] += deltaZ;
			if (track) {
				float[] trackMatrix = target.getLocal().e;
				// Lead aim: flight time is distance over bullet speed. At distance 30 and speed 3
				// that is 10 ticks, so a target moving 0.5 per tick on x is aimed 5 units ahead.
				float timeToTarget = MathUtils.Distance(trackMatrix, 12, fireMatrix, 12) / bullet.getSpeed();
				Vector3f targetVelocity = target.getVelocity();
				vTarget[0] = trackMatrix[12] + targetVelocity.x * timeToTarget;
				vTarget[1] = trackMatrix[13] + targetVelocity.y * timeToTarget;
				vTarget[2] = trackMatrix[14] + targetVelocity.z * timeToTarget;
				// w = 1 marks vTarget as a point, not a direction.
				vTarget[3] = 1.0f;
				MathUtils.MatrixLookAt(fireMatrix, fireMatrix, 12, vTarget, 0);
			}		
			// The position was edited directly, so the bullet is told it moved.
			bullet.onMoved();
			world.getGame().playEffect(bullet.getFireSound(), 1.0f, false, World.EFFECT_PRIORITY_PLAYER_BULLET);
			// Ammo and the delay are only charged when a bullet actually spawned. If the list
			// refuses one, the shot is lost but nothing is spent.
			m_FireAmmo[type]--;
			m_FireTimer[type] = FIRE_DELAYS[type];
			// Rapid fire cuts the delay to a third for every weapon but the minigun and uses one
			// rapid shot. A 1.95 s shell delay becomes 0.65 s.
			if (type != FIRE_MINI_GUNNER && m_RapidFireShots > 0) {
				m_FireTimer[type] = m_FireTimer[type] / 3;
				--m_RapidFireShots;
			}
		}
	}

	/**
	 * Start engine sound. 
	 */
	private void startEngine() {
		TankRecon game = m_World.getGame();
		if (game.getOptions().isEngineSoundEnabled()) {
			AudioDevice audio = game.getApp().getAudioDevice();
			m_EngineSoundStream = game.playEffect(audio.getBuffer("engine_loop"), ENGINE_VOLUME, true, World.EFFECT_PRIORITY_ENGINE);
			// A stream id of 0 means no engine sound. stopEngine and the pitch update in onUpdate
			// both check for it.
			audio.setPitch(m_EngineSoundStream, 0.5f);
		}
	}

	/**
	 * Stop engine sound. 
	 */
	private void stopEngine() {
		if (m_EngineSoundStream > 0) {
			m_World.getGame().getApp().getAudioDevice().stop(m_EngineSoundStream);
			m_EngineSoundStream = 0;
		}
	}

	/**
	 * Start minigun sound. 
	 */
	private void startMiniGun(Entity target) {
		TankRecon game = m_World.getGame();
		m_MGunTarget = target;
		m_World.getGame().playEffect(game.getApp().getAudioDevice().getBuffer("minigun_start"), MINIGUN_VOLUME, false, World.EFFECT_PRIORITY_MINIGUNNER);
	}

	/**
	 * Stop minigun sound. 
	 */
	private void stopMiniGun() {
		TankRecon game = m_World.getGame();
		m_MGunTarget = null;
		m_MGunShootingTicks = 0;
		m_MGunCoolDownTicks = MINIGUNNER_COOLDOWN_DURATION;
		if (m_MGunSoundStream > 0) {
			game.getApp().getAudioDevice().stop(m_MGunSoundStream);
			m_MGunSoundStream = 0;
		}
		m_World.getGame().playEffect(game.getApp().getAudioDevice().getBuffer("minigun_end"), MINIGUN_VOLUME, false, World.EFFECT_PRIORITY_MINIGUNNER);
	}

	/**
	 * Mini gunner AI
	 * @param tick Current game tick.
	 */
	private void updateMiniGunner(int tick) {
		// During cooldown the gun neither fires nor searches. One tick is used up per call.
		if (m_MGunCoolDownTicks > 0) {
			m_MGunCoolDownTicks--;
			return;
		}
		if (m_FireAmmo[FIRE_MINI_GUNNER] <= 0) {
			if (m_MGunTarget != null) {
				stopMiniGun();
			}
			return;
		}
		Bullet.Define bullet = Bullet.getDefine("PLAYER_MINI_GUNNER");
		float fMaxLenSqr = bullet.fMaxSqrRange;
		if (m_MGunTarget != null) {
			// The target is dropped when its FLAG_ALIVE clears or it leaves the squared range.
			// Dropping it starts the cooldown.
			if (!m_MGunTarget.isFlagEnabled(FLAG_ALIVE) ||
				squareDistTo(m_MGunTarget) > fMaxLenSqr) {
				stopMiniGun();
			} else {
				// Post-increment: the loop sound starts on the call where the counter passes
				// MINIGUNNER_START_TICKS (0.5 s), and firing begins on the calls after that.
				if (m_MGunShootingTicks++ == MINIGUNNER_START_TICKS) {
					m_MGunSoundStream = m_World.getGame().playEffect(m_MGunSoundBufferID, MINIGUN_VOLUME, true, World.EFFECT_PRIORITY_MINIGUNNER);
				}
				if (m_MGunShootingTicks >= MINIGUNNER_MAX_SHOOTING_TICKS) {
					stopMiniGun();
				} else if (m_MGunShootingTicks > MINIGUNNER_START_TICKS) {
					if (canFire(FIRE_MINI_GUNNER)) {
						// This only raises the fire flag. The shot happens later in the same
						// onUpdate.
						doFire(FIRE_MINI_GUNNER);
					}
				}
			}
		} else {
			/* Try to find a new target. */
			Entity closestEnemy = null;
			// Searching only every tenth update tick keeps the scans over both lists cheap.
			if (tick % MINIGUNNER_UPDATE_MOD == 0) {
				for (int i=0; i<2; ++i) {
					EntityList enemies = (i == 0) ? m_World.getEnemyPlanes() : m_World.getEnemyHelicopters();
					int n = enemies.size();
					float fClosestSqrDist = Float.MAX_VALUE;
					for (int j=0; j<n; ++j) {
						Entity enemy = enemies.get(j);
						float fSqrDist = squareDistTo(enemy);
						if (fSqrDist < fMaxLenSqr && fSqrDist < fClosestSqrDist) {
							fClosestSqrDist = fSqrDist;
							closestEnemy = enemy;
						}
					}
				}
			}
			if (closestEnemy != null) {
				startMiniGun(closestEnemy);
			}
		}
	}

	@Override
	public int getRTTI() {
		return RTTI_PLAYER;
	}

	/**
	 * Get the (local) attach point for the camera.
	 * @return Matrix.
	 */
	@Override
	public Matrix4f getCameraAttachPoint() {
		// A new matrix on each call, raised 0.5 along local Z.
		Matrix4f mAttachPoint = new Matrix4f();
		mAttachPoint.loadIdentity();
		mAttachPoint.e[14] = 0.5f;
		return mAttachPoint;
	}

	/**
	 * Check if weapon can be fired.
	 * @param type Weapon type.
	 * @return True if weapon can be fired.
	 */
	public boolean canFire(int type) {
		// Timers keep counting below zero in onUpdate, so the test is <= 0, not == 0.
		return m_FireTimer[type] <= 0 && m_FireAmmo[type] > 0;
	}

	/**
	 * Get ammo count.
	 * @param type Weapon type.
	 * @return Number of rounds.
	 */
	public int getAmmo(int type) {
		return m_FireAmmo[type];
	}

	/**
	 * Set ammo count.
	 * @param type Weapon type.
	 * @param amount Number of rounds.
	 */
	public void setAmmo(int type, int amount) {
		m_FireAmmo[type] = amount;
	}

	/**
	 * Add ammo.
	 * @param type Weapon type.
	 * @param amount Number of rounds to add.
	 */
	public void addAmmo(int type, int amount) {
		m_FireAmmo[type] += amount;
		int maxAmmo = MAX_AMMO[type];
		if (m_FireAmmo[type] > maxAmmo) {
			m_FireAmmo[type] = maxAmmo;
		}
	}

	/**
	 * Add nitro duration.
	 * @param duration Time to add, in update ticks.
	 */
	public void addNitroDuration(int duration) {
		// onUpdate lowers the nitro time on every tick with move input, so it goes negative
		// without nitro. New nitro starts from zero instead of paying off that debt.
		if (m_NitroDuration < 0) {
			m_NitroDuration = duration;
		} else {
			m_NitroDuration += duration;
		}
	}

	/**
	 * Add rapid fire shots.
	 * @param count Number of shots to add.
	 */
	public void addRapidFireShots(int count) {
		m_RapidFireShots = Math.min(m_RapidFireShots + count, MAX_RAPID_FIRE_SHOTS);
	}

	/**
	 * Is rapid fire enabled.
	 * @return True if rapid fire is enabled.
	 */
	public boolean isRapidFireEnabled() {
		return (m_RapidFireShots > 0);
	}

	/**
	 * Fire event handler.
	 * @param type Weapon type.
	 */
	public void doFire(int type) {
		if (type == FIRE_SHELL) {
			// While quickshot ammo lasts, a shell request fires a quickshot instead.
			if (m_FireAmmo[FIRE_SHELL_QUICKSHOT] > 0) {
				type = FIRE_SHELL_QUICKSHOT;
			}
		}
		if (canFire(type)) {
			m_bFire[type] = true;
		}
	}

	/**
	 * Turn event handler.
	 * @param fRate Turn rate. -1 <= fRate <= +1.
	 */
	public void doTurn(float fRate) {
		float fHeading = getHeading();
		fHeading += (fRate * m_fMaxTurnRate);
		setHeading(fHeading);
	}

	/**
	 * Move forward/backward event handler.
	 * @param fRate Move force. -1..0..+1.
	 */
	public void doMove(float fRate) {
		m_fMoveForce = fRate;
	}

	/**
	 * Set the current score.
	 * @param value New score.
	 */
	public void setScore(int value) {
		m_Score = value;
	}

	/**
	 * Add to the current score.
	 * @param points Points to add.
	 */
	@Override
	public void addScore(int points) {
		m_Score += points;
	}

	/**
	 * Get the current score.
	 * @return Score.
	 */
	public int getScore() {
		return m_Score;
	}

	/**
	 * Called when the entity is updated.
	 * @param tick Current game tick.
	 */
	@Override
	public boolean onUpdate(int tick) {
		if ((m_Flags & FLAG_ALIVE) == 0) {
			return false;
		}

		TankRecon game = m_World.getGame();

		float fMaxSpeed;
		if (m_NitroDuration > 0) {
			fMaxSpeed = MAX_NITRO_SPEED;
		} else {
			fMaxSpeed = MAX_REGUALR_SPEED;
		}
		// The speed limit eases toward its target by m_fMaxAccel per tick, so the tank slows
		// gradually when nitro ends.
		if (fMaxSpeed > m_fMaxSpeed) {
			m_fMaxSpeed += m_fMaxAccel;
			if (m_fMaxSpeed > fMaxSpeed) {
				m_fMaxSpeed = fMaxSpeed;
			}
		} else if (fMaxSpeed < m_fMaxSpeed) {
			m_fMaxSpeed -= m_fMaxAccel;
			if (m_fMaxSpeed < fMaxSpeed) {
				m_fMaxSpeed = fMaxSpeed;
			}
		}

		float fSpeedLimit = m_fMaxSpeed;
		float fPrevSpeed = m_fSpeed;
		float fSpeed;

		// Near-zero input counts as none. Then the tank coasts, losing 10% a tick: 1.0, 0.9, 0.81.
		if (m_fMoveForce < 0.001f && m_fMoveForce > -0.001f) {
			fSpeed = fPrevSpeed * 0.9f;
		} else {
			fSpeed = fPrevSpeed + m_fMoveForce * m_fMaxAccel;
			if (fSpeed > fSpeedLimit) {
				fSpeed = fSpeedLimit;
			} else if (fSpeed < -fSpeedLimit) {
				fSpeed = -fSpeedLimit;
			}
			m_NitroDuration--;
			// Input is used up each tick, so doMove must be called every tick to keep driving.
			m_fMoveForce = 0.0f;
		}

		if (m_EngineSoundStream > 0) {
			float fAbsSpeed = (fSpeed < 0) ? -fSpeed : fSpeed;
			// Pitch runs from 0.3 at rest to 1.55 at nitro speed. It is only changed when it
			// drifts more than 0.1 from the last value set.
			float fRate = 0.3f + (fAbsSpeed / MAX_NITRO_SPEED) * 0.5f * 2.50f;
			float fDelta = m_fEngineSoundRate - fRate;
			if (fDelta < -0.1  || fDelta > 0.1f) {
				game.getApp().getAudioDevice().setPitch(m_EngineSoundStream, fRate);
				m_fEngineSoundRate = fRate;
			}
		}

		if (fSpeed < -0.001f || fSpeed > 0.001f) {
			float[] local = m_mLocal.e;
			// The tank moves along the local Y axis (elements 4..6), the same axis fire() uses as
			// its aim direction.
			local[12] += local[4] * fSpeed;
			local[13] += local[5] * fSpeed;
			local[14] += local[6] * fSpeed;
			onMoved();
			m_World.resolveCollisions(this);
		}
		m_fSpeed = fSpeed;

		// Runs before the fire loop so a minigun request made this tick fires on this tick.
		updateMiniGunner(tick);

		for (int i=0; i<FIRE_TOTAL; ++i) {
			if (m_bFire[i]) {
				fire(i);
				m_bFire[i] = false;
			}
		}

		for (int i=0; i<FIRE_TOTAL; ++i) {
			m_FireTimer[i]--;
		}
		return true;
	}

	/**
	 * Called for rendering the entity.
	 * @param job Job to put geometry in.
	 */
	@Override
	public void onRender(TanksSceneJob job) {
		if (m_LOD < 5) {
			float[] local = m_mLocal.e;
			if (job.m_Camera.isSphereInFrustum(local, m_Geom.m_fRadius)) {
				m_fTrackCoords += (m_fSpeed * TRACK_TEXCOORD_SPEED);
				// Reversing drives the coordinate below zero, so it wraps back into 0..1.
				if (m_fTrackCoords < 0.0f) { m_fTrackCoords += 1.0f; }
				job.pushTank(m_Model, m_LOD, m_fTrackCoords, 0.0f, local);
			}
			onRenderShadow(job);
		}
	}

	/**
	 * Called when the entity explodes.
	 */
	@Override
	public void onExplode() {
		super.onExplode();
		stopMiniGun();
		stopEngine();
	}

	/**
	 * Called when the entity is damaged.
	 * @param damage Damage amount.
	 */
	@Override
	public void onDamage(int damage) {
		if (isFlagEnabled(FLAG_ALIVE) && damage > 0) {
			// Vibration lasts 10 ms per damage point, kept between 50 and 500. Damage 20 gives 200
			// ms, a shake strength of 3.0 and a shake of 4, since damage / 10 is integer division.
			int dur = Math.min(500, Math.max(50, damage * 10));
			TankRecon game = m_World.getGame();
			float strenght = Math.min(25.0f, 1.0f + (damage / 40.0f) * 4.0f);
			game.startVibrate(dur);
			game.getActiveCamera().shake(damage / 10 + 2, strenght);
		}
		super.onDamage(damage);
	}

	/**
	 * Called if hit by bullet.
	 * @param bullet Bullet.
	 * @param damage Bullet damage.
	 */
	@Override
	public void onHitByBullet(Bullet bullet, int damage) {
		// The bullet loses FLAG_EXPLODE_PARTICLES before the base class handles the hit.
		bullet.clearFlags(FLAG_EXPLODE_PARTICLES);
		super.onHitByBullet(bullet, damage);
	}

	/**
	 * Load entity definitions.
	 * @param game Reference to game instance.
	 * @param stream Stream to load from.
	 * @throws IOException
	 */
	public static Define[] loadDefines(TankRecon game, BinaryReader stream) throws IOException {
		// These values are read in stream order, so the read order is the file format.
		MAX_AMMO_MISSILES = stream.readInt();
		MAX_AMMO_QUICKSHOT = stream.readInt();
		MAX_AMMO_MINI_GUNNER = stream.readInt();
		MAX_RAPID_FIRE_SHOTS = stream.readInt();
		// Speeds are stored per second and converted to per-tick values here.
		MAX_REGUALR_SPEED = TankRecon.PerSecond2PerTick(stream.readFloat());
		MAX_NITRO_SPEED = TankRecon.PerSecond2PerTick(stream.readFloat());
		TRACK_TEXCOORD_SPEED = stream.readFloat();
		MAX_AMMO = new int[FIRE_TOTAL];
		MAX_AMMO[FIRE_SHELL] = Integer.MAX_VALUE;
		MAX_AMMO[FIRE_MISSILE] = MAX_AMMO_MISSILES;
		MAX_AMMO[FIRE_SHELL_QUICKSHOT] = MAX_AMMO_QUICKSHOT;
		MAX_AMMO[FIRE_MINI_GUNNER] = MAX_AMMO_MINI_GUNNER;
		int numTypes = stream.readInt();
		TypeDefs = new Define[numTypes];
		for (int i=0; i<numTypes; ++i) {
			Define define = new Define();
			define.load(game, stream);
			// Slots are filled by each definition's own type, not by i. Types must be unique and
			// below numTypes, or a slot stays null.
			TypeDefs[define.type] = define;
		}
		return TypeDefs;
	}

	/**
	 * Get number of entity type definitions.
	 * @return Number of definitions.
	 */
	public static int getNumDefines () {
		return TypeDefs.length;
	}

	/**
	 * Get entity definition.
	 * @param type Entity type.
	 * @return Entity definition.
	 */
	public static Define getDefine (int type) {
		return TypeDefs[type];
	}

	/** Get entity type from name.
	 * @param name Entity name.
	 * @return Type or -1 if not found.
	 */
	public static int typeFromName(String name) {
		// Returns the array index, which equals the type because of how loadDefines fills the
		// array.
		for (int i=0; i<TypeDefs.length; ++i) {
			if (name.equals(TypeDefs[i].typeName)) {
				return i;
			}
		}
		return -1;
	}
}
