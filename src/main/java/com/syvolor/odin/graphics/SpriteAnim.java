/*
 * Defines a named animation as a sequence of sprite frames with durations, loaded from a binary
 * stream. load turns flag names into bits, reads an optional shared bounding rectangle and
 * resolves each frame's sprite by name through the game, noting the largest sprite height.
 * SpriteAnimInst reads these frames and flags to play the animation.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.Game;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Recti;

import java.io.IOException;

public class SpriteAnim {

	public static class Frame {
		public Sprite	sprite;
		public int 		duration;
		public Recti 	bv;
	}

	public static final int FLAG_ANIM_LOOP 				= 0x00000010;
	public static final int FLAG_ANIM_PULSE 			= 0x00000020;	
	public static final int FLAG_MASTER_BVOLUME			= 0x00010000;
	
	private String		m_Name; 
	private Frame[]		m_Frames;
	private int			m_MaxWidth;
	private int			m_MaxHeight;
	private int			m_Flags;
	
	public void load(Game game, BinaryReader reader) throws IOException {		
		
		m_Name = reader.readString();
		m_Flags = 0;
		// Flags are stored as a count followed by that many names, which are ORed together; an
		// unknown name throws from flagFromString.
		int numFlags = reader.readS32();
		
		for (int i = 0; i < numFlags; i++) {
			m_Flags |= flagFromString(reader.readString());
		}
		
		Recti masterBV = null;
		
		// The shared rectangle is only in the stream when FLAG_MASTER_BVOLUME was among the flags
		// just read.
		if (isFlagEnabled(FLAG_MASTER_BVOLUME)) {
			masterBV = new Recti();
			masterBV.read(reader);
		}
		
		int numFrames = reader.readS32();
		
		m_Frames = new Frame[numFrames];
		
		for (int i = 0; i < numFrames; i++) {
			Frame frame = new Frame();
			frame.sprite    = game.getSprite(reader.readString());
			frame.duration  = reader.readS32();
			// With a shared rectangle every frame points to the same Recti object; otherwise each
			// frame uses its sprite's own rectangle.
			frame.bv		= (masterBV != null) ? masterBV : frame.sprite.getBV();  
			m_MaxHeight     = Math.max(m_MaxHeight, frame.sprite.getHeight());
			m_MaxWidth      = Math.max(m_MaxWidth, frame.sprite.getWidth());
			m_Frames[i]     = frame;
		}				
	}
		
	public void save(BinaryWriter writer) {
	}
	
	public String getName() {
		return m_Name;		
	}

	public final boolean isFlagEnabled(int flag) {
		return (flag & m_Flags) != 0;
	}

	public final void enableFlags(int flags) {
		m_Flags |= flags;
	}

	public final void clearFlags(int flags) {
		m_Flags &= ~flags;
	}

	public int getNumFrames() {
		return m_Frames.length;
	}

	public Frame getFrame(int index) {
		return m_Frames[index];
	}

	public int getMaxHeight() {
		return m_MaxHeight;
	}

	public int getMaxWidth() {
		// Computed from the frames on each call, so it is 0 for an animation with no frames.
		int maxWidth = 0;		
		for (int i = 0; i < m_Frames.length; i++) {
			maxWidth = Math.max(maxWidth, m_Frames[i].sprite.getWidth());
		}
		return maxWidth;		
	}

	/**
	 * Matching ignores case, so "flag_anim_loop" also gives FLAG_ANIM_LOOP.
	 */
	public static int flagFromString(String value) {
		if(value.equalsIgnoreCase("FLAG_ANIM_LOOP")) {
			return FLAG_ANIM_LOOP;			
		} else if(value.equalsIgnoreCase("FLAG_ANIM_PULSE")) {
			return FLAG_ANIM_PULSE; 
		} else if(value.equalsIgnoreCase("FLAG_MASTER_BVOLUME")) {
			return FLAG_MASTER_BVOLUME; 
		} else {
			throw new IllegalArgumentException("invalid flag: " + value);
		}
	}
}
