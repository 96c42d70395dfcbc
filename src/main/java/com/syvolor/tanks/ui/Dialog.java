/*
 * Draws a resizable dialog frame from nine sprites named by a skin prefix: four corners, four
 * edges and a centre. The centre sprite also serves as the content window. layout stretches the
 * edges and centre to a target size while the corners keep their sprite sizes. setSize and pack
 * both go through layout, and pack sizes the frame around the content. Escape is passed to
 * onEscape, which subclasses override.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.KeyEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;

public class Dialog extends Window
{
	protected TankRecon m_Game;
	private SpriteWindow m_wTopLeft;
	private SpriteWindow m_wTop;
	private SpriteWindow m_wTopRight;
	private SpriteWindow m_wLeft;
	private SpriteWindow m_wRight;
	private SpriteWindow m_wBottomLeft;
	private SpriteWindow m_wBottom;
	private SpriteWindow m_wBottomRight;
	private SpriteWindow m_wCenter;

	public Dialog(TankRecon game, String skinName, String name, int flags)
	{
		super(name, flags);

		m_Game = game;

		// Build dialog skin
		m_wTopLeft = new SpriteWindow(null, 0);
		// Each piece is looked up by the skin name plus a suffix, e.g. "plain_dlg" gives
		// "plain_dlg_tl" for the top-left corner.
		m_wTopLeft.initFromSprite(game.getSprite(skinName + "_tl"));
		addChild(m_wTopLeft);

		m_wTop = new SpriteWindow(null, 0);
		m_wTop.initFromSprite(game.getSprite(skinName + "_t"));
		addChild(m_wTop);

		m_wTopRight = new SpriteWindow(null, 0);
		m_wTopRight.initFromSprite(game.getSprite(skinName + "_tr"));
		addChild(m_wTopRight);

		m_wLeft = new SpriteWindow(null, 0);
		m_wLeft.initFromSprite(game.getSprite(skinName + "_l"));
		addChild(m_wLeft);

		m_wRight = new SpriteWindow(null, 0);
		m_wRight.initFromSprite(game.getSprite(skinName + "_r"));
		addChild(m_wRight);

		m_wBottomLeft = new SpriteWindow(null, 0);
		m_wBottomLeft.initFromSprite(game.getSprite(skinName + "_bl"));
		addChild(m_wBottomLeft);

		m_wBottom = new SpriteWindow(null, 0);
		m_wBottom.initFromSprite(game.getSprite(skinName + "_b"));
		addChild(m_wBottom);
		
		m_wBottomRight = new SpriteWindow(null, 0);
		m_wBottomRight.initFromSprite(game.getSprite(skinName + "_br"));
		addChild(m_wBottomRight);

		m_wCenter = new SpriteWindow(null, 0);
		m_wCenter.initFromSprite(game.getSprite(skinName + "_c"));
		addChild(m_wCenter);
	}

	@Override
	public void setColor(int r, int g, int b, int a)
	{
		// The colour is copied to all nine pieces, so tinting or fading the dialog affects the
		// whole frame.
		super.setColor(r, g, b, a);

		m_wTopLeft.setColor(r, g, b, a);
		m_wTop.setColor(r, g, b, a);
		m_wTopRight.setColor(r, g, b, a);

		m_wLeft.setColor(r, g, b, a);
		m_wCenter.setColor(r, g, b, a);
		m_wRight.setColor(r, g, b, a);

		m_wBottomLeft.setColor(r, g, b, a);
		m_wBottom.setColor(r, g, b, a);
		m_wBottomRight.setColor(r, g, b, a);
	}

	/**
	 * The border size comes from the left and right edge widths and the top and bottom edge
	 * heights; the corners are assumed to match them.
	 */
	private void layout(int w, int h)
	{
		int borderW = m_wLeft.getSize().x + m_wRight.getSize().x;
		int borderH = m_wTop.getSize().y + m_wBottom.getSize().y;
		
		// Stretch window to fit target bounds
		int wT = Math.max(1, w - borderW);
		int hT = Math.max(1, h - borderH);

		w = borderW + wT;
		h = borderH + hT;

		// Calls super directly because this class's setSize routes back into layout.
		super.setSize(w, h);

		// Only the stretched axis of each edge changes; its thickness keeps the sprite size.
		m_wTop.setSize(wT, m_wTop.getSize().y);
		m_wBottom.setSize(wT, m_wBottom.getSize().y);
		m_wLeft.setSize(m_wLeft.getSize().x, hT);
		m_wCenter.setSize(wT, hT);
		m_wRight.setSize(m_wRight.getSize().x, hT);

		m_wTopLeft.setOffset(0, 0);
		m_wTop.setOffset(m_wTopLeft.getSize().x, 0);
		// Right-hand pieces are anchored to the final width, so they follow any clamping done
		// above.
		m_wTopRight.setOffset(w - m_wTopRight.getSize().x, 0);

		m_wLeft.setOffset(0, m_wTopLeft.getSize().y);
		m_wCenter.setOffset(m_wLeft.getSize().x, m_wTop.getSize().y);
		m_wRight.setOffset(w - m_wRight.getSize().x, m_wTopRight.getSize().y);

		m_wBottomLeft.setOffset(0, h - m_wBottomLeft.getSize().y);
		m_wBottom.setOffset(m_wBottomLeft.getSize().x, h - m_wBottom.getSize().y);
		m_wBottomRight.setOffset(w - m_wBottomRight.getSize().x, h - m_wBottomLeft.getSize().y);
	}

	@Override
	public void setSize(int w, int h)
	{
		// Any resize, from callers or from the layout manager, goes through the nine-piece layout.
		layout(w, h);
	}

	public Window getContentWindow()
	{
		return m_wCenter;
	}

	public void pack()
	{
		// Update layout first so that all children get correct sizes
		layout();

		// Expand dialog to fit contents
		m_wCenter.sizeToChildren();

		// Adds the frame thickness back so the centre ends up exactly the size of its children.
		int borderW = m_wLeft.getSize().x + m_wRight.getSize().x;
		int borderH = m_wTop.getSize().y + m_wBottom.getSize().y;
		// E.g. content 200x80 with 8-pixel sides and 10-pixel top and bottom gives a 216x100
		// dialog.
		layout(m_wCenter.getSize().x + borderW, m_wCenter.getSize().y + borderH);
	}

	@Override
	public boolean onKeyEvent(KeyEvent event)
	{
		// Key down of key code 1
		if (event.type == KeyEvent.KEY_PRESSED)
		{
			switch (event.keyCode)
			{
			case KeyEvent.VK_ESCAPE:
				// The result of onEscape decides whether the escape key is consumed.
				return onEscape();
			}
		}
		return false;
	}

	public boolean onEscape()
	{
		// By default Escape is not consumed, so it passes on to other handlers.
		return false;
	}
}
