/*
 * Integer counterpart of the float rectangle, with the same corner-and-size fields, edge-inclusive
 * overlap test, translation and field-wise equality. It is serialized as four signed 32-bit values
 * in x, y, width, height order.
 */
package com.syvolor.odin.math;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

/**
 * Two dimensional axis aligned rectangle
 */
public final class Recti {
    public int x;
    public int y;
    public int width;
    public int height;

    public Recti() {
    }

    public Recti(Recti copyFrom) {
        x = copyFrom.x;
        y = copyFrom.y;
        width = copyFrom.width;
        height = copyFrom.height;
    }

    public Recti(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void set(Recti copyFrom) {
        x = copyFrom.x;
        y = copyFrom.y;
        width = copyFrom.width;
        height = copyFrom.height;
    }

    /**
     * x + width wraps when the sum passes the int range.
     */
    public int X2() {
        return x + width;
    }

    public int Y2() {
        return y + height;
    }

    public boolean intersects(Recti b) {
        // Shared edges count as intersecting, so a rectangle at x = 0 with width 10 overlaps one
        // starting at x = 10.
        if (x > b.x + b.width)  return false;
        if (x + width < b.x)    return false;
        if (y > b.y + b.height) return false;
        if (y + height < b.y)   return false;
        return true;
    }

    /**
     * read must consume the same four values in the same order for a round trip.
     */
    public void write(BinaryWriter writer) throws IOException {
        writer.writeS32(x);
        writer.writeS32(y);
        writer.writeS32(width);
        writer.writeS32(height);
    }

    public void read(BinaryReader reader) throws IOException {
        x = reader.readS32();
        y = reader.readS32();
        width = reader.readS32();
        height = reader.readS32();
    }

    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o instanceof Recti) {
            Recti other = (Recti)o;
            if(x != other.x || y != other.y ||
                    width != other.width || height != other.height)
                return false;
            return true;
        }
        return false;
    }
}
