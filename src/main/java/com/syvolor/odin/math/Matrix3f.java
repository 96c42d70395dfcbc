/*
 * 3x3 float matrix kept in a nine-element array in column-major order, so column c occupies
 * e[3c..3c+2] and row r is e[r], e[r+3], e[r+6]. Instances start as identity and are filled from
 * axes, an axis-angle pair or a quaternion. They are read or written a row or column at a time
 * through caller-supplied vectors, and combined by the static mul, which writes into a separate
 * result matrix.
 */
package com.syvolor.odin.math;

public class Matrix3f {
    public float[] e;

    static final float[] IDENTITY = {
        1.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f,
        0.0f, 0.0f, 1.0f };

    public Matrix3f() {
        e = new float[9];
        System.arraycopy(IDENTITY, 0, e, 0, 9);
    }

    /**
     * Each axis becomes one column, so the matrix maps the unit x, y and z vectors onto axis0,
     * axis1 and axis2.
     */
    public void fromAxes(Vector3f axis0, Vector3f axis1, Vector3f axis2) {
        e[0] = axis0.x;
        e[1] = axis0.y;
        e[2] = axis0.z;
        e[3] = axis1.x;
        e[4] = axis1.y;
        e[5] = axis1.z;
        e[6] = axis2.x;
        e[7] = axis2.y;
        e[8] = axis2.z;
    }

    /**
     * Builds the rotation by angle a in radians about (x, y, z) using the Rodrigues form; the axis
     * is expected to be unit length, as no normalization is done. E.g. axis (0,0,1) with a =
     * HALF_PI gives c = 0 and s = 1, so column 0 becomes (0,1,0).
     */
    public void fromAxisAngle(float x, float y, float z, float a) {
        float c = FastMath.cosf(a);
        float s = FastMath.sinf(a);
        float x2 = x * x;
        float y2 = y * y;
        float z2 = z * z;
        float oneMinusCos = 1.0f - c;
        float xym = x * y * oneMinusCos;
        float yzm = y * z * oneMinusCos;
        float zxm = z * x * oneMinusCos;
        float xs = x * s;
        float ys = y * s;
        float zs = z * s;
        e[0] = x2 * oneMinusCos + c;
        e[3] = xym - zs;
        e[6] = zxm + ys;
        e[1] = xym + zs;
        e[4] = y2 * oneMinusCos + c;
        e[7] = yzm - xs;
        e[2] = zxm - ys;
        e[5] = yzm + xs;
        e[8] = z2 * oneMinusCos + c;
    }

    public void fromQuat(Quaternionf quat) {
        // Scaling by 2 over the squared norm lets a non-unit quaternion still produce a rotation;
        // an all-zero quaternion divides by zero and fills the matrix with non-finite values.
        float ww = 2.0f / (quat.x * quat.x + quat.y * quat.y + quat.z * quat.z +
                quat.w * quat.w);
        float wx = quat.x * ww;
        float wy = quat.y * ww;
        float wz = quat.z * ww;
        float xx = quat.w * wx;
        float yy = quat.w * wy;
        float zz = quat.w * wz;
        float xy = quat.x * wx;
        float xz = quat.x * wy;
        float xw = quat.x * wz;
        float yz = quat.y * wx;
        float yw = quat.y * wy;
        float zw = quat.z * wz;
        e[0] = 1.0f - (yz + zw);
        e[1] = xz + zz;
        e[2] = xw - yy;
        e[3] = xz - zz;
        e[4] = 1.0f - (xy + zw);
        e[5] = yw + xx;
        e[6] = xw + yy;
        e[7] = yw - xx;
        e[8] = 1.0f - (xy + yz);
    }

    /**
     * Index 0 to 2 selects a column; larger values run past the nine elements and throw.
     */
    public final Vector3f getColumn(int index, Vector3f dst) {
        index *= 3;
        dst.x = e[index++];
        dst.y = e[index++];
        dst.z = e[index++];
        return dst;
    }

    public final Vector3f getRow(int index, Vector3f dst) {
        dst.x = e[index + 0];
        dst.y = e[index + 3];
        dst.z = e[index + 6];
        return dst;
    }

    public final void set(Matrix3f src) {
        System.arraycopy(src.e, 0, e, 0, 9);
    }

    public final void setColumn(int index, Vector3f src) {
        index *= 3;
        e[index++] = src.x;
        e[index++] = src.y;
        e[index++] = src.z;
    }

    public final void setIdentity() {
        System.arraycopy(IDENTITY, 0, e, 0, 9);
    }

    public final void setRow(int index, Vector3f src) {
        e[index + 0] = src.x;
        e[index + 3] = src.y;
        e[index + 6] = src.z;
    }

    /**
     * Computes m0 times m1 one row of m0 at a time; every product is held in locals until the
     * final stores, so result may be the same object as m0 or m1.
     */
    public static void mul(Matrix3f m0, Matrix3f m1, Matrix3f result) {
        float b00 = m0.e[0];
        float b10 = m0.e[3];
        float b20 = m0.e[6];

        float nm00 = m1.e[0] * b00 + m1.e[1] * b10 + m1.e[2] * b20;
        float nm10 = m1.e[3] * b00 + m1.e[4] * b10 + m1.e[5] * b20;
        float nm20 = m1.e[6] * b00 + m1.e[7] * b10 + m1.e[8] * b20;

        b00 = m0.e[1];
        b10 = m0.e[4];
        b20 = m0.e[7];

        float nm01 = m1.e[0] * b00 + m1.e[1] * b10 + m1.e[2] * b20;
        float nm11 = m1.e[3] * b00 + m1.e[4] * b10 + m1.e[5] * b20;
        float nm21 = m1.e[6] * b00 + m1.e[7] * b10 + m1.e[8] * b20;

        b00 = m0.e[2];
        b10 = m0.e[5];
        b20 = m0.e[8];

        float nm02 = m1.e[0] * b00 + m1.e[1] * b10 + m1.e[2] * b20;
        float nm12 = m1.e[3] * b00 + m1.e[4] * b10 + m1.e[5] * b20;
        float nm22 = m1.e[6] * b00 + m1.e[7] * b10 + m1.e[8] * b20;

        result.e[0] = nm00;
        result.e[1] = nm01;
        result.e[2] = nm02;
        result.e[3] = nm10;
        result.e[4] = nm11;
        result.e[5] = nm12;
        result.e[6] = nm20;
        result.e[7] = nm21;
        result.e[8] = nm22;
    }
}
