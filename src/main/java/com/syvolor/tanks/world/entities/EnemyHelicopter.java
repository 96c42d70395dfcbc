/*
 * Flies a helicopter enemy as a per-tick state machine that sets target thrust, heading and
 * altitude, then integrates a damped velocity with gravity, a PID-driven lift and push-away
 * steering. onSpawn resets all flight state and parks the craft in STATE_DUMB; setTarget starts
 * the chase. Each onUpdate measures the target offset once, lets the current state's handler pick
 * goals and transitions, then applies the shared physics. Per-type Define records, each holding
 * one StateDef per state, come from the static TypeDefs table, which loadDefines must fill before
 * any helicopter spawns or loads.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.utils.PIDCntrl;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class EnemyHelicopter extends Enemy {
    /**
     * State ids double as indexes into Define.states, so STATE_TOTAL must stay equal to the number
     * of states and to the count Define.load reads per type.
     */
    public static final int STATE_DUMB = 0;
    public static final int STATE_CHASE = 1;
    public static final int STATE_ATTACK = 2;
    public static final int STATE_CIRCLE = 3;
    public static final int STATE_RETREAT = 4;
    public static final int STATE_TOTAL = 5;

    private static Define[] TypeDefs;
    /**
     * Scratch matrix and vectors shared by every helicopter, so updates must run one at a time.
     */
    private static Matrix4f mRot = new Matrix4f();
    private static Vector3f vTmp0 = new Vector3f();
    private static Vector3f vTmp1 = new Vector3f();

    private Define m_DefineBase;
    // ATTACK
    private Define m_DefineAttack;
    /**
     * Minimum z, taken from the geometry's third extent; onUpdate clamps the position to it after
     * collisions.
     */
    private float m_fLowestGroundPos;
    private float m_fDesiredRangeMax;
    private float m_fDesiredRangeMin;
    private float m_fDesiredAltitude;
    /**
     * Direction the thrust pushes, which can differ from the facing; circling offsets it sideways
     * while the nose stays on the target.
     */
    private float m_fDesiredThrustHeading;
    private float m_fAvoidRange;
    private float m_fThrust;
    private float m_fThrustHeading;
    /**
     * Altitude controller fed with the height error each tick; each state retunes it from its
     * StateDef.liftPID gains and clears it.
     */
    private PIDCntrl m_LiftPID = new PIDCntrl(2);
    private Vector3f m_vVelocity = new Vector3f();
    private float m_fCircleMod;
    private float m_fPitchMod;
    private float m_fPropellerRot;

    /**
     * Tuning for the current state, refreshed by changeState and onLoadGame so it always matches
     * m_State.
     */
    private StateDef m_StateDef;

    private float m_fDesiredThrust;
    /**
     * Target minus own position, refreshed at the start of each active onUpdate; the distance
     * fields below cover only the x and y parts.
     */
    private float[] m_vDiffTarget = new float[3];
    private float m_fTargetSqrDist;
    private float m_fTargetDist;

    public EnemyHelicopter(World world, int id) {
        super(world, id);
    }


    @Override
    public void onSpawn(int type) {
        onSpawn(TypeDefs[type]);
    }

    protected void onSpawn(Define define) {
        super.onSpawn(define);
        m_DefineBase = define;
        // Requires a define named typeName plus "_ATTACK"; if typeFromName finds none it returns
        // -1 and this index throws.
        m_DefineAttack = TypeDefs[typeFromName(define.typeName + "_ATTACK")];

        m_fLowestGroundPos = getGeom().getExtents()[2];

        m_fDesiredRangeMax = 0;
        m_fDesiredRangeMin = 0;
        m_fDesiredAltitude = 0;
        m_fDesiredThrustHeading = 0;
        m_fAvoidRange = 0;

        m_fThrust = 0;
        m_fDesiredThrust = 0;
        m_fThrustHeading = 0;
        m_vVelocity.x = m_vVelocity.y = m_vVelocity.z = 0;
        m_fCircleMod = 0;
        m_fPitchMod = 0;
        m_fPropellerRot = 0;

        m_LiftPID.clear();
        m_LiftPID.tune(0.1f, 0, 0);

        // A spawned helicopter stays idle until setTarget switches it to STATE_CHASE.
        changeState(STATE_DUMB);
    }

    @Override
    public void onSaveGame(BinaryWriter stream) throws IOException {
        super.onSaveGame(stream);

        // The write order here must match the read order in onLoadGame field for field. Defines
        // are stored by type id, not by content.
        stream.writeInt(m_DefineBase.type);
        stream.writeInt(m_DefineAttack.type);
        stream.writeFloat(m_fLowestGroundPos);
        stream.writeFloat(m_fDesiredRangeMax);
        stream.writeFloat(m_fDesiredRangeMin);
        stream.writeFloat(m_fDesiredAltitude);
        stream.writeFloat(m_fDesiredThrustHeading);
        stream.writeFloat(m_fAvoidRange);
        stream.writeFloat(m_fThrust);
        stream.writeFloat(m_fThrustHeading);
        m_LiftPID.onSaveGame(stream);
        m_vVelocity.write(stream);
        stream.writeFloat(m_fCircleMod);
        stream.writeFloat(m_fPitchMod);

        stream.writeFloat(m_fDesiredThrust);
        stream.write(m_vDiffTarget);
        stream.writeFloat(m_fTargetSqrDist);
        stream.writeFloat(m_fTargetDist);
    }

    @Override
    public void onLoadGame(TankRecon game, BinaryReader stream) throws IOException {
        super.onLoadGame(game, stream);

        // The active define is rebuilt from the saved type, so an attack-mode helicopter keeps its
        // attack define after loading.
        m_Define = TypeDefs[m_Type];
        m_DefineBase = TypeDefs[stream.readInt()];
        m_DefineAttack = TypeDefs[stream.readInt()];
        m_fLowestGroundPos = stream.readFloat();
        m_fDesiredRangeMax = stream.readFloat();
        m_fDesiredRangeMin = stream.readFloat();
        m_fDesiredAltitude = stream.readFloat();
        m_fDesiredThrustHeading = stream.readFloat();
        m_fAvoidRange = stream.readFloat();
        m_fThrust = stream.readFloat();
        m_fThrustHeading = stream.readFloat();
        m_LiftPID.onLoadGame(game, stream);
        m_vVelocity.read(stream);
        m_fCircleMod = stream.readFloat();
        m_fPitchMod = stream.readFloat();

        m_fDesiredThrust = stream.readFloat();
        stream.read(m_vDiffTarget);
        m_fTargetSqrDist = stream.readFloat();
        m_fTargetDist = stream.readFloat();
        // Rebuilt from the define's states table instead of being saved.
        m_StateDef = ((Define)getDefine()).states[m_State];
    }

    @Override
    public void setTarget(Entity target) {
        super.setTarget(target);

        // Sets m_fSpeed to the maximum, which onRender uses to spin the propeller.
        m_fSpeed = m_fMaxSpeed;
        changeState(STATE_CHASE);
    }

    @Override
    public void changeState(int state) {
        super.changeState(state);
        // Keeps m_StateDef aligned with the new state so the handlers read the right tuning.
        m_StateDef = ((Define)getDefine()).states[m_State];
    }

    @Override
    public Vector3f getVelocity() {
        return m_vVelocity;
    }

    private void onUpdateChase(Define define) {
        m_fDesiredHeading = MathUtils.VecToHeading(m_vDiffTarget[0], m_vDiffTarget[1]);
        m_fDesiredThrustHeading = m_fDesiredHeading;

        // The setup block runs only on the update where m_StateTick is zero; later ticks keep the
        // goals set here.
        if (m_StateTick == 0) {
            m_fDesiredThrust = m_StateDef.maxThrust;
            m_fMaxAccel = m_StateDef.accelThrust;
            m_fDesiredAltitude = m_StateDef.altitude;
            m_fDesiredRangeMin = m_StateDef.rangeMin;
            m_fAvoidRange = m_StateDef.avoidRange;
            m_fPitchMod = 20.0f;
            m_LiftPID.tune(m_StateDef.liftPID);
            m_LiftPID.clear();
        }

        // Chase ends inside this state's rangeMin. The attack state then uses its own min and max
        // range, which gives it a band in which to hover.
        if (m_fTargetDist < m_fDesiredRangeMin) {
            changeState(STATE_ATTACK);
            return;
        }
    }

    private void onUpdateAttack(int tick, Define define) {
        m_fDesiredHeading = MathUtils.VecToHeading(m_vDiffTarget[0], m_vDiffTarget[1]);
        m_fDesiredThrustHeading = m_fDesiredHeading;

        if (m_StateTick == 0) {
            // Swaps in the attack define for the rest of the attack; onUpdateCircle swaps the base
            // define back.
            m_Define = m_DefineAttack;

            m_fDesiredThrust = m_StateDef.maxThrust;
            m_fDesiredAltitude = m_StateDef.altitude;
            m_fDesiredRangeMax = m_StateDef.rangeMax;
            m_fDesiredRangeMin = m_StateDef.rangeMin;
            m_fAvoidRange = m_StateDef.avoidRange;
            m_fPitchMod = 15.0f;
            m_LiftPID.tune(m_StateDef.liftPID);
            m_LiftPID.clear();
        }

        // Too far sends it back to chase, too close zeroes thrust and starts circling.
        if (m_fTargetDist > m_fDesiredRangeMax) {
            changeState(STATE_CHASE);
            return;
        } else if (m_fTargetDist < m_fDesiredRangeMin) {
            m_fDesiredThrust = 0;
            changeState(STATE_CIRCLE);
            return;
        }

        // Fires only after more than fireDelayTicks since the last shot and while the nose is
        // within 10 degrees of the target bearing.
        if (tick - m_LastFireTick > define.fireDelayTicks) {
            if (MathUtils.HeadingDiff(getHeading(), m_fDesiredHeading) < 10.0f) {
                shootTarget(tick, m_mLocal);
            }
        }
    }

    private void onUpdateCircle(int tick, Define define) {
        m_fDesiredHeading = MathUtils.VecToHeading(m_vDiffTarget[0], m_vDiffTarget[1]);

        if (m_StateTick == 0) {
            m_Define = m_DefineBase;

            // Circle duration is drawn once, in ticks, between secsMin and secsMax seconds;
            // reaching it starts a retreat.
            m_StateTimer = m_World.randSecondsInTicks(m_StateDef.secsMin, m_StateDef.secsMax);
            m_fDesiredThrust = m_StateDef.maxThrust;
            m_fDesiredAltitude = m_StateDef.altitude;
            m_fAvoidRange = m_StateDef.avoidRange;
            m_fPitchMod = 5.0f;
            m_LiftPID.tune(m_StateDef.liftPID);
            m_LiftPID.clear();
        }

        RandomMT rand = m_World.getRand();


        // A nextInt(0, 100) draw below 5 clears the lift PID's accumulated state. Every 60 state
        // ticks the sideways offset is re-picked from rand.nextSign() scaled by 90.
        if (rand.nextInt(0, 100) < 5) {
            m_LiftPID.clear();
        }
        if (m_StateTick % 60 == 0) {
            m_fCircleMod = rand.nextSign() * 90;
        }

        if (m_StateTick >= m_StateTimer) {
            changeState(STATE_RETREAT);
            return;
        }

        // The nose keeps tracking the target while thrust points 90 degrees off it, so the craft
        // strafes around the target.
        m_fDesiredThrustHeading = MathUtils.NormalizeHeading(m_fDesiredHeading + m_fCircleMod);

        // Once the target is beyond the bullet's squared range, circling gives way to attacking
        // again.
        if (m_fTargetSqrDist > Bullet.getDefine(define.bulletType).fMaxSqrRange) {
            changeState(STATE_ATTACK);
            return;
        }

        if (tick - m_LastFireTick > define.fireDelayTicks) {
            if (MathUtils.HeadingDiff(getHeading(), m_fDesiredHeading) < 10.0f) {
                shootTarget(tick, m_mLocal);
            }
        }
    }

    private void onUpdateRetreat(Define define) {
        // Holds its current heading and thrusts along it until the timer sends it back to chase.
        m_fDesiredHeading = getHeading();
        m_fDesiredThrustHeading = m_fDesiredHeading;

        if (m_StateTick == 0) {
            m_StateTimer = m_World.randSecondsInTicks(m_StateDef.secsMin, m_StateDef.secsMax);
            m_fDesiredThrust = m_StateDef.maxThrust;
            m_fDesiredAltitude = m_StateDef.altitude;
            m_fAvoidRange = m_StateDef.avoidRange;
            m_fPitchMod = 20.0f;
            m_LiftPID.tune(m_StateDef.liftPID);
            m_LiftPID.clear();

        }


        if (m_StateTick >= m_StateTimer) {
            changeState(STATE_CHASE);
            return;
        }
    }

    @Override
    public boolean onUpdate(int tick) {
        if (!super.onUpdate(tick)) {
            return false;
        }

        // An idle helicopter skips all movement; the code past this point needs m_Target to be
        // set.
        if (m_State == STATE_DUMB) {
            return true;
        }
        m_StateTick++;

        // Horizontal velocity keeps 96 percent each tick and z loses 0.21, so with no thrust a
        // speed of 1.0 drops to about 0.96 and then 0.92.
        m_vVelocity.x *= 0.96f;
        m_vVelocity.y *= 0.96f;
        m_vVelocity.z -= 0.21f;

        float[] vTarget = m_Target.getLocal().e;
        float[] vSelfPos = m_mLocal.e;

        // Entries 12 to 14 of the local matrices hold the translation, here used as world
        // positions.
        m_vDiffTarget[0] = vTarget[12] - vSelfPos[12];
        m_vDiffTarget[1] = vTarget[13] - vSelfPos[13];
        m_vDiffTarget[2] = vTarget[14] - vSelfPos[14];
        m_fTargetSqrDist = m_vDiffTarget[0] * m_vDiffTarget[0] + m_vDiffTarget[1] * m_vDiffTarget[1];
        m_fTargetDist = FastMath.sqrtf(m_fTargetSqrDist);

        Define define = (Define)getDefine();

        switch (m_State) {
            case STATE_CHASE:
                onUpdateChase(define);
                break;
            case STATE_ATTACK:
                onUpdateAttack(tick, define);
                break;
            case STATE_CIRCLE:
                onUpdateCircle(tick, define);
                break;
            case STATE_RETREAT:
                onUpdateRetreat(define);
                break;
        }

        World world = m_World;

        // Terrain avoidance fills vAvoid and reports whether it adjusted anything; the entity push
        // below adds to the same vector.
        boolean bAdjusted = world.getWorldGrid().avoidWorld(vSelfPos, vAvoid, m_fAvoidRange, getCollideMask());

        Entity[] entities = world.getTempCollideList();
        int count = world.gatherEntities(vSelfPos[12], vSelfPos[13], m_Geom.m_fRadius + m_fAvoidRange, entities);

        for (int i = 0; i < count; ++i) {
            Entity ent = entities[i];
            if (ent == this) {
                continue;
            }
            float[] vEntPos = ent.getLocal().e;
            float x = vSelfPos[12] - vEntPos[12];
            float y = vSelfPos[13] - vEntPos[13];
            float len = FastMath.sqrtf(x*x + y*y);
            // Coincident centres have no push direction and are skipped to avoid dividing by zero.
            if (len <= 0) {
                continue;
            }
            // distance to the other entity's edge
            float gap = len - ent.getGeom().getRadius2d();
            // Push grows from 0 at avoidRange to 1 when touching or overlapping. For example,
            // avoidRange 10 and gap 4 give 1 - 0.4 = 0.6, scaled to 0.06 along the unit vector
            // away from the other entity.
            if (gap < m_fAvoidRange) {
                float push = 1.0f;
                if (gap > 0) {
                    push = 1.0f - gap / m_fAvoidRange;
                }
                x /= len;
                y /= len;
                push *= 0.1f;
                vAvoid[0] += x * push;
                vAvoid[1] += y * push;
                bAdjusted = true;
            }
        }

        if (bAdjusted) {
            m_vVelocity.x += vAvoid[0];
            m_vVelocity.y += vAvoid[1];
        }

        // The position is copied out before loadAxisAngle rebuilds m_mLocal from the heading, then
        // written back from these copies plus velocity.
        float oldPosx = vSelfPos[12];
        float oldPosy = vSelfPos[13];
        float oldPosz = vSelfPos[14];
        float fNewHeading = MathUtils.TurnToHeading(getHeading(), m_fDesiredHeading, m_fMaxTurnRate);

        m_mLocal.loadAxisAngle(0, 0, 1, FastMath.toRadians(-fNewHeading));

        Vector3f vDir = vTmp0;
        Vector3f vRight = vTmp1;

        // Thrust ramps up by accelThrust per tick but drops ten times faster, clamped at the goal.
        // For example, accel 0.05 takes 6 ticks from 0 to 0.3, but a single tick from 0.3 back
        // down to 0.
        if (m_fDesiredThrust > m_fThrust) {
            m_fThrust += m_StateDef.accelThrust;
            if (m_fThrust > m_fDesiredThrust) {
                m_fThrust = m_fDesiredThrust;
            }
        } else if (m_fDesiredThrust < m_fThrust) {
            m_fThrust -= m_StateDef.accelThrust * 10;
            if (m_fThrust < m_fDesiredThrust) {
                m_fThrust = m_fDesiredThrust;
            }
        }

        // Thrust direction turns toward its goal no faster than the body's max turn rate.
        m_fThrustHeading = MathUtils.TurnToHeading(m_fThrustHeading, m_fDesiredThrustHeading, m_fMaxTurnRate);

        MathUtils.HeadingToVec(m_fThrustHeading, vDir);
        Vector3f.scale(vDir, m_fThrust, vDir);
        Vector3f.add(m_vVelocity, vDir, m_vVelocity);

        // limit speed
        vRight.set(m_vVelocity);

        // Speed above m_fMaxSpeed is clamped by rescaling the unit direction. For example, a
        // magnitude of 5 with a max of 3 becomes 3 in the same direction.
        float fVelMag = vRight.getMag();
        if (fVelMag != 0) {
            vRight.x /= fVelMag;
            vRight.y /= fVelMag;
            vRight.z /= fVelMag;

            if (fVelMag > m_fMaxSpeed) {
                fVelMag = m_fMaxSpeed;
                Vector3f.scale(vRight, fVelMag, m_vVelocity);
            }

            // Tilts the body about the axis perpendicular to travel and up, by speed times
            // m_fPitchMod degrees. For example, 0.5 times 20 gives a 10 degree pitch.
            Vector3f.cross(vRight, MathUtils.vUP, vRight);
            mRot.loadAxisAngle(vRight.x, vRight.y, vRight.z, FastMath.toRadians(-fVelMag * m_fPitchMod));
            Matrix4f.mul(mRot, m_mLocal, m_mLocal);
        }

        // The PID works on absolute z error. Its output is clamped to plus or minus maxLift before
        // it is added to vertical velocity, so a maxLift of 0.3 caps an output of 0.8 at 0.3.
        float fLiftDiff = m_fDesiredAltitude - oldPosz;

        fLiftDiff = m_LiftPID.update(fLiftDiff);
        m_vVelocity.z += MathUtils.clamp(fLiftDiff, -define.maxLift, define.maxLift);

        vSelfPos[12] = oldPosx + m_vVelocity.x;
        vSelfPos[13] = oldPosy + m_vVelocity.y;
        vSelfPos[14] = oldPosz + m_vVelocity.z;

        onMoved();

        world.resolveCollisions(this);

        // The floor clamp runs after collision resolution. It changes only the translation, so
        // only the inverse-local flag is marked dirty.
        if (vSelfPos[14] < m_fLowestGroundPos) {
            vSelfPos[14] = m_fLowestGroundPos;
            onMoved(FLAG_DIRTY_INVLOCAL);
        }

        return true;
    }

    @Override
    public void onRender(TanksSceneJob sceneJob) {
        // LOD 5 and above draws nothing, not even the shadow.
        if (m_LOD >= 5) {
            return;
        }

        float[] vSelfPos = m_mLocal.e;

        if (sceneJob.m_Camera.isSphereInFrustum(vSelfPos, m_Geom.m_fRadius)) {
            // The propeller angle advances only while the craft is in view and is kept below 360
            // by one subtraction per frame.
            m_fPropellerRot += m_fSpeed * 50;
            if (m_fPropellerRot > 360) {
                m_fPropellerRot -= 360;
            }

            sceneJob.pushTank(m_Model, m_LOD, 0, m_fPropellerRot, vSelfPos);
        }

        onRenderShadow(sceneJob);
    }

    /**
     * Per-state flight tuning; liftPID holds three PID gains.
     */
    public static class StateDef {
        public float maxThrust;
        public float accelThrust;
        public float altitude;
        public float avoidRange;
        public float rangeMin;
        public float rangeMax;
        public float secsMin;
        public float secsMax;
        public float[] liftPID = new float[3];
    }

    public static class Define extends Enemy.Define {
        public float maxLift;
        /**
         * One entry per state, indexed by the STATE_ constants.
         */
        public StateDef[] states = new StateDef[STATE_TOTAL];


        @Override
        public void load(TankRecon game, BinaryReader stream) throws IOException {
            super.load(game, stream);

            maxLift = stream.readFloat();

            // The stream must hold exactly STATE_TOTAL records per type, each with the fields in
            // this order.
            for (int s = 0; s < STATE_TOTAL; ++s) {
                StateDef def = new StateDef();
                def.maxThrust = stream.readFloat();
                def.accelThrust = stream.readFloat();
                def.altitude = stream.readFloat();
                def.avoidRange = stream.readFloat();
                def.rangeMin = stream.readFloat();
                def.rangeMax = stream.readFloat();
                def.secsMin = stream.readFloat();
                def.secsMax = stream.readFloat();
                stream.read(def.liftPID);
                states[s] = def;
            }
        }
    }

    public static Entity.Define[] loadDefines(TankRecon game, BinaryReader stream) throws IOException {
        int numTypes = stream.readInt();

        // The table is replaced wholesale; each define lands at its own type id, so ids must lie
        // in 0..numTypes-1.
        TypeDefs = new Define[numTypes];


        for (int i = 0; i < numTypes; ++i) {
            Define define = new Define();
            define.load(game, stream);
            TypeDefs[define.type] = define;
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
     * Linear search by exact name; returns -1 when no define matches.
     */
    public static int typeFromName(String name) {
        for (int i = 0; i < TypeDefs.length; ++i) {
            if (name.equals(TypeDefs[i].typeName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getRTTI() {
        return RTTI_ENEMY_HELICOPTER;
    }
}
