/*
 * Float rectangle given by a corner (x, y) and a size, with the far edges derived on demand. It
 * copies from int or float rectangles, tests overlap, moves, and compares field by field. It
 * serializes its four floats in x, y, width, height order.
 */
package com.syvolor.odin.math;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

/**
 * Two dimensional axis aligned rectangle
 */
public class Rectf {
    public float x;
    public float y;
    public float width;
    public float height;

    public Rectf() {
    }

    public Rectf(Rectf copyFrom) {
        x = copyFrom.x;
        y = copyFrom.y;
        width = copyFrom.width;
        height = copyFrom.height;
    }

    public Rectf(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Each int is widened to float, so magnitudes above 2^24 may round.
     */
    public void set(Recti copyFrom) {
        x = copyFrom.x;
        y = copyFrom.y;
        width = copyFrom.width;
        height = copyFrom.height;
    }

    public void set(Rectf copyFrom) {
        x = copyFrom.x;
        y = copyFrom.y;
        width = copyFrom.width;
        height = copyFrom.height;
    }

    // Return the right side of the rect
    public float X2() {
        return x + width;
    }

    // Return the bottom of the rect
    public float Y2() {
        return y + height;
    }

    // Check if this rect intersects another
    public boolean intersects(Rectf b) {
        // Only strict separation returns false, so rectangles that merely share an edge count as
        // intersecting; e.g. x = 0, width = 10 against b.x = 10 passes every test. Negative sizes
        // are not normalized.
        if (x > b.x + b.width)  return false;
        if (x + width < b.x)    return false;
        if (y > b.y + b.height) return false;
        if (y + height < b.y)   return false;
        return true;
    }

    public void write(BinaryWriter writer) throws IOException {
        writer.writeFloat(x);
        writer.writeFloat(y);
        writer.writeFloat(width);
        writer.writeFloat(height);
    }

    public void read(BinaryReader reader) throws IOException {
        x = reader.readFloat();
        y = reader.readFloat();
        width = reader.readFloat();
        height = reader.readFloat();
    }

    public void translate(float dx, float dy) {
        x += dx;
        y += dy;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o instanceof Rectf) {
            Rectf other = (Rectf)o;
            // Exact float comparison: a NaN field makes two distinct objects unequal, while 0 and
            // -0 compare equal.
            if(x != other.x || y != other.y ||
                    width != other.width || height != other.height)
                return false;
            return true;
        }
        return false;
    }
}
