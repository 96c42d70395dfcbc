package com.syvolor.odin.math;

/**
 * Two dimensional integer vector, used for window positions and sizes.
 */
public class Vector2i {
    public int x;
    public int y;

    public Vector2i() {
    }
}
