package com.syvolor.odin.graphics;

import com.syvolor.odin.io.Stream;

import java.io.IOException;

/**
 * Decoded pixels of a texture file.
 */
public interface Image {
	public void load(Stream stream) throws IOException;
	public void destroy();
	
	public int getWidth();
	public int getHeight();
	
	/**
	 * Loads texture's file and uploads it into the texture currently bound.
	 */
	public void uploadTexture(GraphicsDevice graphics, Texture2D texture);
}
