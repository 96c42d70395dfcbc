/*
 * Constant RGBA colors for rendering: byte colors with full alpha, four-fold byte copies built
 * once when the class loads, and two float colors.
 */
package com.syvolor.tanks.graphics;

public final class Colors
{
    /**
     * Bytes are R, G, B, A. The (byte) casts are needed because Java bytes are signed, so 0xff is
     * stored as -1, while GL reads it as unsigned 255.
     */
    public static final byte[] RED              = { (byte)0xff, (byte)0x00, (byte)0x00, (byte)0xff };
    public static final byte[] ORANGE           = { (byte)0xff, (byte)0x7f, (byte)0x00, (byte)0xff };
    public static final byte[] GREEN            = { (byte)0x00, (byte)0xff, (byte)0x00, (byte)0xff };
    public static final byte[] BLUE             = { (byte)0x00, (byte)0x00, (byte)0xff, (byte)0xff };
    public static final byte[] YELLOW           = { (byte)0xff, (byte)0xff, (byte)0x00, (byte)0xff };
    public static final byte[] PINK             = { (byte)0xff, (byte)0x00, (byte)0xff, (byte)0xff };
    public static final byte[] WHITE            = { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };
    public static final byte[] GREY             = { (byte)0x8f, (byte)0x8f, (byte)0x8f, (byte)0xff };

    /**
     * Each _X4 array holds four back-to-back copies of its base color, 16 bytes in all; GREY has
     * no such form.
     */
    public static final byte[] RED_X4           = new byte[16];
    public static final byte[] ORANGE_X4        = new byte[16];
    public static final byte[] GREEN_X4         = new byte[16];
    public static final byte[] BLUE_X4          = new byte[16];
    public static final byte[] YELLOW_X4        = new byte[16];
    public static final byte[] PINK_X4          = new byte[16];
    public static final byte[] WHITE_X4         = new byte[16];

    /**
     * Float colors use the 0 to 1 range with alpha 1.
     */
    public static final float[] BLACK4f         = { 0.0f, 0.0f, 0.0f, 1.0f };
    public static final float[] WHITE4f         = { 1.0f, 1.0f, 1.0f, 1.0f }; 

    /**
     * The field initializers above run first because static initialization follows text order, so
     * the base arrays are filled before they are copied. For example, pass i = 2 writes bytes 8 to
     * 11 of each _X4 array.
     */
    static
    {
        for (int i = 0; i < 4; i++)
        {
            int j = i * 4;

            System.arraycopy(RED,       0, RED_X4,       j, 4);
            System.arraycopy(ORANGE,    0, ORANGE_X4,    j, 4);
            System.arraycopy(GREEN,     0, GREEN_X4,     j, 4);
            System.arraycopy(BLUE,      0, BLUE_X4,      j, 4);
            System.arraycopy(YELLOW,    0, YELLOW_X4,    j, 4);
            System.arraycopy(PINK,      0, PINK_X4,      j, 4);
            System.arraycopy(WHITE,     0, WHITE_X4,     j, 4);
        }
    }
}
