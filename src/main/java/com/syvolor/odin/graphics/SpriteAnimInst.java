/*
 * Plays one SpriteAnim, holding the current frame, the time spent in it, the step direction and
 * state flags. update moves time forward only while FLAG_ANIMATE is set and FLAG_FINISHED is
 * clear, and can step over several frames in one call. It wraps, bounces or stops at the ends
 * depending on the animation's loop and pulse flags. save and load write and read the same five
 * values in the same order.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.Game;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Recti;

import java.io.IOException;

public class SpriteAnimInst {
	
	public static final int FLAG_ANIMATE  = 0x00000001;
	public static final int FLAG_FINISHED = 0x00000002;
	
	private SpriteAnim m_SpriteAnim;
	private int		   m_Flags;
	private int 	   m_FrameIndex;
	private int		   m_FrameElapsed;
	private int		   m_Dir;
	
	public void save(BinaryWriter writer) throws IOException {
		writer.writeString(m_SpriteAnim.getName());
		writer.writeInt(m_Flags);
		writer.writeInt(m_FrameIndex);
		writer.writeInt(m_FrameElapsed);
		writer.writeInt(m_Dir);		
	}
	
	public void load(Game game, BinaryReader reader) throws IOException {
		m_SpriteAnim = game.getSpriteAnim(reader.readString());
		m_Flags        = reader.readInt();
		m_FrameIndex   = reader.readInt();
		m_FrameElapsed = reader.readInt();
		m_Dir          = reader.readInt();
	}
	
	/**
	 * reset(0) clears FLAG_ANIMATE, so the new animation stays on frame 0 until that flag is
	 * enabled.
	 */
	public void setAnim(SpriteAnim spriteAnim) {
		m_SpriteAnim = spriteAnim;
		reset(0);
	}
	
	public void reset(int flags) {
		m_Flags		   = flags;
		m_FrameIndex   = 0;
		m_FrameElapsed = 0;
		m_Dir		   = 1;
	}
	
	public SpriteAnim getAnim() {
		return m_SpriteAnim;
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
	
	/**
	 * Returns the current frame index.
	 */
	public int getFrameIndex() {
		return m_FrameIndex;
	}
	
	public Sprite getSprite() {
		return m_SpriteAnim.getFrame(m_FrameIndex).sprite;
	}
	
	public Recti getBV() {
		return m_SpriteAnim.getFrame(m_FrameIndex).bv; 
	}
		
	public boolean isFinished() {
		return (m_Flags & FLAG_FINISHED) != 0;
	}
	
	/**
	 * Time left over after a frame ends carries into the next frame; e.g. with 100-unit frames,
	 * frame 0 and a delta of 250, the loop advances twice and ends on frame 2 with 50 elapsed.
	 */
	public void update(int deltaTime) {
		
		if ((m_Flags & FLAG_ANIMATE) == 0) {
			return;
		}
		if ((m_Flags & FLAG_FINISHED) != 0) {
			return;
		}
				
		int elapsedTime = deltaTime;
		
		while (elapsedTime > 0) {
			
			int duration;			
			SpriteAnim.Frame frame = m_SpriteAnim.getFrame(m_FrameIndex);			
			
			// A frame with zero or negative duration marks the animation finished instead of
			// looping forever.
			if (frame.duration <= 0) {
				enableFlags(FLAG_FINISHED);
				break;
			}
			
			m_FrameElapsed += elapsedTime;			
			duration = frame.duration;
			
			if (m_FrameElapsed < duration) {
				elapsedTime = 0;
			} else {
				
				elapsedTime = m_FrameElapsed - duration;
				m_FrameIndex += m_Dir;
				int numFrames = m_SpriteAnim.getNumFrames();
				
				if (m_SpriteAnim.isFlagEnabled(SpriteAnim.FLAG_ANIM_PULSE)) {
					// Pulse bounces at the ends: with 3 frames the indices run 0, 1, 2, 1, 0, 1,
					// and so on.
					if (m_FrameIndex >= numFrames) {
						m_FrameIndex = numFrames - 2;
						m_Dir = -1;
					} else if (m_FrameIndex < 0) {
						m_FrameIndex = 1;
						m_Dir = 1;
					}
				} else if (m_SpriteAnim.isFlagEnabled(SpriteAnim.FLAG_ANIM_LOOP)) {
					if (m_FrameIndex < 0) {
						m_FrameIndex = numFrames - 1;
					} else if (m_FrameIndex >= numFrames) {
						m_FrameIndex = 0;
					}
				} else {
					// Without loop or pulse, the index is clamped to the end it ran past and
					// FLAG_FINISHED stops later updates.
					if (m_Dir == -1) {
						if (m_FrameIndex < 0) {
							m_FrameIndex = 0;
							enableFlags(FLAG_FINISHED);
						}
					} else if (m_FrameIndex >= numFrames) {
						m_FrameIndex = numFrames - 1;
						enableFlags(FLAG_FINISHED);
					}
				}
				
				// The leftover time in elapsedTime is added to the new frame on the next pass.
				m_FrameElapsed = 0;
			}			
		}
		
	}
}
