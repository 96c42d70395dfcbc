/*
 * Plane stored as normal n and offset d, so that points p with n·p + d = 0 lie on it. Signed
 * distances and a side classification both follow from that sum. The four floats are written and
 * read in the same order.
 */
package com.syvolor.odin.math;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

public class Planef {
    public Vector3f n = new Vector3f();
    public float d;

    public static final int Side_Behind = -1;
    public static final int Side_On = 0;
    public static final int Side_Infront = 1;

    public Planef() {
    }

    public Planef(Vector3f normal, Vector3f point) {
        set(normal, point);
    }

    public Planef(Vector3f p0, Vector3f p1, Vector3f p2) {
        Vector3f.makeNormal(p0, p1, p2, n);
        d = -Vector3f.dot(n, p0);
    }

    public final void set(Vector3f normal, Vector3f point) {
        n.set(normal);
        d = -Vector3f.dot(n, point);
    }

    /**
     * Signed value n·p + d; it equals the true distance only when n has unit length.
     */
    public final float getDistance(float x, float y, float z) {
        return n.x * x + n.y * y + n.z * z + d;
    }

    public final float getDistance(Vector3f point) {
        return Vector3f.dot(n, point) + d;
    }

    /**
     * Values within 0.001 of zero count as on the plane; e.g. n = (0,1,0), d = -2 and y = 2.0005
     * give 0.0005, so Side_On.
     */
    public final int getSide(float x, float y, float z) {
        float dist = n.x * x + n.y * y + n.z * z + d;
        if (dist >= 0.001f) return Side_Infront;
        if (dist <= -0.001f)return Side_Behind;
        return Side_On;
    }

    public final int getSide(Vector3f point) {
        return getSide(point.x, point.y, point.z);
    }

    public void write(BinaryWriter writer) throws IOException {
        writer.writeFloat(n.x);
        writer.writeFloat(n.y);
        writer.writeFloat(n.z);
        writer.writeFloat(d);
    }

    public void read(BinaryReader reader) throws IOException {
        n.x = reader.readFloat();
        n.y = reader.readFloat();
        n.z = reader.readFloat();
        d = reader.readFloat();
    }
}
