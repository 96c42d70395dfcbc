/*
 * Stores a plane as four coefficients a, b, c, d with a*x+b*y+c*z+d = 0, built from a normal and a
 * point on the plane. Points are then measured by their signed distance and classified as in
 * front, behind or on the plane.
 */
package com.syvolor.tanks.utils;

import com.syvolor.odin.math.FastMath;

public final class Plane {
    public static final int Side_Behind = -1;
    public static final int Side_On = 0;
    public static final int Side_Infront = 1;

    public float[] e = new float[4];
    
    public final void set( float[] _Nromal, int _NrmOffset, float[] _OrginLoc, int _OrgOffset )
    {
        e[0] = _Nromal[_NrmOffset + 0];
        e[1] = _Nromal[_NrmOffset + 1];
        e[2] = _Nromal[_NrmOffset + 2];

        // d is the negated dot of the normal with the given point, so that point evaluates to
        // zero.
        e[3] = -MathUtils.Dot3f( _Nromal, _NrmOffset, _OrginLoc, _OrgOffset );
    }

    /**
     * Dividing all four coefficients by the normal's length keeps the same plane but makes
     * getDistance a true distance; a zero-length normal yields non-finite coefficients.
     */
    public final void normalize() 
    {
        final float fLen = FastMath.sqrtf( ( e[0] * e[0] ) + 
                                           ( e[1] * e[1] ) +
                                           ( e[2] * e[2] ) );
        
        e[0] /= fLen;
        e[1] /= fLen;
        e[2] /= fLen;
        e[3] /= fLen;
    }

    /**
     * Returns a*x+b*y+c*z+d, which is a distance in world units only after normalize.
     */
    public final float getDistance( float[] _Point, int _Offset )
    {
        return (MathUtils.Dot3f( e, 0, _Point, _Offset ) + e[3]);
    }
    
    public final int getSide( float[] _Point, int _Offset ) {

        float fDistance = MathUtils.Dot3f( e, 0, _Point, _Offset ) + e[3];

        // Points within 0.001 of the plane count as on it; for example, 0.0005 gives Side_On and
        // -0.002 gives Side_Behind.
        if( fDistance >= 0.001f )     return( Plane.Side_Infront );
        if( fDistance <= -0.001f )   return( Plane.Side_Behind  );
        
        return( Plane.Side_On );
    }
}
