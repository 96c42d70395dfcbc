/*
 * Float helpers: trigonometry and square root are computed in double through java.lang.Math and
 * narrowed to float, alongside integer log2 and power, squaring and degree-radian conversion.
 */
package com.syvolor.odin.math;

public class FastMath {

    public static final float PI = 3.14159265f;
    public static final float HALF_PI = 1.5707963267949f;
    public static final float TWO_PI = 6.2831853071796f;

    public static float acosf(float __x) {
        return (float)Math.acos((double)__x);
    }

    public static float atanf(float __x) {
        return (float)Math.atan((double)__x);
    }

    public static float atan2f(float __y, float __x) {
        return (float)Math.atan2((double)__y, (double)__x);
    }

    public static float cosf(float __x) {
        return (float)Math.cos((double)__x);
    }

    public static float fabsf(float __x) {
        return Math.abs(__x);
    }

    public static float sinf(float __x) {
        return (float)Math.sin((double)__x);
    }

    public static float sqrtf(float __x) {
        return (float)Math.sqrt((double)__x);
    }

    public static float tanf(float __x) {
        return (float)Math.tan((double)__x);
    }

    /**
     * Returns the floor of log base 2 by counting right shifts until the value reaches 1, e.g.
     * 10→5→2→1 gives 3; zero gives -1 and any negative value gives 0.
     */
    public static int log2(int value) {
        if(value == 0)
            return -1;
        int res = 0;
        while (value > 1) {
            value = value >> 1;
            res++;
        }
        return res;
    }

    /**
     * Repeated multiplication, e.g. pow(3,4) multiplies 3 by itself three more times to reach 81;
     * b of 0 returns 1, a negative b returns a, and results past the int range wrap.
     */
    public static final int pow(int a, int b) {
        if (b == 0) {
            return 1;
        }
        int c = a;
        for (int i=1;i<b;i++) {
            c *= a;
        }
        return c;
    }

    public static float square(float a)
    {
        return a*a;
    }

    public static int square(int a)
    {
        return a*a;
    }

    public static float toDegrees(float a)
    {
        return a*(180.0f/PI);
    }

    public static float toRadians(float a)
    {
        return a*(PI/180.0f);
    }
}
