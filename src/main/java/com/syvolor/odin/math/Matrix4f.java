/*
 * Stores a 4x4 float matrix as sixteen column-major values in e, where row r of column c sits at
 * e[c*4 + r] and the translation occupies e[12..14]. The load methods overwrite the whole matrix
 * with a scale, translation, axis-angle or quaternion rotation, a perspective projection or a
 * camera view. translate and orientAt then modify it in place, and invert replaces it with its
 * inverse. The static mul and mulAffine compose two matrices into a third, while project,
 * transform and rotate apply the matrix to Vector3f values. write4x3 and read4x3 stream the upper
 * three rows and rebuild the bottom row as 0,0,0,1 on read.
 */
package com.syvolor.odin.math;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

/**
 *
 * 4x4 matrix
 */
public class Matrix4f {
    /**
     * Sixteen column-major entries; every method indexes them as e[column*4 + row] and assumes the
     * length is 16.
     */
    public float[] e;

    /**
     * Shared identity table; loadIdentity copies it, so later writes to a matrix never reach it.
     */
    static final float Identity[] = new float[] {
        1, 0, 0, 0,
        0, 1, 0, 0, 
        0, 0, 1, 0,
        0, 0, 0, 1
    };

    public Matrix4f() {
        // Java zero-fills the array, so a new matrix is all zeros, not the identity; call
        // loadIdentity or a load method first.
        e = new float[16];
    }

    public Matrix4f(Matrix4f in) {
        e = new float[16];
        // Copies the values, so the new matrix does not share the source's array.
        System.arraycopy(in.e, 0, e, 0, 16);
    }

    /**
     * Each vector becomes one column, so c3 supplies the translation in its x, y and z and the
     * bottom-row entry in its w.
     */
    public Matrix4f(Vector4f c0, Vector4f c1, Vector4f c2, Vector4f c3) {
        e = new float[16];
        
        e[0] = c0.x;
        e[1] = c0.y;
        e[2] = c0.z;
        e[3] = c0.w;
        
        e[4] = c1.x;
        e[5] = c1.y;
        e[6] = c1.z;
        e[7] = c1.w;
        
        e[8] = c2.x;
        e[9] = c2.y;
        e[10] = c2.z;
        e[11] = c2.w;
        
        e[12] = c3.x;
        e[13] = c3.y;
        e[14] = c3.z;
        e[15] = c3.w;
    }
    
    public final void set(float[] elements) {
        // Copies the first sixteen values in column-major order; an array shorter than 16 makes
        // arraycopy throw an IndexOutOfBoundsException.
        System.arraycopy(elements, 0, this.e, 0, 16);
    }
    
    public final void set(Matrix4f in) {
        System.arraycopy(in.e, 0, this.e, 0, 16);
    }
    
    public final Vector3f getColumn(int column, Vector3f out) {
        // column << 2 equals column*4, so column 3 gives offset 12, the translation; column must
        // be 0 to 3, and the bottom-row entry e[offset+3] is not read.
        final int offset = column << 2;
        out.x = e[offset];
        out.y = e[offset + 1];
        out.z = e[offset + 2];    
        return out;
    }
    
    public final void setColumn(int column, Vector3f in) {
        // Writes the top three rows only; the bottom-row entry of that column keeps its old value.
        final int offset = column << 2;
        e[offset] = in.x;
        e[offset + 1] = in.y;
        e[offset + 2] = in.z;   
    }
    
    public final void loadIdentity() {
        System.arraycopy(Identity, 0, this.e, 0, 16);
    }
    
    public final void loadScale(float sx, float sy, float sz) {
        // Each source line is one matrix row: the scale sits on the diagonal and the bottom row is
        // 0,0,0,1.
        e[0] = sx;   e[4] = 0;    e[8] = 0;    e[12] = 0;
        e[1] = 0;    e[5] = sy;   e[9] = 0;    e[13] = 0;
        e[2] = 0;    e[6] = 0;    e[10] = sz;  e[14] = 0;
        e[3] = 0;    e[7] = 0;    e[11] = 0;   e[15] = 1;
    }

    public final void loadTranslate(float tx, float ty, float tz) {
        // The offsets fill the last column, so transforming the point (0,0,0) yields (tx,ty,tz).
        e[0] = 1;    e[4] = 0;    e[8] = 0;    e[12] = tx;
        e[1] = 0;    e[5] = 1;    e[9] = 0;    e[13] = ty;
        e[2] = 0;    e[6] = 0;    e[10] = 1;   e[14] = tz;
        e[3] = 0;    e[7] = 0;    e[11] = 0;   e[15] = 1;
    }

    public void loadAxisAngle(float x, float y, float z, float angle) {
        // The axis is used as given, and the result is a pure rotation only when it has unit
        // length; angle goes to cosf and sinf unconverted, unlike the degrees that loadPerspective
        // takes.
        float angleCos = FastMath.cosf(angle);
        float angleSin = FastMath.sinf(angle);
        float x2 = x*x;
        float y2 = y*y;
        float z2 = z*z;
        float xy = x*y;
        float xz = x*z;
        float yz = y*z;
        float xs = x*angleSin;
        float ys = y*angleSin;
        float zs = z*angleSin;
        float angleCosInv = 1.0f - angleCos;
        // Builds (1-cos)*a*a^T + cos*I + sin*[a]x; for axis (0,0,1) and angle pi/2, e[0]=0, e[1]=1
        // and e[4]=-1, so the x axis turns onto y.
        e[0] = angleCosInv * x2 + angleCos;
        e[4] = angleCosInv * xy - zs;
        e[8] = angleCosInv * xz + ys;
        e[12] = 0.0f;
        e[1] = angleCosInv * xy + zs;
        e[5] = angleCosInv * y2 + angleCos;
        e[9] = angleCosInv * yz - xs;
        e[13] = 0.0f;
        e[2] = angleCosInv * xz - ys;
        e[6] = angleCosInv * yz + xs;
        e[10] = angleCosInv * z2 + angleCos;
        e[14] = 0.0f;
        e[3] = 0.0f;
        e[7] = 0.0f;
        e[11] = 0.0f;
        e[15] = 1.0f;
    }
    
    public void loadQuat(Quaternionf quat) {
        // Dividing by the squared norm lets a non-unit quaternion still give a pure rotation. For
        // (0,0,0,1) every product below is zero, so the result is the identity.
        float scale = 2.0f / (quat.x * quat.x + quat.y * quat.y + quat.z * quat.z + quat.w * quat.w);

        float x = quat.x * scale;
        float y = quat.y * scale;
        float z = quat.z * scale;

        float wx = quat.w * x;
        float wy = quat.w * y;
        float wz = quat.w * z;

        float xx = quat.x * x;
        float xy = quat.x * y;
        float xz = quat.x * z;

        float yy = quat.y * y;
        float yz = quat.y * z;
        float zz = quat.z * z;

        e[0] = 1.0f - (yy + zz);
        e[1] = xy + wz;
        e[2] = xz - wy;
        e[3] = 0.0f;

        e[4] = xy - wz;
        e[5] = 1.0f - (xx + zz);
        e[6] = yz + wx;
        e[7] = 0.0f;

        e[8] = xz + wy;
        e[9] = yz - wx;
        e[10] = 1.0f - (xx + yy);
        e[11] = 0.0f;

        e[12] = e[13] = e[14] = 0.0f;
        e[15] = 1.0f;
    }
    
    public void loadFrustum(float left, float right, float bottom, float top, float near, float far) {
        float opt = 2 * near;
        float r_l = right - left;
        float t_b = top - bottom;
        float f_n = far - near;

        // Maps view depth z=-near to -1 and z=-far to +1 after the divide by w; with near=1 and
        // far=3, e[10]=-2 and e[14]=-3, so z=-3 gives z'=3 and w=3.
        e[0] = opt/r_l; e[4] = 0;       e[8] = (right+left) / r_l; e[12] = 0;
        e[1] = 0;       e[5] = opt/t_b; e[9] = (top+bottom)/t_b;   e[13] = 0;
        e[2] = 0;       e[6] = 0;       e[10] = -(far+near)/f_n;   e[14] = -2*far*near/f_n;
        // e[11]=-1 copies -z into w, which is why project returns w for the caller to divide by.
        e[3] = 0;       e[7] = 0;       e[11] = -1.0f;             e[15] = 0;
    }
    
    public void loadPerspective(float fovy, float aspect, float n, float f) {
        // fovy is in degrees and is halved before conversion; with fovy=90, n=1 and aspect=2, yMax
        // is 1 and x spans -2..2 at the near plane.
        float yMax = n * FastMath.tanf(FastMath.toRadians(fovy/2));
        float yMin = -yMax;
        float xMin = yMin * aspect;
        float xMax = yMax * aspect;

        loadFrustum(xMin, xMax, yMin, yMax, n, f);
    }

    public void loadCameraLookAt(Vector3f pos, Vector3f center, Vector3f up) {
        float dx, dy, dz;
        float x, y, z, w;

        // Forward direction from pos to center, then normalized; pos equal to center gives len 0,
        // and the divisions produce NaN.
        dx = center.x - pos.x;
        dy = center.y - pos.y;
        dz = center.z - pos.z;

        float len = FastMath.sqrtf(dx*dx + dy*dy + dz*dz);
        dx = dx/len;
        dy = dy/len;
        dz = dz/len;
        
        // up is normalized by its own length; it must be nonzero and not parallel to the forward
        // direction, or the side vector below has length 0 and NaN fills the matrix.
        w = up.x*up.x + up.y*up.y + up.z*up.z;
        x = up.x/FastMath.sqrtf(w);
        y = up.y/FastMath.sqrtf(w);
        z = up.z/FastMath.sqrtf(w);

        // side = forward x up; then up' = side x forward, so the three axes are mutually
        // orthogonal.
        float sx = dy*z - dz*y;
        float sy = dz*x - dx*z;
        float sz = dx*y - dy*x;
        len = FastMath.sqrtf(sx*sx + sy*sy + sz*sz);
        sx = sx/len;
        sy = sy/len;
        sz = sz/len;

        float ux = sy*dz - sz*dy;
        float uy = sz*dx - sx*dz;
        float uz = sx*dy - sy*dx;

        w = FastMath.sqrtf(ux*ux + uy*uy + uz*uz);

        // The axes go in as rows (e[0], e[4], e[8] is row 0), so this 3x3 is the inverse of the
        // camera's rotation, with forward negated into the third row.
        e[0] = sx;        e[4] = sy;        e[8] = sz;       e[12] = 0.0f;
        e[1] = ux/w;      e[5] = uy/w;      e[9] = uz/w;     e[13] = 0.0f;
        e[2] = -dx;     e[6] = -dy;     e[10] = -dz;     e[14] = 0.0f;
        e[3] = 0.0f;      e[7] = 0.0f;      e[11] = 0.0f;    e[15] = 1.0f;

        // translate multiplies on the right, giving R*T(-pos): pos is moved to the origin before
        // rotating, so transforming pos yields (0,0,0).
        translate(-pos.x ,-pos.y, -pos.z);
    }

    //
    // Modification functions
    //
    
    public void translate(float tx, float ty, float tz) {
        // Multiplies this matrix on the right by a translation, so only the last column changes,
        // becoming M*(tx,ty,tz,1). From the identity, translate(1,2,3) leaves e[12..14] = 1,2,3;
        // over a rotation the offset is rotated first, moving along the local axes.
        float temp0 = e[0] * tx + e[4] * ty + e[8] * tz + e[12];
        float temp1 = e[1] * tx + e[5] * ty + e[9] * tz + e[13];
        float temp2 = e[2] * tx + e[6] * ty + e[10] * tz + e[14];
        float temp3 = e[3] * tx + e[7] * ty + e[11] * tz + e[15];
        
        e[12] = temp0;
        e[13] = temp1;
        e[14] = temp2;
        e[15] = temp3;
    }

    /**
     * Turns the second column (e[4..6]) to point from the position held in e[12..14] toward
     * (px,py,pz), using the old third column to find the side axis. The target must differ from
     * that position.
     */
    public void orientAt(float px, float py, float pz) {
        float dx, dy, dz, len, ux, uy, uz;

        //compute direction vector, from origin to point.
        dx = px - e[12];
        dy = py - e[13];
        dz = pz - e[14];
        len = FastMath.sqrtf( dx*dx + dy*dy + dz*dz );
        dx /= len;
        dy /= len;
        dz /= len;

        //Bottom of the matrix is not changed. The side vector is the cross product of the
        //direction vector and the current third column.
        ux = dy*e[10] - dz*e[9];
        uy = dz*e[8] - dx*e[10];
        uz = dx*e[9] - dy*e[8];

        //normalize side vector
        len = FastMath.sqrtf( ux*ux + uy*uy + uz*uz );
        // A direction parallel to the current third column makes len 0 here, and the divisions
        // give NaN.
        ux /= len;
        uy /= len;
        uz /= len;

        //the new third column is the cross product of the side and direction vectors,
        //normalized.
        float cx = uy*dz - uz*dy;
        float cy = uz*dx - ux*dz;
        float cz = ux*dy - uy*dx;
        len = FastMath.sqrtf( cx*cx + cy*cy + cz*cz );

        // The side vector becomes column 0, the direction column 1 and the recomputed normalized
        // axis column 2; e[3], e[7] and e[11] are zeroed.
        e[0] = ux;   e[1] = uy;     e[2] = uz;      e[3] = 0;
        e[4] = dx;   e[5] = dy;     e[6] = dz;      e[7] = 0;
        e[8] = cx/len;  e[9] = cy/len;   e[10] = cz/len; e[11] = 0;
    }

    public void invert() {  
        // m aliases e, so every entry is copied into locals first and the results are written back
        // only at the end.
        float m[] = e;
        
        float m00 = m[0], m01 = m[1], m02 = m[2], m03 = m[3];
        float m10 = m[4], m11 = m[5], m12 = m[6], m13 = m[7];
        float m20 = m[8], m21 = m[9], m22 = m[10], m23 = m[11];
        float m30 = m[12], m31 = m[13], m32 = m[14], m33 = m[15];

        // v0..v5 are the 2x2 determinants of row pairs from columns 2 and 3, shared by the
        // cofactors below; they are later rebuilt from columns 1 and 3, then from columns 1 and 2.
        float v0 = m20 * m31 - m21 * m30;
        float v1 = m20 * m32 - m22 * m30;
        float v2 = m20 * m33 - m23 * m30;
        float v3 = m21 * m32 - m22 * m31;
        float v4 = m21 * m33 - m23 * m31;
        float v5 = m22 * m33 - m23 * m32;

        float i00 = (v5 * m11 - v4 * m12 + v3 * m13);
        float i10 = -(v5 * m10 - v2 * m12 + v1 * m13);
        float i20 = (v4 * m10 - v2 * m11 + v0 * m13);
        float i30 = -(v3 * m10 - v1 * m11 + v0 * m12);

        // Expands the determinant along the first column with the cofactors just computed; the
        // matrix must be invertible, since a zero determinant makes invDet infinite and the
        // entries infinite or NaN.
        float invDet = 1 / (i00 * m00 + i10 * m01 + i20 * m02 + i30 * m03);

        i00 *= invDet;
        i10 *= invDet;
        i20 *= invDet;
        i30 *= invDet;

        float i01 = -(v5 * m01 - v4 * m02 + v3 * m03) * invDet;
        float i11 = (v5 * m00 - v2 * m02 + v1 * m03) * invDet;
        float i21 = -(v4 * m00 - v2 * m01 + v0 * m03) * invDet;
        float i31 = (v3 * m00 - v1 * m01 + v0 * m02) * invDet;

        v0 = m10 * m31 - m11 * m30;
        v1 = m10 * m32 - m12 * m30;
        v2 = m10 * m33 - m13 * m30;
        v3 = m11 * m32 - m12 * m31;
        v4 = m11 * m33 - m13 * m31;
        v5 = m12 * m33 - m13 * m32;

        float i02 = (v5 * m01 - v4 * m02 + v3 * m03) * invDet;
        float i12 = -(v5 * m00 - v2 * m02 + v1 * m03) * invDet;
        float i22 = (v4 * m00 - v2 * m01 + v0 * m03) * invDet;
        float i32 = -(v3 * m00 - v1 * m01 + v0 * m02) * invDet;

        v0 = m21 * m10 - m20 * m11;
        v1 = m22 * m10 - m20 * m12;
        v2 = m23 * m10 - m20 * m13;
        v3 = m22 * m11 - m21 * m12;
        v4 = m23 * m11 - m21 * m13;
        v5 = m23 * m12 - m22 * m13;

        float i03 = -(v5 * m01 - v4 * m02 + v3 * m03) * invDet;
        float i13 = (v5 * m00 - v2 * m02 + v1 * m03) * invDet;
        float i23 = -(v4 * m00 - v2 * m01 + v0 * m03) * invDet;
        float i33 = (v3 * m00 - v1 * m01 + v0 * m02) * invDet;

        // Every i value is already scaled by invDet, so the inverse overwrites the input directly.
        e[0] = i00; e[1] = i01; e[2] = i02; e[3] = i03;
        e[4] = i10; e[5] = i11; e[6] = i12; e[7] = i13;
        e[8] = i20; e[9] = i21; e[10] = i22; e[11] = i23;
        e[12] = i30; e[13] = i31; e[14] = i32; e[15] = i33;
    }
    
    //
    // Query functions
    //
    
    public float project(Vector3f v) {
        // Applies the full 4x4 to (v,1) and leaves the result undivided; the caller divides x, y
        // and z by the returned w, which after loadFrustum equals the point's -z.
        float tempX = e[0] * v.x + e[4] * v.y + e[8] * v.z + e[12];
        float tempY = e[1] * v.x + e[5] * v.y + e[9] * v.z + e[13];
        float tempZ = e[2] * v.x + e[6] * v.y + e[10] * v.z + e[14];
        float tempW = e[3] * v.x + e[7] * v.y + e[11] * v.z + e[15];
        
        v.x = tempX;
        v.y = tempY;
        v.z = tempZ;
        
        return tempW;
    }
    
    public void transform(Vector3f v) {
        // Treats the matrix as affine: the bottom row is ignored and w is taken as 1, so a
        // projection needs project instead.
        float x = e[0] * v.x + e[4] * v.y + e[8] * v.z + e[12];
        float y = e[1] * v.x + e[5] * v.y + e[9] * v.z + e[13];
        float z = e[2] * v.x + e[6] * v.y + e[10] * v.z + e[14];
        
        v.x = x; v.y = y; v.z = z;
    }
    
    public void transform(Vector3f in, Vector3f out) {
        // The results go to locals first, so in and out may be the same vector.
        float x = e[0] * in.x + e[4] * in.y + e[8] * in.z + e[12];
        float y = e[1] * in.x + e[5] * in.y + e[9] * in.z + e[13];
        float z = e[2] * in.x + e[6] * in.y + e[10] * in.z + e[14];

        out.x = x; out.y = y; out.z = z;
    }
    
    public void rotate(Vector3f in, Vector3f out) {        
        // Applies only the upper 3x3, dropping translation as suits directions; in is copied
        // first, so in and out may be the same object.
        float x = in.x, y=in.y, z =in.z ;
        out.x = e[0] * x + e[4] * y + e[8] * z;
        out.y = e[1] * x + e[5] * y + e[9] * z;
        out.z = e[2] * x + e[6] * y + e[10] * z;
    }
    
    public boolean equals(Matrix4f matrix, float epsilon) {
        // An overload, not an override of Object.equals: it returns true when each of the sixteen
        // entries differs by at most epsilon.
        float[] m = matrix.e;

        for (int i=0; i<16; i++) {
            if (FastMath.fabsf(e[i] - m[i]) > epsilon)
                return false;
        }

        return true;
    }
    
    public void write4x3(BinaryWriter p) throws IOException {
        // Writes twelve floats column by column, rows 0 to 2 of each; the bottom row is not
        // stored.
        for (int i = 0; i < 4; i++) {
            final int offset = i << 2;
            p.writeFloat(e[offset]);
            p.writeFloat(e[offset + 1]);
            p.writeFloat(e[offset + 2]);
        }
    }
    
    public void read4x3(BinaryReader p) throws IOException {
        for (int i = 0; i < 4; i++) {
            final int offset = i << 2;
            e[offset] = p.readFloat();
            e[offset + 1] = p.readFloat();
            e[offset + 2] = p.readFloat();
        }
        // The bottom row is absent from the stream, so it is reset to 0,0,0,1; a round trip
        // reproduces only affine matrices.
        e[3] = 0;
        e[7] = 0;
        e[11] = 0;
        e[15] = 1;
    }
    
    public static void mul(Matrix4f lhs, Matrix4f rhs, Matrix4f out) {
        // Computes out = lhs * rhs in column-major form: each temp is a row of lhs dotted with a
        // column of rhs. All sixteen are computed before any write, so out may be lhs or rhs.
        float temp0 = rhs.e[0] * lhs.e[0] + rhs.e[1] * lhs.e[4] + rhs.e[2] * lhs.e[8] + rhs.e[3] * lhs.e[12];
        float temp4 = rhs.e[4] * lhs.e[0] + rhs.e[5] * lhs.e[4] + rhs.e[6] * lhs.e[8] + rhs.e[7] * lhs.e[12];
        float temp8 = rhs.e[8] * lhs.e[0] + rhs.e[9] * lhs.e[4] + rhs.e[10] * lhs.e[8] + rhs.e[11] * lhs.e[12];
        float temp12 = rhs.e[12] * lhs.e[0] + rhs.e[13] * lhs.e[4] + rhs.e[14] * lhs.e[8] + rhs.e[15] * lhs.e[12];
        
        float temp1 = rhs.e[0] * lhs.e[1] + rhs.e[1] * lhs.e[5] + rhs.e[2] * lhs.e[9] + rhs.e[3] * lhs.e[13];
        float temp5 = rhs.e[4] * lhs.e[1] + rhs.e[5] * lhs.e[5] + rhs.e[6] * lhs.e[9] + rhs.e[7] * lhs.e[13];
        float temp9 = rhs.e[8] * lhs.e[1] + rhs.e[9] * lhs.e[5] + rhs.e[10] * lhs.e[9] + rhs.e[11] * lhs.e[13];
        float temp13 = rhs.e[12] * lhs.e[1] + rhs.e[13] * lhs.e[5] + rhs.e[14] * lhs.e[9] + rhs.e[15] * lhs.e[13];

        float temp2 = rhs.e[0] * lhs.e[2] + rhs.e[1] * lhs.e[6] + rhs.e[2] * lhs.e[10] + rhs.e[3] * lhs.e[14];
        float temp6 = rhs.e[4] * lhs.e[2] + rhs.e[5] * lhs.e[6] + rhs.e[6] * lhs.e[10] + rhs.e[7] * lhs.e[14];
        float temp10 = rhs.e[8] * lhs.e[2] + rhs.e[9] * lhs.e[6] + rhs.e[10] * lhs.e[10] + rhs.e[11] * lhs.e[14];
        float temp14 = rhs.e[12] * lhs.e[2] + rhs.e[13] * lhs.e[6] + rhs.e[14] * lhs.e[10] + rhs.e[15] * lhs.e[14];
        
        float temp3 = rhs.e[0] * lhs.e[3] + rhs.e[1] * lhs.e[7] + rhs.e[2] * lhs.e[11] + rhs.e[3] * lhs.e[15];
        float temp7 = rhs.e[4] * lhs.e[3] + rhs.e[5] * lhs.e[7] + rhs.e[6] * lhs.e[11] + rhs.e[7] * lhs.e[15];
        float temp11 = rhs.e[8] * lhs.e[3] + rhs.e[9] * lhs.e[7] + rhs.e[10] * lhs.e[11] + rhs.e[11] * lhs.e[15];
        float temp15 = rhs.e[12] * lhs.e[3] + rhs.e[13] * lhs.e[7] + rhs.e[14] * lhs.e[11] + rhs.e[15] * lhs.e[15];

        out.e[0] = temp0; out.e[1] = temp1; out.e[2] = temp2; out.e[3] = temp3;
        out.e[4] = temp4; out.e[5] = temp5; out.e[6] = temp6; out.e[7] = temp7;
        out.e[8] = temp8; out.e[9] = temp9; out.e[10] = temp10; out.e[11] = temp11;
        out.e[12] = temp12; out.e[13] = temp13; out.e[14] = temp14; out.e[15] = temp15;
    }
        
    public static void mulAffine(Matrix4f lhs, Matrix4f rhs, Matrix4f out) {
        // Assumes both inputs have bottom row 0,0,0,1. Those terms are dropped, lhs.e[12..14] is
        // added to the translation, and out's bottom row is forced, so non-affine inputs give a
        // result that differs from mul.
        float temp0 = rhs.e[0] * lhs.e[0] + rhs.e[1] * lhs.e[4] + rhs.e[2] * lhs.e[8];
        float temp4 = rhs.e[4] * lhs.e[0] + rhs.e[5] * lhs.e[4] + rhs.e[6] * lhs.e[8];
        float temp8 = rhs.e[8] * lhs.e[0] + rhs.e[9] * lhs.e[4] + rhs.e[10] * lhs.e[8];
        float temp12 = rhs.e[12] * lhs.e[0] + rhs.e[13] * lhs.e[4] + rhs.e[14] * lhs.e[8] + lhs.e[12];
        
        float temp1 = rhs.e[0] * lhs.e[1] + rhs.e[1] * lhs.e[5] + rhs.e[2] * lhs.e[9];
        float temp5 = rhs.e[4] * lhs.e[1] + rhs.e[5] * lhs.e[5] + rhs.e[6] * lhs.e[9];
        float temp9 = rhs.e[8] * lhs.e[1] + rhs.e[9] * lhs.e[5] + rhs.e[10] * lhs.e[9];
        float temp13 = rhs.e[12] * lhs.e[1] + rhs.e[13] * lhs.e[5] + rhs.e[14] * lhs.e[9] + lhs.e[13];

        float temp2 = rhs.e[0] * lhs.e[2] + rhs.e[1] * lhs.e[6] + rhs.e[2] * lhs.e[10];
        float temp6 = rhs.e[4] * lhs.e[2] + rhs.e[5] * lhs.e[6] + rhs.e[6] * lhs.e[10];
        float temp10 = rhs.e[8] * lhs.e[2] + rhs.e[9] * lhs.e[6] + rhs.e[10] * lhs.e[10];
        float temp14 = rhs.e[12] * lhs.e[2] + rhs.e[13] * lhs.e[6] + rhs.e[14] * lhs.e[10] + lhs.e[14];

        out.e[0] = temp0; out.e[1] = temp1; out.e[2] = temp2; out.e[3] = 0;
        out.e[4] = temp4; out.e[5] = temp5; out.e[6] = temp6; out.e[7] = 0;
        out.e[8] = temp8; out.e[9] = temp9; out.e[10] = temp10; out.e[11] = 0;
        out.e[12] = temp12; out.e[13] = temp13; out.e[14] = temp14; out.e[15] = 1;
    }
    
}
