/*
 * Pools a fixed number of entities of one type, all created up front by the world, and moves them
 * between a free stack and a compact active list. spawn pops from the free stack and calls
 * onSpawn, while despawn and update push entities back and fill the gap with the last active
 * entity, so active order is not kept. The remaining methods walk the active list for lookup,
 * picking, updating and rendering. Save and load record the ids in both lists so the lists can be
 * rebuilt through the world's entity lookup.
 */
package com.syvolor.tanks.world;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class EntityList {

    private Entity[] m_Free;
    private int m_NumFree;
    private Entity[] m_List;
    private int m_Size;

    /**
     * The pool never grows, so _Size is the fixed capacity, and every entity starts on the free
     * stack.
     */
    public EntityList( int _Size, int _Type, World _World )
    {
        m_Free = new Entity[_Size];
        m_NumFree = _Size;

        m_List = new Entity[_Size];
        m_Size = 0;

        for( int i=0; i < _Size; ++i )
        {
            m_Free[i] = _World.createEntity( _Type );
        }
    }

    /**
     * After this, any call that indexes the arrays throws NullPointerException.
     */
    public void free() {

        m_Free = null;
        m_NumFree = 0;
        
        m_List = null;
        m_Size = 0;
    }

    /**
     * Returns the active entities to the free stack without calling onDespawn, unlike despawn().
     */
    public void clear() {

        final int sz = m_Size;

        for( int i=0; i < sz; ++i )
        {
            m_Free[m_NumFree++] = m_List[i];
        }

        m_Size = 0;
    }

    public int size()
    {
        return( m_Size );
    }

    public Entity get( int _Index )
    {
        return( m_List[_Index] );
    }

    public int capacity()
    {
        return( m_Free.length );
    }

    /**
     * The layout is the active count, then each active entity's id followed by its own data, then
     * the free count and the free ids; loadGame reads them in the same order.
     */
    public void saveGame( BinaryWriter _writer ) throws IOException {

        _writer.writeInt( m_Size );

        for( int i=0; i < m_Size; ++i )
        {
            Entity e = m_List[i];

            _writer.writeInt( e.getID() );

            e.onSaveGame( _writer );
        }

        _writer.writeInt( m_NumFree );

        for( int i=0; i < m_NumFree; ++i )
        {
            Entity e = m_Free[i];

            _writer.writeInt( e.getID() );
        }

    }

    /**
     * despawn first returns all active entities to free, then the saved ids overwrite both arrays,
     * each id resolved through the world.
     */
    public void loadGame( TankRecon _tanks, BinaryReader _reader ) throws IOException {

        World w = _tanks.getWorld();

        despawn();

        m_Size = _reader.readInt();

        for( int i=0; i < m_Size; ++i )
        {
            Entity e = w.getEntity( _reader.readInt() );

            m_List[i] = e;

            e.onLoadGame( _tanks, _reader );
        }

        m_NumFree = _reader.readInt();

        for( int i=0; i < m_NumFree; ++i )
        {
            Entity e = w.getEntity( _reader.readInt() );

            m_Free[i] = e;
        }
    }

    /**
     * Returns null when the pool is empty; otherwise it reuses the most recently freed entity,
     * last in first out.
     */
    public Entity spawn( int _SpawnData )
    {
        if( m_NumFree > 0 )
        {
            m_List[m_Size] = m_Free[--m_NumFree];

            m_List[m_Size].onSpawn( _SpawnData );

            return( m_List[m_Size++] );
        }

        return( null );
    }

    public void despawn( Entity _Entity )
    {
        for( int i=0; i < m_Size; ++i )
        {
            if( m_List[i] == _Entity )
            {
                _Entity.onDespawn();

                m_Free[m_NumFree++] = _Entity;

                // The test uses the size before the decrement, and m_List[m_Size] then reads the
                // former last entry; for example, with 3 active and a match at 0, slot 0 takes the
                // entity from slot 2, while a single active entity leaves nothing to copy.
                if( m_Size-- > 1 )
                {
                    m_List[i] = m_List[m_Size];
                }
            }
        }
    }

    public void despawn()
    {
        final int sz = m_Size;

        for( int i=0; i < sz; ++i )
        {
            m_List[i].onDespawn();

            m_Free[m_NumFree++] = m_List[i];
        }

        m_Size = 0;
    }

    public Entity findEntity( int _ID )
    {
        final int sz = m_Size;

        for( int i=0; i < sz; ++i )
        {
            if( m_List[i].getID() == _ID )
            {
                return( m_List[i] );
            }
        }

        return( null );
    }

    /**
     * Returns the nearest entity strictly inside radius _r in x and y, or null. Elements 12 and 13
     * of the local matrix are read as the position, and squared distances are compared to avoid a
     * square root.
     */
    public Entity findClosest2d( float _x, float _y, float _r )
    {
        float fRadiusSq = _r * _r;

        final int sz = m_Size;

        Entity ePicked = null;
        float   fLastDist = Float.MAX_VALUE;

        for( int i=0; i < sz; ++i )
        {
            Entity e = m_List[i];

            float[] loc = e.getLocal().e;

            float fdx = _x - loc[12];
            float fdy = _y - loc[13];
            
            final float fDistSq = fdx*fdx + fdy*fdy;

            if( fDistSq < fRadiusSq )
            {
                if( fDistSq < fLastDist )
                {
                    ePicked = e;
                    fLastDist = fDistSq;
                }
            }
        }

        return( ePicked );
    }
    
    public void update( int _tick )
    {
        // m_Size is re-read on each pass because removals shrink it during the loop.
        for( int i=0; i < m_Size; ++i )
        {
            if( m_List[i].onUpdate( _tick ) == false )
            {
                m_List[i].onDespawn();

                m_Free[m_NumFree++] = m_List[i];

                if( m_Size-- > 1 )
                {
                    m_List[i] = m_List[m_Size];
                }
                // revisit this slot, it now holds the former last entity
                i--;
            }
        }
        
        return;
    }

    public void render( TanksSceneJob _job )
    {
        final int sz = m_Size;

        for( int i=0; i < sz; ++i )
        {
            m_List[i].onRender( _job );
        }
    }

    /**
     * The same record is passed to every active entity in list order.
     */
    public void closestTargetInView( ClosestRec _Rec )
    {
        final int sz = m_Size;

        for( int i=0; i < sz; ++i )
        {
            m_List[i].closestTargetInView( _Rec );
        }

        return;
    }
}
