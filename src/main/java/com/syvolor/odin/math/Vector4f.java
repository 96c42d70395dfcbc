package com.syvolor.odin.math;

/**
 * Four component vector, e.g. one column of a Matrix4f.
 */
public class Vector4f {
    public float x;
    public float y;
    public float z;
    public float w;
}
