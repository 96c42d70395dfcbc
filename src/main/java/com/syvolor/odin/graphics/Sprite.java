/*
 * Holds one sprite loaded from a binary stream: an ID, mirror flags, its texture looked up by
 * name, a texture rectangle as (s0, t0, s1, t1), a pixel size and a bounding rectangle.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.Game;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.Recti;

import java.io.IOException;

public class Sprite {
		
	public static final int FLAG_HMIRROR = 1;
	public static final int FLAG_VMIRROR = 2;
	
	protected String	 m_ID;	
	protected int		 m_Flags;
	protected Texture2D  m_Texture;
	/**
	 * Slots 0 to 3 are s0, t0, s1, t1, as the getters below read them.
	 */
	protected float[]	 m_vTexCoords = new float[4];
	protected int		 m_Width;
	protected int		 m_Height;
	protected Recti      m_BVolume = new Recti();
	
	/**
	 * Fields must be read in this order; the texture name is looked up through the game and the
	 * result is cast to Texture2D.
	 */
	public void load(Game game, BinaryReader reader) throws IOException {		
		m_ID = reader.readString();
		m_Flags = reader.readS32();
		m_Texture = (Texture2D) game.getTexture(reader.readString());
		reader.read(m_vTexCoords);
		m_Width  = reader.readS32();
		m_Height = reader.readS32();
		m_BVolume.read(reader);
	}
	
	public String getID() {
		return m_ID;
	}
	
	public int getFlags() {
		return m_Flags;
	}
	
	public Texture2D getTexture() {
		return m_Texture;
	}
	
	public float[] getTexCoords() {
		return m_vTexCoords;
	}
	
	public float getS0() {
		return m_vTexCoords[0];
	}
	
	public float getT0() {
		return m_vTexCoords[1];
	}
	
	public float getS1() {
		return m_vTexCoords[2];
	}
	
	public float getT1() {
		return m_vTexCoords[3];
	}
	
	public int getWidth() {
		return m_Width;
	}
	
	public int getHeight() {
		return m_Height;
	}			
	
	public Recti getBV() {
		return m_BVolume;
	}
	
}
