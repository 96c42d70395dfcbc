/*
 * Draws a focus frame from four corner sprites that share one name prefix, each anchored to its
 * own corner of the frame. setTargetWindow sizes the frame to the target plus one corner on every
 * side and attaches it as the target's child. While the frame holds gamepad focus, a BUTTON_A
 * press becomes a click on that target.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;

/**
 * Frame of four corner sprites drawn around the window that has focus.
 */
public class FocusWindow extends Window
{	
	public FocusWindow(
		TankRecon game,
		String prefix,
		String name)
	{
		super(name,Window.ALWAYS_ON_TOP | Window.ALIGN_CENTER);
		
		m_Game = game;
		
		m_wTopLeft = new SpriteWindow(null,Window.ALIGN_TOP | Window.ALIGN_LEFT);
		m_wTopLeft.initFromSprite(game.getSprite(prefix+"_tl"));
		addChild(m_wTopLeft);
		
		m_wTopRight = new SpriteWindow(null,Window.ALIGN_TOP | Window.ALIGN_RIGHT);
		m_wTopRight.initFromSprite(game.getSprite(prefix+"_tr"));
		addChild(m_wTopRight);
		
		m_wBottomLeft = new SpriteWindow(null,Window.ALIGN_BOTTOM | Window.ALIGN_LEFT);
		m_wBottomLeft.initFromSprite(game.getSprite(prefix+"_bl"));
		addChild(m_wBottomLeft);
		
		m_wBottomRight = new SpriteWindow(null,Window.ALIGN_BOTTOM | Window.ALIGN_RIGHT);
		m_wBottomRight.initFromSprite(game.getSprite(prefix+"_br"));
		addChild(m_wBottomRight);
	}

	/**
	 * Moves the frame onto the given window, sized to surround it.
	 */	
	public void setTargetWindow(Window window)
	{
		if (window != m_wTarget)
		{
			m_wTarget = window;			
			
			int cornerWidth = m_wTopLeft.getSize().x;
			int cornerHeight = m_wTopLeft.getSize().y;
			// Only the top-left corner is measured, so all four corners are taken to be its size;
			// 8x8 corners around a 100x40 target give a 116x56 frame.
			setSize(
				(cornerWidth<<1) + m_wTarget.getSize().x,
				(cornerHeight<<1) + m_wTarget.getSize().y);
			
			m_wTarget.addChild(this);
		}
		
		// This runs even when the target is unchanged, so a repeat call re-activates the frame
		// without resizing it.
		activate();
	}
	
	/**
	 * Button 2 pressed clicks the target window.
	 */
	@Override
	public boolean onGamePadEvent(GamePadEvent e)
	{		
		if (e.action == GamePadEvent.ACTION_PRESSED)
		{
			switch (e.button)
			{
			case GamePadEvent.BUTTON_A:
				if (m_wTarget != null)
				{
					m_wTarget.onClick(e);
				}
				return true;
			}
		}
		
		return super.onGamePadEvent(e);
	}

	protected TankRecon m_Game;
	private Window m_wTarget;
	
	private SpriteWindow m_wTopLeft;
	private SpriteWindow m_wTopRight;
	private SpriteWindow m_wBottomLeft;
	private SpriteWindow m_wBottomRight;
}
