package com.syvolor.odin.math;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

/**
 * Three dimensional vector. The static helpers may be given the same vector as input and output.
 */
public class Vector3f {
    public float x;
    public float y;
    public float z;

    public Vector3f() {
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3f src) {
        x = src.x;
        y = src.y;
        z = src.z;
    }

    public final float getMag() {
        return FastMath.sqrtf(x * x + y * y + z * z);
    }

    /**
     * Scales to unit length. A zero vector divides by zero.
     */
    public final void normalize() {
        float mag = getMag();
        x /= mag;
        y /= mag;
        z /= mag;
    }

    public static void add(Vector3f a, Vector3f b, Vector3f out) {
        out.x = a.x + b.x;
        out.y = a.y + b.y;
        out.z = a.z + b.z;
    }

    public static void scale(Vector3f v, float s, Vector3f out) {
        out.x = v.x * s;
        out.y = v.y * s;
        out.z = v.z * s;
    }

    public static float dot(Vector3f a, Vector3f b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public static void cross(Vector3f a, Vector3f b, Vector3f out) {
        // Temporaries first, because out may be a or b.
        float x = a.y * b.z - a.z * b.y;
        float y = a.z * b.x - a.x * b.z;
        float z = a.x * b.y - a.y * b.x;
        out.x = x;
        out.y = y;
        out.z = z;
    }

    /**
     * Unit normal of the triangle p0, p1, p2, facing the side from which the points run
     * counter-clockwise: (p1 - p0) x (p2 - p0).
     */
    public static void makeNormal(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f out) {
        float ax = p1.x - p0.x, ay = p1.y - p0.y, az = p1.z - p0.z;
        float bx = p2.x - p0.x, by = p2.y - p0.y, bz = p2.z - p0.z;
        out.x = ay * bz - az * by;
        out.y = az * bx - ax * bz;
        out.z = ax * by - ay * bx;
        out.normalize();
    }

    /**
     * Field order must match read.
     */
    public void write(BinaryWriter writer) throws IOException {
        writer.writeFloat(x);
        writer.writeFloat(y);
        writer.writeFloat(z);
    }

    public void read(BinaryReader reader) throws IOException {
        x = reader.readFloat();
        y = reader.readFloat();
        z = reader.readFloat();
    }
}
