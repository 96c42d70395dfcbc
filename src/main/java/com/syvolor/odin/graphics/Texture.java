package com.syvolor.odin.graphics;

import com.syvolor.odin.math.FastMath;

import javax.microedition.khronos.opengles.GL10;

public abstract class Texture extends GLObject {

	public abstract String getName();

	/**
	 * Find the numerical value for a named texture type.
	 * @param name
	 * @return OpenGL type identifier
	 */
	public static int typeFromName(String name) {
		// Matching is case-insensitive, and any other name throws IllegalArgumentException. A null
		// name throws NullPointerException from equalsIgnoreCase; the other lookups below follow
		// the same rules.
		int result;
		if(name.equalsIgnoreCase("TEXTURE_2D")) {
			result = GL10.GL_TEXTURE_2D;
		} else {
			throw new IllegalArgumentException("invalid type: " + name);
		}
		return result;
	}
	
	/**
	 * Find the OpenGL identifier for a named texture format.
	 * @param name
	 * @return OpenGL format identifier
	 */
	public static int formatFromName(String name) {
		int result;
		if(name.equalsIgnoreCase("ALPHA")) {
			result = GL10.GL_ALPHA;
		} else if(name.equalsIgnoreCase("RGB")) {
			result = GL10.GL_RGB;
		} else if(name.equalsIgnoreCase("RGBA")) {
			result = GL10.GL_RGBA;
		} else if(name.equalsIgnoreCase("LUMINANCE")) {
			result = GL10.GL_LUMINANCE;
		} else if(name.equalsIgnoreCase("LUMINANCE_ALPHA")) {
			result = GL10.GL_LUMINANCE_ALPHA;
		} else {
			throw new IllegalArgumentException("invalid format: " + name);
		}
		return result;
	}

	/**
	 * Find the OpenGL identifier for a named texture filter.
	 * @param name
	 * @return OpenGL filter identifier
	 */
	public static int filterFromName(String name) {
		int result;
		if(name.equalsIgnoreCase("NEAREST")) {
			result = GL10.GL_NEAREST;
		} else if(name.equalsIgnoreCase("LINEAR")) {
			result = GL10.GL_LINEAR;
		} else if(name.equalsIgnoreCase("NEAREST_MIPMAP_NEAREST")) {
			result = GL10.GL_NEAREST_MIPMAP_NEAREST;
		} else if(name.equalsIgnoreCase("LINEAR_MIPMAP_NEAREST")) {
			result = GL10.GL_LINEAR_MIPMAP_NEAREST;
		} else if(name.equalsIgnoreCase("NEAREST_MIPMAP_LINEAR")) {
			result = GL10.GL_NEAREST_MIPMAP_LINEAR;
		} else if(name.equalsIgnoreCase("LINEAR_MIPMAP_LINEAR")) {
			result = GL10.GL_LINEAR_MIPMAP_LINEAR;
		} else {
			throw new IllegalArgumentException("invalid Filter: " + name);
		}
		return result;
	}

	/**
	 * Find the OpenGL identifier for a named texture wrap mode.
	 * @param name
	 * @return OpenGL wrapmode identifier
	 */
	public static int wrapModeFromName(String name) {
		int result;
		if(name.equalsIgnoreCase("CLAMP_TO_EDGE")) {
			result = GL10.GL_CLAMP_TO_EDGE;
		} else if(name.equalsIgnoreCase("REPEAT")) {
			result = GL10.GL_REPEAT;
		} else {
			throw new IllegalArgumentException("invalid WrapMode: " + name);
		}
		return result;
	}

	/**
	 * Calculate how much VRAM a texture will use.
	 * @param format
	 * @param width
	 * @param height
	 * @param mipmap
	 * @return VRAM size, in bytes, used by the texture.
	 */
	public static int calculateVRAM(int format, int width, int height, boolean mipmap) {
		int numComponents;
		// Every format other than GL_RGBA, including ALPHA and LUMINANCE, is counted at 3 bytes
		// per texel.
		if(GL10.GL_RGBA == format) {
			numComponents = 4;
		} else {
			numComponents = 3;
		}
		int result;
		if(mipmap) {
			// There is one level per halving of the larger side, plus the base. With log2(8) = 3,
			// an 8x2 RGBA texture has 4 levels: 64+16+8+4 = 92 bytes.
			int size = Math.max(FastMath.log2(width), FastMath.log2(height));
			result = 0;
			for(int i = 0; i <= size; ++i) {
				result += width * height * numComponents;
				// Each side stops halving at 1, so a non-square texture keeps its smaller side at
				// 1 for the last levels.
				if(width > 1) {
					width >>= 1;
				}
				if(height > 1) {
					height >>= 1;
				}
			}
		} else {
			result = width * height * numComponents;
		}
		return result;
	}
	
	/**
	 * Check if a texture filter is a mipmap filter.
	 * @param filter
	 * @return True if the filter is a mipmap filter
	 */
	public static boolean isMipmapFilter(int filter) {
		boolean result;
		// Only the four mipmap minification filters count; NEAREST and LINEAR return false.
		switch(filter) {
		case GL10.GL_LINEAR_MIPMAP_LINEAR:
		case GL10.GL_LINEAR_MIPMAP_NEAREST:
		case GL10.GL_NEAREST_MIPMAP_LINEAR:
		case GL10.GL_NEAREST_MIPMAP_NEAREST:
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
}
