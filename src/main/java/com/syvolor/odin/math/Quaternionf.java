/*
 * Quaternion with public w, x, y, z components. It can be copied, loaded from the rotation part of
 * a 4x4 matrix, and interpolated with the static slerp, which writes into a caller-supplied
 * result.
 */
package com.syvolor.odin.math;

public class Quaternionf {
    public float w;
    public float x;
    public float y;
    public float z;

    public Quaternionf() {
    }

    public Quaternionf(Quaternionf src) {
        w = src.w;
        x = src.x;
        y = src.y;
        z = src.z;
    }

    public void set(Quaternionf src) {
        w = src.w;
        x = src.x;
        y = src.y;
        z = src.z;
    }

    /**
     * Reads the 4x4 array with its diagonal at indices 0, 5 and 10. When the trace is negative it
     * takes the square root from the largest diagonal element, so the divisor 0.5/s is not near
     * zero.
     */
    public void loadMatrix(Matrix4f matrix) {
        float t;
        float s;
        float[] m = matrix.e;

        t = m[0] + m[5] + m[10];
        if (t >= 0.0f) {
            s = FastMath.sqrtf(t + 1.0f);
            w = 0.5f * s;
            s = 0.5f / s;
            x = (m[6] - m[9]) * s;
            y = (m[8] - m[2]) * s;
            z = (m[1] - m[4]) * s;
        } else {
            if ((m[0] > m[5]) && (m[0] > m[10])) {
                s = FastMath.sqrtf(m[0] + 1.0f - m[5] - m[10]);
                x = s * 0.5f;
                s = 0.5f / s;
                y = (m[1] + m[4]) * s;
                z = (m[8] + m[2]) * s;
                w = (m[6] - m[9]) * s;
            } else if (m[5] > m[10]) {
                s = FastMath.sqrtf(m[5] + 1.0f - m[0] - m[10]);
                y = s * 0.5f;
                s = 0.5f / s;
                x = (m[1] + m[4]) * s;
                z = (m[6] + m[9]) * s;
                w = (m[8] - m[2]) * s;
            } else {
                s = FastMath.sqrtf(m[10] + 1.0f - m[0] - m[5]);
                z = s * 0.5f;
                s = 0.5f / s;
                x = (m[8] + m[2]) * s;
                y = (m[6] + m[9]) * s;
                w = (m[1] - m[4]) * s;
            }
        }
    }

    public static void slerp(Quaternionf a, float t, Quaternionf b, Quaternionf result) {
        float cosTheta, bx, by;
        float scale, omega, oneMinusT;
        float bz, bw;

        if(a.x != b.x || a.y != b.y || a.z != b.z || a.w != b.w) {
            cosTheta = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;

            // A negative dot product flips b, which represents the same rotation, so the
            // interpolation follows the shorter arc.
            if (cosTheta < 0.0f) {
                bx = -b.x;
                by = -b.y;
                bz = -b.z;
                bw = -b.w;
                cosTheta = -cosTheta;
            } else {
                bx = b.x;
                by = b.y;
                bz = b.z;
                bw = b.w;
            }

            oneMinusT = 1.0f - t;

            // Near-parallel inputs (1 - cosTheta of 0.1 or less) keep the linear weights 1 - t and
            // t, avoiding division by a tiny sine; e.g. cosTheta 0.5 gives omega about 1.047 and,
            // at t = 0.5, weights of about 0.577 each.
            if(1.0f - cosTheta > 0.1f) {
                omega = FastMath.acosf(cosTheta);
                scale = 1.0f / FastMath.sinf(omega);
                oneMinusT = FastMath.sinf((1.0f - t) * omega) * scale;
                t = FastMath.sinf(t * omega) * scale;
            }

            // Each component of a is read before it is overwritten, so result may be the same
            // object as a.
            result.x = a.x * oneMinusT + bx * t;
            result.y = a.y * oneMinusT + by * t;
            result.z = a.z * oneMinusT + bz * t;
            result.w = a.w * oneMinusT + bw * t;
        } else result.set(a);
    }
}
