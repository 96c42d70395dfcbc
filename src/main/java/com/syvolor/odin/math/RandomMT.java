/*
 * Mersenne Twister style generator of 32-bit ints. A 624-word state is seeded, then regenerated in
 * a whole block whenever the read index runs off its end. Each word is tempered by shifts and
 * masks before it is returned. The float, ranged and boolean helpers all draw from nextInt, so
 * every call advances the same state.
 */
package com.syvolor.odin.math;

public class RandomMT {
    private static final int N = 624;
    private static final int M = 397;

    private static final int MATRIX_A = 0x9908b0df ;  /* constant vector a */
    private static final int UPPER_MASK = 0x80000000 ; /* most significant w-r bits */
    private static final int LOWER_MASK = 0x7fffffff ; /* least significant r bits */

    private static final int[] mag01 = new int[]{
            0x0, MATRIX_A
    };

    // State Vector
    int[] m_MT;
    int m_Index;

    public RandomMT() {
        this(5489);
    }

    public RandomMT(int seed) {
        m_MT = new int[N];
        m_Index = 0;

        setSeed(seed);
    }

    public void setSeed(int seed)
    {
        m_MT[0] = seed & 0xffffffff;
        // The loop leaves m_Index at N, so the first nextInt regenerates the whole block before
        // returning anything.
        for (m_Index = 1; m_Index < N; m_Index++) {
            int prev = m_MT[m_Index-1];
            m_MT[m_Index] = 1812433253 * (prev ^ (prev >>> 30)) + m_Index;
        }
    }

    public int nextInt()
    {
        int[] mt = m_MT;
        int mti = m_Index;
        int y;

        if (mti >= N)
        { /* generate N words at one time */
            int kk;
            for (kk=0;kk<N-M;kk++) {
                y = (mt[kk] & UPPER_MASK) | (mt[kk+1] & LOWER_MASK);
                mt[kk] = mt[kk+M] ^ (y >>> 1) ^ mag01[y & 0x1];
            }
            // The second loop wraps index kk+M back to the start of the array through kk+(M-N),
            // and the last word pairs with word 0.
            for (;kk<N-1;kk++) {
                y = (mt[kk] & UPPER_MASK) | (mt[kk+1] & LOWER_MASK);
                mt[kk] = mt[kk+(M-N)] ^ (y >>> 1) ^ mag01[y & 0x1];
            }
            y = (mt[N-1] & UPPER_MASK) | (mt[0] & LOWER_MASK);
            mt[N-1] = mt[M-1] ^ (y >>> 1) ^ mag01[y & 0x1];

            mti = 0;
        }

        y = mt[mti++];
        y ^= y >>> 11;
        y ^= (y << 7) & 0x9d2c5680;
        y ^= (y << 15) & 0xefc60000;
        y ^= (y >>> 18);

        m_Index = mti;
        return y;
    }

    public int nextInt(int max)
    {
        return (int)(max*nextFloat());
    }

    public int nextInt(int min, int max)
    {
        return min+(int)((max-min)*nextFloat());
    }

    public float nextFloat()
    {
        // Only the top 24 bits are kept and divided by 2^32, so results lie in [0, 1) in steps of
        // 2^-24 and are exact in float.
        long i = nextInt() & 0xffffffffL;
        return (float)((i & 0xffffff00L) * (1.0/(1L<<32)));
    }

    public float nextFloat(float min, float max)
    {
        return min+(max-min)*nextFloat();
    }

    public float nextFloat(float max)
    {
        return max*nextFloat();
    }

    public boolean nextBool()
    {
        return nextInt() < 0;
    }

    public int nextSign()
    {
        return nextInt() < 0 ? -1 : 1;
    }
}
