/*
 * Static math helpers for a game whose ground plane is x/y with z up: heading conversions and
 * steering in degrees, vector operations on float arrays at given offsets, 4x4 matrix transforms
 * with translation in elements 12 to 14, quaternion slerp, matrix-to-quaternion conversion,
 * ray/box distance and small integer utilities. Headings run from 0 along +y toward 90 along +x,
 * which matches VecToHeading, HeadingToVec and the sign used in HeadingToMatrix. Several methods
 * write into shared static scratch objects (V0, V1, TmpM0, mRotHeading, Q), so each call
 * overwrites what the previous call to that helper left there.
 */
package com.syvolor.tanks.utils;

import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.Quaternionf;
import com.syvolor.odin.math.Vector3f;

import java.util.Random;

/**
 * Static helpers for vectors, matrices, quaternions and headings.
 */
public final class MathUtils {

	/**
	 * One shared generator used by Shuffle; it is seeded once when the class loads.
	 */
	public static final Random Rand = new Random();

	/**
	 * World convention used by the heading and look-at helpers: +x is right, +y is forward
	 * (heading 0) and +z is up.
	 */
	public static final Vector3f vRIGHT = new Vector3f(1,0,0);
	public static final Vector3f vFWD = new Vector3f(0,1,0);
	public static final Vector3f vUP = new Vector3f(0,0,1);

	public static final Vector3f vAxisX = new Vector3f(1,0,0);
	public static final Vector3f vAxisY = new Vector3f(0,1,0);
	public static final Vector3f vAxisZ = new Vector3f(0,0,1);

	public final static float PI = 3.1415926535897932384626433832795f;
	public final static float TWO_PI = 6.283185307179586476925286766559f;
	public final static float HALF_PI = 1.5707963267948966192313216916398f;

	public static final float COS_20DEG = 0.9396926f;

	public static final float EPSILON = 0.000001f;
	public static final float NEG_EPSILON = -0.000001f;

	public static final Vector3f V0 = new Vector3f();
	public static final Vector3f V1 = new Vector3f();
	public static final Vector3f V3 = new Vector3f();


	/**
	 * Scratch matrix for InvertOrtho, which lets that method's result array be the same as its
	 * input.
	 */
	public static final float[] TmpM0 = new float[16];

	/**
	 * Identity matrix that InvertOrtho copies in first, so the bottom row comes out as 0, 0, 0, 1.
	 */
	public static final float[] I = new float[] { 
		1, 0, 0, 0,
		0, 1, 0, 0,
		0, 0, 1, 0,
		0, 0, 0, 1 }; 


	/**
	 * An empty array gives 0; an int overflow wraps without error.
	 */
	public static final int sum(int[] array) {
		int result = 0;
		for (int i : array)
			result += i;
		return result;
	}



	/**
	 * Each pass swaps every slot in the first len entries with a random slot in that same range,
	 * so entries from len onward are never moved; len of 0 or 1 returns at once.
	 */
	public static final void Shuffle(int[] array, int len, int iterations) {
		if (len <= 1)
			return;

		for (int i=0; i<iterations; ++i)
			for (int j=0; j<len; ++j) {
				int k = Rand.nextInt(len);
				int tmp = array[j];
				array[j] = array[k];
				array[k] = tmp;
			}
	}



	/**
	 * atan2 takes x first, so the angle is measured from +y toward +x and converted to degrees;
	 * negatives are shifted into [0, 360). Example: (1, 0) gives 90, and (-1, 0) gives -90, which
	 * becomes 270.
	 */
	public static final float VecToHeading(float x, float y) {
		float rhs = FastMath.atan2f(x, y) * 57.29578f;
		return rhs < 0.0f ? rhs + 360.0f : rhs;
	}


	/**
	 * Only x and y are written and vec.z is left alone; heading 90 gives (1, 0), the inverse of
	 * VecToHeading.
	 */
	public static final void HeadingToVec(float heading, Vector3f vec) {
		heading *= 0.017453292f;
		vec.x = FastMath.sinf(heading);
		vec.y = FastMath.cosf(heading);
	}

	/**
	 * Scratch matrix for the float-array overload of HeadingToMatrix.
	 */
	private static Matrix4f mRotHeading = new Matrix4f();

	public static final void HeadingToMatrix(float heading, float[] mtx) {
		// The angle is negated so that a rising heading turns clockwise when seen from +z,
		// matching the sin/cos mapping in HeadingToVec.
		mRotHeading.loadAxisAngle(0,0,1, heading * -0.017453292f);
		// Only the first 12 elements are copied, so the caller's elements 12 to 15 (translation
		// and the last row entry) keep their old values.
		System.arraycopy(mRotHeading.e, 0, mtx, 0, 12);
	}

	public static final void HeadingToMatrix(float heading, Matrix4f rotMatrix) {
		rotMatrix.loadAxisAngle(0,0,1, heading * -0.017453292f);
	}


	public static void VecAdd2f(float[] lhs, int lhsOffs, float[] rhs, int rhsOffs, float[] result, int resultOffs) {
		result[resultOffs] = lhs[lhsOffs] + rhs[rhsOffs];
		result[resultOffs+1] = lhs[lhsOffs+1] + rhs[rhsOffs+1];
	}



	public static void VecSub2f(float[] lhs, int lhsOffs, float[] rhs, int rhsOffs, float[] result, int resultOffs) {
		result[resultOffs] = lhs[lhsOffs] - rhs[rhsOffs];
		result[resultOffs+1] = lhs[lhsOffs+1] - rhs[rhsOffs+1];
	}



	public static float Mag2f(float[] vec) { 
		return FastMath.sqrtf(vec[0] * vec[0] + vec[1] * vec[1]); 
	}



	public static final void VecMul2f(float[] vec, float scalar, float[] result) {
		result[0] = vec[0] * scalar;
		result[1] = vec[1] * scalar;
	}



	public static void VecAdd3f(float[] lhs, int lhsOffs, float[] rhs, int rhsOffs, float[] result, int resultOffs) {
		result[resultOffs] = lhs[lhsOffs] + rhs[rhsOffs];
		result[resultOffs+1] = lhs[lhsOffs+1] + rhs[rhsOffs+1];
		result[resultOffs+2] = lhs[lhsOffs+2] + rhs[rhsOffs+2];
	}



	public static void VecAdd3f(float[] lhs, float[] rhs, float[] result) {
		result[0] = lhs[0] + rhs[0];
		result[1] = lhs[1] + rhs[1];
		result[2] = lhs[2] + rhs[2];
	}



	public static void VecSub3f(float[] lhs, int lhsOffs, float[] rhs, int rhsOffs, float[] result, int resultOffs) {
		result[resultOffs] = lhs[lhsOffs] - rhs[rhsOffs];
		result[resultOffs+1] = lhs[lhsOffs+1] - rhs[rhsOffs+1];
		result[resultOffs+2] = lhs[lhsOffs+2] - rhs[rhsOffs+2];
	}



	public static final float Dot2f(float[] vec) {
		return vec[0] * vec[0] + vec[1] * vec[1];
	}



	public static final float Dot3f(float[] lhs, int lhsOffs, float[] rhs, int rhsOffs) {
		return lhs[lhsOffs] * rhs[rhsOffs] + lhs[lhsOffs+1] * rhs[rhsOffs+1] + lhs[lhsOffs+2] * rhs[rhsOffs+2];
	}

	public static final float Dot3f(float[] vec) {
		return vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
	}



	public static final void Cross3f(float[] lhs, int lhsOffs, float[] rhs, int rhsOffs, float[] result, int resultOffs) {
		result[resultOffs] = lhs[lhsOffs+1] * rhs[rhsOffs+2] - lhs[lhsOffs+2] * rhs[rhsOffs+1];
		result[resultOffs+1] = lhs[lhsOffs+2] * rhs[rhsOffs] - lhs[lhsOffs] * rhs[rhsOffs+2];
		result[resultOffs+2] = lhs[lhsOffs] * rhs[rhsOffs+1] - lhs[lhsOffs+1] * rhs[rhsOffs];
	}



	public static final float Mag3f(float[] vec, int offset){ 
		return FastMath.sqrtf(vec[offset] * vec[offset] + vec[offset+1] * vec[offset+1] + vec[offset+2] * vec[offset+2]); 
	}

	public static final float Mag3f(float[] vec){
		return FastMath.sqrtf(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]); 
	}



	/**
	 * A zero-length vector divides by zero, which in float arithmetic gives NaN components.
	 */
	public static final void Normalize3f(float[] vec) {
		float mag = FastMath.sqrtf(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
		vec[0] /= mag;
		vec[1] /= mag;
		vec[2] /= mag;
	}

	public static final void Normalize3f(float[] vec, int offset) {
		float mag = FastMath.sqrtf(vec[offset] * vec[offset] + vec[offset+1] * vec[offset+1] + vec[offset+2] * vec[offset+2]);
		vec[offset  ] /= mag;
		vec[offset+1] /= mag;
		vec[offset+2] /= mag;
	}


	public static final void Lerp3f(float[] v0, int v0Offs, float alpha, float[] v1, int v1Offs, float[] result, int resultOffs) {
		// alpha 0 gives v0 and alpha 1 gives v1; values outside [0, 1] extrapolate.
		float p = 1 - alpha;
		result[resultOffs  ] = v0[v0Offs  ] * p + v1[v1Offs  ] * alpha;
		result[resultOffs+1] = v0[v0Offs+1] * p + v1[v1Offs+1] * alpha;
		result[resultOffs+2] = v0[v0Offs+2] * p + v1[v1Offs+2] * alpha;
	}



	public static final void Slerp(Quaternionf q0, float alpha, Quaternionf q1, Quaternionf result) {
		// t is the 4D dot product, the cosine of the angle between the two quaternions.
		float t = q0.x * q1.x + q0.y * q1.y + q0.z * q1.z + q0.w * q1.w;
		float p, q;

		if (1.0f + t > 0.00001f) {
			// When the quaternions are almost equal, sin(omega) is near zero, so plain linear
			// weights replace the spherical ones to avoid dividing by it.
			if ((1.0 - t) > 0.00001f) {
				float omega = FastMath.acosf(t);
				float sh = FastMath.sinf(omega);
				q = FastMath.sinf((1.0f - alpha) * omega) / sh;
				p = FastMath.sinf(alpha * omega) / sh;
			} else {
				q = 1.0f - alpha;
				p = alpha;
			}
			result.x = q0.x * q + q1.x * p;
			result.y = q0.y * q + q1.y * p;
			result.z = q0.z * q + q1.z * p;
			result.w = q0.w * q + q1.w * p;

		} else {
			// Quaternions are opposite: interpolate via a perpendicular one
			float px = -q0.y;
			// The swizzle (-y, x, -w, z) has a zero dot product with q0, so the result sweeps a
			// quarter turn from q0; at alpha 0.5 both weights are about 0.7071.
			float py =  q0.x;
			float pz = -q0.w;
			float pw =  q0.z;

			q = FastMath.sinf((1.0f - alpha) * MathUtils.HALF_PI);
			p = FastMath.sinf(alpha * MathUtils.HALF_PI);

			result.x = q0.x * q + px * p;
			result.y = q0.y * q + py * p;
			result.z = q0.z * q + pz * p;
			result.w = q0.w * q + pw * p;
		}
	}

	/**
	 * Q holds x, y, z by index while the largest-diagonal branch fills them in an order that
	 * varies; Next gives the cyclic successor of each axis index.
	 */
	static float[] Q = new float[3];
	static int[] Next = new int[] { 1, 2, 0 };

	public static final void QuatFromMatrix(float[] m, Quaternionf result) {
		// Diagonal elements 0, 5 and 10 feed the trace. Example: the identity gives trace 3, so w
		// = 0.5 * sqrt(4) = 1, and x, y and z are 0.
		float trace = m[0] + m[5] + m[10];
		if (trace > 0.0f) {
			trace = FastMath.sqrtf(trace + 1.0f);
			result.w = 0.5f * trace;
			trace = 0.5f / trace;
			result.x = (m[6] - m[9]) * trace;
			result.y = (m[8] - m[2]) * trace;
			result.z = (m[1] - m[4]) * trace;
		} else {
			// With a trace of zero or less, the largest diagonal element picks the axis i whose
			// component is computed directly, keeping the square root away from values near zero.
			int i = m[5] > m[0] ? 1 : 0;
			if (m[10] > m[i * 4 + i])
				i = 2;

			int j = Next[i];
			int k = Next[j];

			// Example: diagonal (1, -1, -1) selects i = 0 and gives 1 + 1 + 1 + 1 = 4, so x = 1
			// and the other components come out 0.
			trace = m[i * 4 + i] - m[j * 4 + j] - m[k * 4 + k] + 1.0f;
			trace = FastMath.sqrtf(trace);
			Q[i] = 0.5f * trace;

			// If the square root is 0, trace stays 0 and the remaining components come out 0
			// rather than dividing by zero.
			if (trace != 0.0f)
				trace = 0.5f / trace;

			result.w = (m[j * 4 + k] - m[k * 4 + j]) * trace;
			Q[j] = (m[i * 4 + j] + m[j * 4 + i]) * trace;
			Q[k] = (m[i * 4 + k] + m[k * 4 + i]) * trace;

			result.x = Q[0];
			result.y = Q[1];
			result.z = Q[2];
		}
	}



	public static final void VecMul3f(float[] vec, float scalar, float[] result) {
		result[0] = vec[0] * scalar;
		result[1] = vec[1] * scalar;
		result[2] = vec[2] * scalar;
	}



	public static final float SqrDistance(float[] v0, float[] v1) {
		float dx = v1[0] - v0[0];
		float dy = v1[1] - v0[1];
		float dz = v1[2] - v0[2];

		return dx*dx + dy*dy + dz*dz;
	}



	public static final float SqrDistance2d(float[] v0, float[] v1) {
		float dx = v1[0] - v0[0];
		float dy = v1[1] - v0[1];

		return dx*dx + dy*dy;
	}



	public static final float SqrDistance(float[] v0, int v0Offs, float[] v1, int v1Offs) {
		float dx = v1[v1Offs] - v0[v0Offs];
		float dy = v1[v1Offs+1] - v0[v0Offs+1];
		float dz = v1[v1Offs+2] - v0[v0Offs+2];

		return dx*dx + dy*dy + dz*dz;
	}



	public static final float Distance2d(float[] v0, int v0Offs, float[] v1, int v1Offs) {
		float dx = v1[v1Offs] - v0[v0Offs];
		float dy = v1[v1Offs+1] - v0[v0Offs+1];

		return FastMath.sqrtf(dx*dx + dy*dy);
	}



	public static final float Distance(float[] v0, int v0Offs, float[] v1, int v1Offs) {
		float dx = v1[v1Offs] - v0[v0Offs];
		float dy = v1[v1Offs+1] - v0[v0Offs+1];
		float dz = v1[v1Offs+2] - v0[v0Offs+2];

		return FastMath.sqrtf(dx*dx + dy*dy + dz*dz);
	}



	/**
	 * Uses only the upper-left 2x2 block (elements 0, 1, 4, 5) and applies no translation.
	 */
	public static final void Transform2dPoint3x3(float[] mat, float[] point, float[] result) {
		float t1 = point[0];
		float t2 = point[1];

		result[0] = t1 * mat[0] + t2 * mat[4];
		result[1] = t1 * mat[1] + t2 * mat[5];
	}



	/**
	 * Inputs are read into locals before any write, so result may be the same array as point;
	 * translation is ignored.
	 */
	public static final void TransformPoint3x3(float[] mat, float[] point, float[] result) {
		float t1 = point[0];
		float t2 = point[1];
		float t3 = point[2];

		result[0] = t1 * mat[0] + t2 * mat[4] + t3 * mat[8];
		result[1] = t1 * mat[1] + t2 * mat[5] + t3 * mat[9];
		result[2] = t1 * mat[2] + t2 * mat[6] + t3 * mat[10];
	}



	public static final void TransformPoint3x3(float[] mat, float[] point, int pointOffs, float[] result, int resultOffs) {
		float t1 = point[pointOffs];
		float t2 = point[pointOffs+1];
		float t3 = point[pointOffs+2];

		result[resultOffs] = t1 * mat[0] + t2 * mat[4] + t3 * mat[8];
		result[resultOffs+1] = t1 * mat[1] + t2 * mat[5] + t3 * mat[9];
		result[resultOffs+2] = t1 * mat[2] + t2 * mat[6] + t3 * mat[10];
	}



	/**
	 * Treats the point as having w = 1, so translation is added, and row 3 is ignored, so no
	 * perspective divide happens.
	 */
	public static final void TransformPoint4x3(float[] mat, float[] point) {
		float rx = mat[0] * point[0] + mat[4] * point[1] + mat[8] * point[2] + mat[12];
		float ry = mat[1] * point[0] + mat[5] * point[1] + mat[9] * point[2] + mat[13];
		float rz = mat[2] * point[0] + mat[6] * point[1] + mat[10] * point[2] + mat[14];

		point[0] = rx;
		point[1] = ry;
		point[2] = rz;
	}



	public static final void TransformPoint4x3(float[] mat, float[] point, float[] result) {
		float t1 = point[0];
		float t2 = point[1];
		float t3 = point[2];

		result[0] = t1 * mat[0] + t2 * mat[4] + t3 * mat[8] + mat[12];
		result[1] = t1 * mat[1] + t2 * mat[5] + t3 * mat[9] + mat[13];
		result[2] = t1 * mat[2] + t2 * mat[6] + t3 * mat[10] + mat[14];
	}



	public static final void TransformPoint4x3(float[] mat, float[] point, int pointOffs, float[] result, int resultOffs) {
		float t1 = point[pointOffs];
		float t2 = point[pointOffs+1];
		float t3 = point[pointOffs+2];

		result[resultOffs] = t1 * mat[0] + t2 * mat[4] + t3 * mat[8] + mat[12];
		result[resultOffs+1] = t1 * mat[1] + t2 * mat[5] + t3 * mat[9] + mat[13];
		result[resultOffs+2] = t1 * mat[2] + t2 * mat[6] + t3 * mat[10] + mat[14];
	}



	public static final void TransformPoint4x4(float[] mat, float[] point, float[] result) {
		float t1 = point[0];
		float t2 = point[1];
		float t3 = point[2];
		float t4 = point[3];

		result[0] = t1 * mat[0] + t2 * mat[4] + t3 * mat[8] + t4 * mat[12];
		result[1] = t1 * mat[1] + t2 * mat[5] + t3 * mat[9] + t4 * mat[13];
		result[2] = t1 * mat[2] + t2 * mat[6] + t3 * mat[10] + t4 * mat[14];
		result[3] = t1 * mat[3] + t2 * mat[7] + t3 * mat[11] + t4 * mat[15];
	}



	/**
	 * Only the x and w components are computed; result[1] and result[2] are left untouched.
	 */
	public static final void TransformXW4x4(float[] mat, float[] point, float[] result) {
		float t1 = point[0];
		float t2 = point[1];
		float t3 = point[2];
		float t4 = point[3];

		result[0] = t1 * mat[0] + t2 * mat[4] + t3 * mat[8] + t4 * mat[12];
		result[3] = t1 * mat[3] + t2 * mat[7] + t3 * mat[11] + t4 * mat[15];
	}



	/**
	 * Inverts a rotation-plus-translation matrix by transposing the 3x3 block and setting
	 * translation to minus the transposed rotation times the old translation; this matches a true
	 * inverse only when the 3x3 block is orthonormal. Example: a pure translation (5, 0, 0) gives
	 * (-5, 0, 0).
	 */
	public static final void InvertOrtho(float[] mat, float[] result) {

		float[] dst = TmpM0;

		System.arraycopy(I, 0, dst, 0, 16);
		dst[0] = mat[0];
		dst[1] = mat[4];
		dst[2] = mat[8];
		dst[4] = mat[1];
		dst[5] = mat[5];
		dst[6] = mat[9];
		dst[8] = mat[2];
		dst[9] = mat[6];
		dst[10] = mat[10];

		float tx = mat[12];
		float ty = mat[13];
		float tz = mat[14];

		dst[12] = -(dst[0] * tx + dst[4] * ty + dst[8] * tz);
		dst[13] = -(dst[1] * tx + dst[5] * ty + dst[9] * tz);
		dst[14] = -(dst[2] * tx + dst[6] * ty + dst[10] * tz);

		System.arraycopy(dst, 0, result, 0, 16);
	}



	/**
	 * Flattens the forward column (elements 4 to 6) onto the x/y plane, derives right as forward
	 * cross up, and sets the up column to +z. Example: forward (0, 1, 0) gives right (1, 0, 0).
	 * Translation is not touched.
	 */
	public static final void MatrixLookZeroZ(float[] mat) {
		V1.x = mat[4];
		V1.y = mat[5];
		V1.z = 0;
		V1.normalize();

		Vector3f.cross(V1, vUP, V0);

		mat[0] = V0.x;
		mat[1] = V0.y;
		mat[2] = V0.z;
		mat[4] = V1.x;
		mat[5] = V1.y;
		mat[6] = V1.z;
		mat[8] = vUP.x;
		mat[9] = vUP.y;
		mat[10] = vUP.z;
	}



	public static final void MatrixLookAt(float[] mtx, float[] eye, int eyeOffset, float[] lookAt, int lookAtOffset) {
		mtx[3] = 0.0f;
		mtx[7] = 0.0f;
		mtx[11] = 0.0f;
		// The third column is set to world up before the first cross product reads it; writing it
		// later would cross against stale data.
		mtx[8] = 0.0f;
		mtx[9] = 0.0f;
		mtx[10] = 1.0f;

		VecSub3f(lookAt, lookAtOffset, eye, eyeOffset, mtx, 4);
		Normalize3f(mtx, 4);

		// Right = forward x world-up, then true up = right x forward; if eye and target differ
		// only along z the first cross is zero and its normalization divides by zero.
		Cross3f(mtx, 4, mtx, 8, mtx, 0);
		Normalize3f(mtx, 0);

		Cross3f(mtx, 0, mtx, 4, mtx, 8);
		Normalize3f(mtx, 8);
	}



	/**
	 * Slab test along each axis, returning the entry distance in multiples of dir, 0 if the origin
	 * lies inside, or -1 on a miss. Example: origin 0, dir (1, 0, 0), box x in [2, 4] and y, z in
	 * [-1, 1] gives 2.
	 */
	public static final float DistanceRayAABB(float[] origin, float[] dir, float[] minBounds, float[] maxBounds) {
		// Starting tmin at 0 rules out hits behind the origin: a box whose exit t is negative
		// makes tmax fall below tmin.
		float tmin = 0.0f;
		float tmax = Float.MAX_VALUE;

		for (int i=0; i<3; ++i) {
			// A near-zero direction component cannot cross that slab, so the ray misses unless the
			// origin already lies between the bounds.
			if (dir[i] > -EPSILON && dir[i] < EPSILON) {
				if (origin[i] < minBounds[i] || origin[i] > maxBounds[i])
					return -1.0f;
			} else {
				float t1 = (minBounds[i] - origin[i]) / dir[i];
				float t2 = (maxBounds[i] - origin[i]) / dir[i];

				if (t1 > t2) {
					float tmpf = t1;
					t1 = t2;
					t2 = tmpf;
				}

				if (t1 > tmin)
					tmin = t1;
				if (t2 < tmax)
					tmax = t2;

				if (tmin > tmax)
					return -1.0f;
			}
		}

		return tmin;
	}

	/**
	 * Determines turning direction (ccw/cw) for shortest heading difference between 2 headings.
	 * @param currHeading The current heading of an entity
	 * @param toHeading The heading to turn to
	 * @return 1 if the shortest distance would be to turn clockwise, -1 if the shortest
	 * distance would be to turn counter clockwise
	 */
	public static final float DirToHeading(float currHeading, float toHeading) {
		// A gap over 180 means the short way crosses 0/360. Example: current 350, target 10 gives
		// gap 340 and returns 1, turning up through 360; equal headings return 1.
		float dist = currHeading > toHeading ? currHeading - toHeading : toHeading - currHeading;
		if (dist > 180.0f)
			return currHeading > toHeading ? 1 : -1;
		else
			return currHeading > toHeading ? -1 : 1;
	}



	/**
	 * Gives the smaller angle between two headings, 0 to 180 for inputs in [0, 360). Example: 350
	 * and 10 give 340, so 20 is returned.
	 */
	public static final float HeadingDiff(float head1, float head2) {
		float dist = head1 > head2 ? head1 - head2 : head2 - head1;
		if (dist > 180.0f)
			return 360.0f - dist;
		else
			return dist;
	}



	/**
	 * 360 itself is accepted even though NormalizeHeading maps 360 to 0.
	 */
	public static final boolean IsHeadingValid(float heading) {
		if (heading < 0.0f)
			return false;
		if (heading > 360.0f)
			return false;
		return true;
	}



	/**
	 * Only one turn is added or removed, so -370 becomes -10 and 730 becomes 370.
	 */
	public static final float NormalizeHeading(float heading) {
		if (heading < 0.0f)
			heading += 360.0f;
		if (heading >= 360.0f)
			heading -= 360.0f;
		return heading;
	}



	/**
	 * Returns the signed turn in degrees. Example: current 350, target 10 gives -340, which
	 * becomes 20; current 10, target 350 gives 340 - 360 = -20.
	 */
	public static final float ShortestDirToHeading(float currHeading, float toHeading) {
		float result = toHeading - currHeading;
		float dist = currHeading > toHeading ? currHeading - toHeading : result;

		if (dist > 180.0f) { // Past half-way
			if (toHeading < currHeading)
				return 360.0f - dist;
			else
				return dist - 360.0f;
		} else // Within 180 degrees
			return result;
	}



	/**
	 * Steps by turnRate toward the target without overshooting it. Example: current 350, target
	 * 10, rate 15 gives 365, wrapped to 5; the next call from 5 would reach 20 and is clamped to
	 * 10. Before the wrap, as with 350 to 355, no clamp is applied, since the target lies past 0.
	 */
	public static final float TurnToHeading(float currHeading, float toHeading, float turnRate) {
		float newHeading;
		float dist = currHeading > toHeading ? currHeading - toHeading : toHeading - currHeading;
		if (dist > 180.0f) { // Passing 359/0 threshold
			if (currHeading > toHeading){
				newHeading = currHeading + turnRate;
				if (newHeading >= 360.0f) {
					newHeading -= 360.0f;
					return (newHeading >= toHeading) ? toHeading : newHeading;
				} else
					return newHeading;
			} else {
				newHeading = currHeading - turnRate;
				if (newHeading < 0.0f) {
					newHeading += 360.0f;
					return (newHeading <= toHeading) ? toHeading : newHeading;
				} else
					return newHeading;
			}
		} else { // Normal, not passing through 359/0
			if (currHeading > toHeading) {
				newHeading = currHeading - turnRate;
				return (newHeading < toHeading) ? toHeading : newHeading;
			} else {
				newHeading = currHeading + turnRate;
				return (newHeading > toHeading) ? toHeading : newHeading;
			}
		}
	}



	/**
	 * Java masks int shift counts to 5 bits, so pos 32 gives 1, the same as pos 0.
	 */
	public static final int bit(int pos) {
		return 1 << pos;
	}



	public static final float clamp(float value, float min, float max) {
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}



	public static final int clamp(int value, int min, int max) {
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}



	/**
	 * Converts to 16.16 fixed point by scaling by 65536 and truncating toward zero; 1.5 gives
	 * 98304.
	 */
	public static final int floatToFP(float val) {
		return (int)(val * Fixed32_ONE);
	}

	/**
	 * Being a constant expression, this value is available to floatToFP even though it is declared
	 * below it.
	 */
	public static final int Fixed32_ONE = 1 << 16;



	/**
	 * Floor of log2 for positive x: 10 gives 3 and 1 gives 0. Zero gives -1; negative x skips the
	 * loop and gives 0.
	 */
	public static final int log2(int x) {
		if (x == 0) return -1;

		int count = 0;
		while (x > 1) {
			x >>= 1;
			count++;
		}
		return count;
	}



	/**
	 * Smallest power of two that is at least x, never below 2: 1 and 2 give 2, 5 gives 8, 8 gives
	 * 8.
	 */
	public static final int minPow2(int x) {
		int pow2 = 2;
		while (pow2 < x)
			pow2 <<= 1;
		return pow2;
	}



	/**
	 * Repeated multiplication, so the cost grows with p and overflow wraps silently; p of 0 gives
	 * 1 even when x is 0.
	 */
	public static final int pow(int x, int p) {
		if (p == 0)
			return 1;

		int result = x;
		for (int i = 1; i < p; ++i)
			result *= x;
		return result;
	}



	public static final float square(float val) {
		return val * val;
	}

}
