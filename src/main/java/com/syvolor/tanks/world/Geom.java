/*
 * Holds bounding data for a shape: a radius with its cached square, a separate 2D radius, and an
 * origin-centred box given by half-extents with derived min and max corners. setRadius and load
 * keep the squared radius in step with the radius, while setRadius2d and setExtents fill the other
 * parts. save and load write and read the fields in the same order.
 */
package com.syvolor.tanks.world;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

public class Geom {

    /**
     * This field is public, so assigning it directly bypasses setRadius and leaves m_fSqrRadius
     * unchanged.
     */
    public float m_fRadius;
    private float m_fSqrRadius;
    private float m_fRadius2d;
    private float[] m_vMin = new float[3];
    private float[] m_vMax = new float[3];
    private float[] m_vExtents = new float[3];

    public Geom() {
    }

    /**
     * Values are copied into this object's own arrays, so the copy shares no vectors with _Src.
     */
    public Geom( Geom _Src ) {

        m_fRadius   = _Src.m_fRadius;
        m_fSqrRadius= _Src.getSqrRadius();
        m_fRadius2d = _Src.getRadius2d();

        System.arraycopy( _Src.getMin(), 0, m_vMin, 0, 3 );
        System.arraycopy( _Src.getMax(), 0, m_vMax, 0, 3 );
        System.arraycopy( _Src.getExtents(), 0, m_vExtents, 0, 3 );
    }

    public void setRadius( float _Radius ) {

        m_fRadius       = _Radius;
        m_fSqrRadius    = m_fRadius * m_fRadius;
    }

    public float getSqrRadius() {

        return( m_fSqrRadius );
    }

    public void setRadius2d( float _Radius2d ) {

        m_fRadius2d = _Radius2d;
    }

    public float getRadius2d() {

        return( m_fRadius2d );
    }

    /**
     * This returns the internal array itself, so a caller's changes alter this Geom.
     */
    public float[] getMin() {
        return( m_vMin );
    }

    public float[] getMax() {

        return( m_vMax );
    }

    /**
     * Min is the negated extents and max equals them; for example, extents (2,1,3) give min
     * (-2,-1,-3) and max (2,1,3).
     */
    public void setExtents( float x, float y, float z ) {

        m_vExtents[0] = x;
        m_vExtents[1] = y;
        m_vExtents[2] = z;

        m_vMin[0] = -x;
        m_vMin[1] = -y;
        m_vMin[2] = -z;

        m_vMax[0] = x;
        m_vMax[1] = y;
        m_vMax[2] = z;
    }

    public float[] getExtents()
    {
        return( m_vExtents );
    }

    public void save( BinaryWriter _writer ) throws IOException {

        _writer.writeFloat( m_fRadius );
        _writer.writeFloat( m_fRadius2d );
        _writer.write( m_vMin );
        _writer.write( m_vMax );
        _writer.write( m_vExtents );
    }

    /**
     * The squared radius is not stored in the stream, so it is recomputed from the loaded radius.
     */
    public void load( BinaryReader _reader ) throws IOException {

        m_fRadius   = _reader.readFloat();
        m_fRadius2d = _reader.readFloat();
        _reader.read( m_vMin );
        _reader.read( m_vMax );
        _reader.read( m_vExtents );

        m_fSqrRadius = m_fRadius * m_fRadius;
    }

}
