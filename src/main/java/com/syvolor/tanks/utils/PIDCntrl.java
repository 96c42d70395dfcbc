/*
 * Combines a proportional term, a running sum over a fixed window and a one-step difference, all
 * taken from a power-of-two ring buffer of past inputs. update stores each sample in the ring and
 * keeps the window sum current by subtracting the sample it overwrites. tune sets the three gains,
 * and clear resets the buffer, sum and history flag. Saving writes only the gains, and loading
 * clears the history before reading them back.
 */
package com.syvolor.tanks.utils;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;

import java.io.IOException;

public class PIDCntrl {

    private float m_fP, m_fI, m_fD;
    private float[] m_fQueue;
    private int m_Index;
    private int m_QueueSize;
    private int m_QueueMask;
    private boolean m_bHasHistory;
    private float m_fIntegral;


    public PIDCntrl( int _power )
    {
        // The size is 2 to the power _power, so the index can wrap with a bitwise AND on the mask;
        // for example, _power 3 gives 8 slots and mask 7.
        m_QueueSize = 1 << _power;
        m_QueueMask = m_QueueSize - 1;

        m_fQueue = new float[m_QueueSize];

        clear();
    }

    /**
     * The gains are read from the first three elements in P, I, D order.
     */
    public void tune( float[] _pv )
    {
        m_fP = _pv[0];
        m_fI = _pv[1];
        m_fD = _pv[2];
    }

    public void tune( float _P, float _I, float _D )
    {
        m_fP = _P;
        m_fI = _I;
        m_fD = _D;
    }

    public float update( float _X )
    {
        float fD = 0.0f;

        // The first sample after construction, clear or load has no predecessor, so the difference
        // term stays zero.
        if( !m_bHasHistory )
        {
            m_bHasHistory = true;
        }
        else
        {
            // m_Index still points at the previous sample here, so fD is the change since the last
            // update.
            fD = _X - m_fQueue[m_Index];
        }

        // After advancing, the slot holds the sample from N updates ago (or zero), which is
        // removed from the sum before the new one replaces it, so m_fIntegral is the sum of the
        // last N inputs; with 4 slots and inputs 1,2,3,4,5 the fifth call removes 1 and gives 14.
        m_Index = ( m_Index + 1 ) & m_QueueMask;
        
        m_fIntegral -= m_fQueue[m_Index];
        m_fIntegral += _X;

        m_fQueue[m_Index] = _X;

        return m_fP * _X + m_fI * m_fIntegral + m_fD * fD;
    }

    public void clear()
    {
        for( int i=0; i < m_QueueSize; ++i )
        {
            m_fQueue[i] = 0.0f;
        }

        m_Index = 0;

        m_fIntegral = 0.0f;

        m_bHasHistory = false;
    }

    public void onSaveGame( BinaryWriter _writer ) throws IOException {

        _writer.writeFloat( m_fP );
        _writer.writeFloat( m_fI );
        _writer.writeFloat( m_fD );
    }

    /**
     * Only the gains are restored, and clear runs first so buffered history and the running sum
     * start from zero.
     */
    public void onLoadGame( TankRecon _tanks, BinaryReader _reader ) throws IOException {
        
        clear();

        m_fP = _reader.readFloat();
        m_fI = _reader.readFloat();
        m_fD = _reader.readFloat();
    }
}
