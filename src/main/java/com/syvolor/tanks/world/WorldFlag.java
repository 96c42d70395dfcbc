/*
 * Holds one named marker read from a binary stream: a name, an optional type, a transform, and
 * four integer and four text slots. load fills the fields in stream order, and clone makes an
 * independent copy. unload nulls every field, after which the name, type and transform getters
 * return null and the indexed getters throw.
 */
package com.syvolor.tanks.world;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.Matrix4f;

import java.io.IOException;

public class WorldFlag {
	
	private String m_Name;
	private String m_Type;
	private Matrix4f m_mLocal = new Matrix4f();
	private int[] m_IntData = new int[4];
	private String[] m_TextData = new String[4];
	
	public String getName() {
        return m_Name;
	}
	
	public String getType() {
        return m_Type;
	}
	
	public Matrix4f getTransform() {
        return m_mLocal;
	}
	
	public int getIntData( int _Index ) {
        return m_IntData[_Index];
	}
	
	public String getTextData( int _Index ) {
        return m_TextData[_Index];
	}
	
	/**
	 * The new object gets its own matrix and arrays with the values copied in, while the Strings
	 * are shared because Java strings are immutable.
	 */
	@Override
	public WorldFlag clone() {
		
        WorldFlag flag = new WorldFlag();
		
		flag.m_Name = m_Name;
		flag.m_Type = m_Type;
		flag.m_mLocal.set(m_mLocal);
        System.arraycopy(m_IntData, 0, flag.m_IntData, 0, 4);
        System.arraycopy(m_TextData, 0, flag.m_TextData, 0, 4);
		
		return flag;
	}
	
	public void load( BinaryReader _reader ) throws IOException {
		
		// The name is always lowercased, while the type may be null and is lowercased only when
		// present.
		m_Name = _reader.readString().toLowerCase();
		m_Type = _reader.readString();
        if( m_Type != null )
        {
            m_Type = m_Type.toLowerCase();
        }

        // The transform is read in the stream's 4x3 matrix form into the 4x4 matrix.
        _reader.readMatrix4x3f( m_mLocal );
		
        // The read order must match the stream: name, type, matrix, four ints, then four strings.
        for( int i=0; i < 4; ++i )
        {
            m_IntData[i] = _reader.readS32();
        }
		
        for( int i=0; i < 4; ++i )
        {
            m_TextData[i] = _reader.readString();
        }
	}

    public void unload()
    {
        m_Name       = null;
        m_Type       = null;
        m_mLocal     = null;
        m_IntData    = null;
        m_TextData   = null;
    }
}
