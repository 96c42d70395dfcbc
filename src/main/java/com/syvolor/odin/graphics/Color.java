package com.syvolor.odin.graphics;

import java.nio.ByteOrder;

/**
 * An RGBA color with channels 0 to 255.
 */
public class Color {
	/**
	 * Packed colors go into native-order buffers that GL reads as four unsigned bytes, so the int
	 * is packed for the bytes to lie in memory as R, G, B, A.
	 */
	private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	
	public int r;
	public int g;
	public int b;
	public int a;
	
	public Color() {
	}
	
	public Color(int r, int g, int b, int a) {
		set(r, g, b, a);
	}
	
	public void set(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	
	/**
	 * For example opaque red is 0xFF0000FF on a little-endian machine.
	 */
	public int toRGBA() {
		int rgba = (r & 255) | ((g & 255) << 8) | ((b & 255) << 16) | ((a & 255) << 24);
		return LITTLE_ENDIAN ? rgba : Integer.reverseBytes(rgba);
	}
	
	/**
	 * The inverse of toRGBA.
	 */
	public void fromRGBA(int rgba) {
		if (!LITTLE_ENDIAN) {
			rgba = Integer.reverseBytes(rgba);
		}
		r = rgba & 255;
		g = (rgba >> 8) & 255;
		b = (rgba >> 16) & 255;
		a = (rgba >>> 24);
	}
}
