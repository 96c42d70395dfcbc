/*
 * Keeps a camera's perspective settings, its local, world, view and projection matrices, and six
 * normalized frustum planes used for culling. Each onUpdate first advances any transition, which
 * slerps the rotation and lerps the position in the local matrix. It then rebuilds the world
 * matrix through the overridable cleanWorld, tilts it for an active shake, derives the view matrix
 * from the world matrix, and derives the planes from projection times view. Frustum setters
 * rebuild the projection at once, but view and planes only refresh on the next onUpdate or clean.
 * Save and load stream the same fields in one fixed order.
 */
package com.syvolor.tanks.world.cameras;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.Quaternionf;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.utils.Plane;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class Camera {
	/**
	 * Indices into m_Planes, also used by getPlane. A positive distance from any plane means the
	 * point is on the inner side.
	 */
	public static final int Plane_Near		= 0;
	public static final int Plane_Left		= 1;
	public static final int Plane_Right		= 2;
	public static final int Plane_Far		= 3;
	public static final int Plane_Top		= 4;
	public static final int Plane_Bottom	= 5;
	public static final int Plane_TOTAL		= 6;
	
	/**
	 * Results of cullSphere, ordered from fully outside to fully inside.
	 */
	public static final int Cull_Outside	= -1;
	public static final int Cull_Intersect	= 0;
	public static final int Cull_Inside		= 1;

	private String m_Name;
	
	private float m_fFOV;						// Field of view
	private float m_fAspect;					// Aspect ratio
	private float m_fNear;						// Distance to near clipping plane
	private float m_fFar;						// Distance to far clipping plane
	
	protected Matrix4f m_mLocal = new Matrix4f();			// Transformation from local to parent space
	protected Matrix4f m_mWorld = new Matrix4f();			// Transformation from local to world space (where the camera is at a given moment in time)
	private Matrix4f m_mView = new Matrix4f();				// Transformation from world to view space
	/**
	 * Perspective projection, rebuilt only by makeProjection from the four settings above.
	 */
	private Matrix4f m_mProj = new Matrix4f();
	/**
	 * Projection times view. cleanPlanes refreshes it and extracts the planes from it, and
	 * pointSpriteScreenSizeRatio projects with it.
	 */
	private Matrix4f m_mViewProj = new Matrix4f();
	private Plane[] m_Planes = new Plane[Plane_TOTAL];		// View frustrum
	
	/**
	 * True while onUpdate is interpolating m_mLocal from m_mSrc to m_mDst.
	 */
	private boolean m_bTransition;
	
	/**
	 * Shake ticks left. onUpdate decrements it on every call, so it drops below zero when idle,
	 * and only a value above zero means a shake is running.
	 */
	private int m_ShakeTicks;
	private float m_fShakeMag;
	private Matrix4f m_mShake = new Matrix4f();
	
	/**
	 * Transition endpoints and progress from 0 to 1. m_q0 and m_q1 hold the endpoint rotations and
	 * m_q2 the slerp result.
	 */
	private Matrix4f m_mSrc = new Matrix4f();
	private Matrix4f m_mDst = new Matrix4f();
	private float m_fLerp;
	private Quaternionf m_q0 = new Quaternionf();
	private Quaternionf m_q1 = new Quaternionf();
	private Quaternionf m_q2 = new Quaternionf();
	
	/**
	 * Scratch vectors reused by cleanView and onUpdate, so no vectors are allocated per frame.
	 */
	private Vector3f m_vRight = new Vector3f();
	private Vector3f m_vFwd = new Vector3f();
	private Vector3f m_vPos = new Vector3f();
	private Vector3f m_vUp = new Vector3f();
	private Vector3f m_vAt = new Vector3f();
	
	protected TankRecon m_Game;
	
	// Constructor
	public Camera(TankRecon game, String name) {
		m_Game = game;
		m_Name = name;
		
		for (int i=0; i < Plane_TOTAL; i++) {
			m_Planes[i] = new Plane();
		}
	}

	/**
	 * Fills m_mProj column-major, so e[12..15] is the last column, with the standard glFrustum
	 * perspective matrix for the near-plane box l..r, b..t at distance n and far distance f. Equal
	 * bounds (r==l, t==b or f==n) give infinite or NaN entries.
	 */
	private void setFrustum(float l, float r, float b, float t, float n, float f) {
		float[] m = m_mProj.e;
		
		m[0] = (2*n)/(r-l);					m[4] = 0;							m[8] = (r+l)/(r-l);					m[12] = 0;
		m[1] = 0;							m[5] = (2*n)/(t-b);					m[9] = (t+b)/(t-b);					m[13] = 0;
		m[2] = 0;							m[6] = 0;							m[10] = -(f+n)/(f-n);					m[14] = (-2*f*n)/(f-n);
		m[3] = 0;							m[7] = 0;							m[11] = -1;							m[15] = 0;
	}

	/**
	 * The near plane's half height is n·tan(FOV/2), and its half width is that times the aspect.
	 * For example, FOV 90, aspect 1.5 and n 1 give b..t of -1..1 and l..r of -1.5..1.5.
	 */
	private void setPerspective(float fVFOV, float fAspect, float n, float f) {
		float fOverDist = n*FastMath.tanf(FastMath.toRadians(fVFOV/2));
		setFrustum(-fOverDist * fAspect, fOverDist * fAspect, -fOverDist, fOverDist, n, f);
	}
	
	/**
	 * Called by every frustum setter and by loading, so the projection always matches the current
	 * FOV, aspect, near and far.
	 */
	protected void makeProjection() {
		setPerspective(m_fFOV, m_fAspect, m_fNear, m_fFar);
	}
	
	/**
	 * With no parent, world equals local. Subclasses override this to follow an entity or replace
	 * the rule.
	 */
	protected void cleanWorld() {
		m_mWorld.set(m_mLocal);
	}
	
	/**
	 * Reads the world columns as right, forward, up and position, so the camera looks along its
	 * local +y with +z up. The look-at target is one forward unit past the position.
	 */
	protected void cleanView() {
		m_mWorld.getColumn(0, m_vRight);
		m_mWorld.getColumn(1, m_vFwd);
		m_mWorld.getColumn(2, m_vUp);
		m_mWorld.getColumn(3, m_vPos);
		
		Vector3f.add(m_vPos, m_vFwd, m_vAt);
		
		m_mView.loadCameraLookAt(m_vPos, m_vAt, m_vUp);
	}
	
	/**
	 * Each plane is the last row of projection times view plus or minus one of the other rows. The
	 * matrix is column-major, so the last row is e[3], e[7], e[11], e[15]. This needs m_mView to
	 * be current, so it runs after cleanView.
	 */
	protected void cleanPlanes() {
		Matrix4f.mul(m_mProj, m_mView, m_mViewProj);
		float[] m = m_mViewProj.e;
		float[] p;
		
		p = m_Planes[Plane_Left].e;
		p[0] = m[3] + m[0];
		p[1] = m[7] + m[4];
		p[2] = m[11] + m[8];
		p[3] = m[15] + m[12];
		
		p = m_Planes[Plane_Right].e;
		p[0] = m[3] - m[0];
		p[1] = m[7] - m[4];
		p[2] = m[11] - m[8];
		p[3] = m[15] - m[12];
		
		p = m_Planes[Plane_Top].e;
		p[0] = m[3] - m[1];
		p[1] = m[7] - m[5];
		p[2] = m[11] - m[9];
		p[3] = m[15] - m[13];
		
		p = m_Planes[Plane_Bottom].e;
		p[0] = m[3] + m[1];
		p[1] = m[7] + m[5];
		p[2] = m[11] + m[9];
		p[3] = m[15] + m[13];
		
		p = m_Planes[Plane_Near].e;
		p[0] = m[3] + m[2];
		p[1] = m[7] + m[6];
		p[2] = m[11] + m[10];
		p[3] = m[15] + m[14];
		
		p = m_Planes[Plane_Far].e;
		p[0] = m[3] - m[2];
		p[1] = m[7] - m[6];
		p[2] = m[11] - m[10];
		p[3] = m[15] - m[14];
		
		// Normalizing the normal makes p·(x,y,z)+p[3] a distance in world units, which cullSphere
		// and isSphereInFrustum compare with a radius.
		for (int i=0; i < Plane_TOTAL; i++) {
			p = m_Planes[i].e;
			float fDist = FastMath.sqrtf(p[0]*p[0] + p[1]*p[1] + p[2]*p[2]);
			p[0] /= fDist;
			p[1] /= fDist;
			p[2] /= fDist;
			p[3] /= fDist;
		}
	}
	
	/**
	 * The order matters: the view is read from the world matrix, and the planes from the view.
	 */
	protected void clean() {
		cleanWorld();
		cleanView();
		cleanPlanes();
	}
	
	/**
	 * onLoadGame reads these fields back in exactly this order, so any change must be made in both
	 * methods. The name, the game and the quaternions are not written.
	 */
	public void onSaveGame(BinaryWriter writer) throws IOException {
		writer.writeFloat(m_fFOV);
		writer.writeFloat(m_fAspect);
		writer.writeFloat(m_fNear);
		writer.writeFloat(m_fFar);
		writer.writeMatrix4x3f(m_mProj);
		writer.writeMatrix4x3f(m_mLocal);
		for (int i=0; i < m_Planes.length; i++) {
			writer.write(m_Planes[i].e);
		}
		writer.writeMatrix4x3f(m_mWorld);
		writer.writeMatrix4x3f(m_mView);
		writer.writeMatrix4x3f(m_mViewProj);
		
		writer.writeInt(m_ShakeTicks);
		writer.writeFloat(m_fShakeMag);
		writer.writeMatrix4x3f(m_mShake);
		
		writer.writeBoolean(m_bTransition);
		writer.writeFloat(m_fLerp);
		writer.writeMatrix4x3f(m_mSrc);
		writer.writeMatrix4x3f(m_mDst);
	}
	
	/**
	 * The quaternions are rebuilt from the loaded endpoints. makeProjection then overwrites the
	 * loaded m_mProj from the four loaded settings.
	 */
	public void onLoadGame(TankRecon game, BinaryReader reader) throws IOException {
		m_fFOV = reader.readFloat();
		m_fAspect = reader.readFloat();
		m_fNear = reader.readFloat();
		m_fFar = reader.readFloat();
		reader.readMatrix4x3f(m_mProj);
		reader.readMatrix4x3f(m_mLocal);
		for (int i=0; i < m_Planes.length; i++) {
			reader.read(m_Planes[i].e);
		}
		reader.readMatrix4x3f(m_mWorld);
		reader.readMatrix4x3f(m_mView);
		reader.readMatrix4x3f(m_mViewProj);
		
		m_ShakeTicks = reader.readInt();
		m_fShakeMag = reader.readFloat();
		reader.readMatrix4x3f(m_mShake);
		
		m_bTransition = reader.readBoolean();
		m_fLerp = reader.readFloat();
		reader.readMatrix4x3f(m_mSrc);
		reader.readMatrix4x3f(m_mDst);
		MathUtils.QuatFromMatrix(m_mSrc.e, m_q0);
		MathUtils.QuatFromMatrix(m_mDst.e, m_q1);
		
		makeProjection();
	}
	
	public String getName() {
		return m_Name;
	}
	
	public float getFOV() {
		return m_fFOV;
	}
	
	/**
	 * Each setter rebuilds only the projection, so the planes keep the old frustum until the next
	 * onUpdate or clean.
	 */
	public void setFOV(float fFOV) {
		m_fFOV = fFOV;
		makeProjection();
	}
	
	public float getAspect() {
		return m_fAspect;
	}
	
	public void setAspect(float fAspect) {
		m_fAspect = fAspect;
		makeProjection();
	}
	
	public float getNear() {
		return m_fNear;
	}
	
	public void setNear(float fNear) {
		m_fNear = fNear;
		makeProjection();
	}
	
	public float getFar() {
		return m_fFar;
	}
	
	public void setFar(float fFar) {
		m_fFar = fFar;
		makeProjection();
	}
	
	public Matrix4f getLocal() {
		return m_mLocal;
	}
	
	/**
	 * Copies the matrix and refreshes the world matrix; view and planes wait for the next onUpdate
	 * or clean.
	 */
	public void setLocal(Matrix4f mLocal) {
		m_mLocal.set(mLocal);
		cleanWorld();
	}
	
	/**
	 * Starts a transition from the current local matrix. m_mLocal itself changes only as onUpdate
	 * advances m_fLerp.
	 */
	public void setTransition(Matrix4f mDest) {
		m_bTransition = true;
		m_fLerp = 0;
		m_mSrc.set(m_mLocal);
		m_mDst.set(mDest);
		MathUtils.QuatFromMatrix(m_mSrc.e, m_q0);
		MathUtils.QuatFromMatrix(m_mDst.e, m_q1);
	}
	
	public boolean isTransitioning() {
		return m_bTransition;
	}
	
	public Matrix4f getWorld() {
		return m_mWorld;
	}
	
	public Matrix4f getViewMatrix() {
		return m_mView;
	}
	
	public Matrix4f getProjMatrix() {
		return m_mProj;
	}
	
	/**
	 * iPlane is a Plane_* index. The plane object held by the camera is returned, so it reflects
	 * later updates.
	 */
	public Plane getPlane(int iPlane) {
		return m_Planes[iPlane];
	}
	
	public void copyFrustumAttributes(Camera copy) {
		m_fFOV = copy.getFOV();
		m_fAspect = copy.getAspect();
		m_fNear = copy.getNear();
		m_fFar = copy.getFar();
		makeProjection();
	}
	
	/**
	 * The flag stores each setting times 100 as an int, so data 6000 becomes a FOV of 60.0. The
	 * projection is rebuilt before the camera jumps to the flag's transform.
	 */
	public void loadFromWorldFlag(WorldFlag f) {
		m_fFOV = f.getIntData(0) / 100f;
		m_fAspect = f.getIntData(1) / 100f;
		m_fNear = f.getIntData(2) / 100f;
		m_fFar = f.getIntData(3) / 100f;
		makeProjection();
		setLocal(f.getTransform());
	}

	/**
	 * Uses the same settings as loadFromWorldFlag, but only the frustum changes at once; the
	 * position and rotation glide there through setTransition.
	 */
	public void transitionToWorldFlag(WorldFlag f) {
		m_fFOV = f.getIntData(0) / 100f;
		m_fAspect = f.getIntData(1) / 100f;
		m_fNear = f.getIntData(2) / 100f;
		m_fFar = f.getIntData(3) / 100f;
		makeProjection();
		setTransition(f.getTransform());
	}
	
	/**
	 * m_mShake is not applied while ticks are zero or less, and shake reloads it as identity
	 * before a new shake starts.
	 */
	public void reset() {
		m_ShakeTicks = 0;
	}
	
	/**
	 * Shakes are skipped on the simulator. A shake that arrives during a shake keeps the larger of
	 * each value without restarting. For example, with 5 ticks at magnitude 2 left, shake(3, 4)
	 * leaves 5 ticks at magnitude 4.
	 */
	public void shake(int nTicks, float fMag) {
		if (m_Game.getApp().getDeviceInfo().isSimulator()) return;
		
		if (m_ShakeTicks > 0) {
			if (nTicks > m_ShakeTicks) {
				m_ShakeTicks = nTicks;
			}
			if (fMag > m_fShakeMag) {
				m_fShakeMag = fMag;
			}
		} else {
			m_mShake.loadIdentity();
			m_ShakeTicks = nTicks;
			m_fShakeMag = fMag;
		}
	}
	
	/**
	 * Per-frame order: advance the transition, rebuild the world matrix, apply the shake to the
	 * world matrix only, then rebuild view and planes.
	 */
	public void onUpdate(int tick) {
		if (m_bTransition) {
			// Steps of 0.03 reach 1 on about the 34th update, since 33 steps give 0.99. At that
			// point the value is clamped and the transition ends.
			m_fLerp += 0.03f;
			if (m_fLerp >= 1) {
				m_fLerp = 1;
				m_bTransition = false;
			}
			// The rotation is slerped and loaded into m_mLocal, then the position e[12..14] is
			// lerped separately and written on top of it.
			Quaternionf.slerp(m_q0, m_fLerp, m_q1, m_q2);
			m_mLocal.loadQuat(m_q2);
			MathUtils.Lerp3f(m_mSrc.e, 12, m_fLerp, m_mDst.e, 12, m_mLocal.e, 12);
		}
		
		// Rebuilding from local on every update also drops the previous tick's shake, because the
		// shake is applied only to m_mWorld.
		cleanWorld();
		
		// The post-decrement tests the old count, so shake(3, ...) tilts the next three updates,
		// and the third of them leaves the count at 0.
		if ((m_ShakeTicks--) > 0) {
			float[] m = m_mWorld.e;
			
			m_vRight.x = m[0];
			m_vRight.y = m[1];
			m_vRight.z = m[2];
			
			// Save some cycles by only creating the rotation every other tick
			if (tick % 2 == 0) {
				// Tilts about the camera's right axis by (random - 0.5)/10 times the magnitude.
				// The magnitude decays by 0.75 with each new rotation, so the odd ticks reuse the
				// previous tilt.
				m_mShake.loadAxisAngle(m_vRight.x, m_vRight.y, m_vRight.z, (m_Game.getWorld().getRand().nextFloat()-0.5f)/10 * m_fShakeMag);
				m_fShakeMag *= 0.75f;
			}
			
			// Premultiplying would also rotate the camera position, so the position is saved and
			// restored and the shake changes only the orientation.
			float fPosX = m[12];
			float fPosY = m[13];
			float fPosZ = m[14];
			
			Matrix4f.mul(m_mShake, m_mWorld, m_mWorld);
			
			m[12] = fPosX;
			m[13] = fPosY;
			m[14] = fPosZ;
			
			// After the last shake tick the rotation returns to identity.
			if (m_ShakeTicks == 0) {
				m_mShake.loadIdentity();
			}
		}
		
		cleanView();
		cleanPlanes();
	}
	
	/**
	 * Scratch vector for pointSpriteScreenSizeRatio, shared by every Camera instance.
	 */
	private static float[] vTmp = new float[4];
	/**
	 * The centre is read from v starting at idx. A sphere fully behind any plane returns
	 * Cull_Outside at once; one within fRadius of some plane gives Cull_Intersect; otherwise the
	 * result is Cull_Inside. For example, with radius 2, distances all above 2 give inside, one of
	 * 1 gives intersect, and one of -3 gives outside.
	 */
	public int cullSphere(float[] v, int idx, float fRadius) {
		int iCull = Cull_Inside;

		for (int i=0; i < Plane_TOTAL; i++) {
            float fDist = m_Planes[i].getDistance(v, idx);
            if (fDist < -fRadius) return Cull_Outside;
            if (fDist < fRadius) iCull = Cull_Intersect;
		}

		return iCull;
	}
	
	/**
	 * A point is inside only if no plane distance is negative, so a point exactly on a plane
	 * counts as inside.
	 */
	public boolean isPointInFrustum(float[] v, int idx) {
		for (int i=0; i < Plane_TOTAL; i++) {
            float fDist = m_Planes[i].getDistance(v, idx);
            if (fDist < 0.0f) return false;
		}
		
		return true;
	}
	
	/**
	 * The centre comes from a transform's translation, e[12..14]. Only the near, left and right
	 * planes are tested, so spheres beyond the far, top or bottom planes still return true.
	 */
	public final boolean isSphereInFrustum(float[] elements, float fRadius) {
		float x = elements[12];
		float y = elements[13];
		float z = elements[14];
		
		float negR = -fRadius;
		float[] p;
		
		p = m_Planes[Plane_Near].e;
		if (p[0]*x+p[1]*y+p[2]*z+p[3] < negR) return false;
		
		p = m_Planes[Plane_Left].e;
		if (p[0]*x+p[1]*y+p[2]*z+p[3] < negR) return false;
		
		p = m_Planes[Plane_Right].e;
		if (p[0]*x+p[1]*y+p[2]*z+p[3] < negR) return false;
		
		return true;
	}
	
	/**
	 * Squared x-y distance between the camera's world position and the entity's LocalArray
	 * translation, ignoring z. Compare it with a squared range to avoid a square root.
	 */
	public float getSquareDistTo2D(Entity e) {
		float[] cam = m_mWorld.e;
		float[] ent = e.LocalArray;
		
		float dx = (ent[12] - cam[12]);
		float dy = (ent[13] - cam[13]);
		
		return (dx*dx + dy*dy);
	}
	
	/**
	 * Places the camera at x 0, y 4r and the entity's z plus 2r, where r is the geometry radius.
	 * It turns the camera toward the entity and sets the FOV to twice the angle the radius
	 * subtends. For example, with r 1 and the entity at the origin, the camera sits at (0,4,2),
	 * about 4.47 away, which gives a half-angle of about 12.6 degrees and a FOV of about 25.2. A
	 * distance of 0 gives a FOV of 160. clean() then refreshes view and planes at once.
	 */
	public void focusOn(Entity e) {
		float[] entityLocal = e.getLocal().e;
		float fRadius = e.getGeom().m_fRadius;
		float[] mLocal = getLocal().e;
		
		getLocal().loadIdentity();

		mLocal[12] = 0;
		mLocal[13] = fRadius * 4;
		mLocal[14] = entityLocal[14] + fRadius * 2;
		
		getLocal().orientAt(entityLocal[12], entityLocal[13], entityLocal[14]);
		float fDist = MathUtils.Distance(mLocal, 12, entityLocal, 12);
		float fFOV = fDist > 0 ? FastMath.toDegrees(FastMath.atanf(fRadius / fDist)) : 80;
		
		setFOV(fFOV * 2);
		
		clean();
	}
	
	/**
	 * Projects (fX, fY, 0), and the point one unit further along x, through m_mViewProj. It
	 * returns the absolute difference of their x after the divide by w, which is the width of one
	 * world unit at that ground spot in normalized device units. It uses the matrix from the last
	 * cleanPlanes.
	 */
	public float pointSpriteScreenSizeRatio(float fX, float fY) {
		// Cheap method to find the difference in screen space for a point at the specified world space coord.
		vTmp[0] = fX;
		vTmp[1] = fY;
		vTmp[2] = 0;
		vTmp[3] = 1;
		MathUtils.TransformXW4x4(m_mViewProj.e, vTmp, vTmp);
		float fW = vTmp[3];
		float fSSX1 = vTmp[0] / fW;
		
		fX++;
		vTmp[0] = fX;
		vTmp[1] = fY;
		vTmp[2] = 0;
		vTmp[3] = 1;
		MathUtils.TransformXW4x4(m_mViewProj.e, vTmp, vTmp);
		fW = vTmp[3];
		float fSSX2 = vTmp[0] / fW;
		
		return FastMath.fabsf(fSSX2 - fSSX1);
	}

	/**
	 * Base cameras never attach; subclasses that follow an entity override both methods.
	 */
	public void attach(Entity attach) { }
	public Entity getAttached() { return null; }
}
