/*
 * Renders a compass strip that scrolls horizontally with the heading. Two copies of the direction
 * sprite sit side by side, so one covers the gap the other leaves. clipIndicator trims each copy
 * to the background's inner span by shrinking its width and texture coordinates. setHeading
 * refreshes the clip bounds first, because setOffset only marks them dirty, and then repositions
 * and clips both copies.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.tanks.TankRecon;

/**
 * Compass bar that scrolls two copies of the direction strip by heading.
 */
public final class NavBar extends SpriteWindow
{
	public NavBar(
		TankRecon game,
		float scale)
	{
		super("NavBar",0);
		
		initFromSprite(game.getSprite("ui_nav_bar_bg"));
		scale(scale);
		
		m_spIndicator = game.getSprite("ui_nav_bar_directions");
		m_fIndicatorWidth = m_spIndicator.getWidth()*scale;
		m_fIndicatorHeight = m_spIndicator.getHeight()*scale;
		
		m_wIndicator0 = new SpriteWindow(null,0);
		m_wIndicator0.initFromSprite(game.getSprite("ui_nav_bar_directions"));
		m_wIndicator0.scale(scale);
		addChild(m_wIndicator0);
		
		m_wIndicator1 = new SpriteWindow(null,0);
		m_wIndicator1.initFromSprite(game.getSprite("ui_nav_bar_directions"));
		m_wIndicator1.scale(scale);
		addChild(m_wIndicator1);
		
		m_wFrame = new SpriteWindow(null,0);
		m_wFrame.initFromSprite(game.getSprite("ui_nav_bar_frame"));
		m_wFrame.scale(scale);
		m_wFrame.setColor(-128,-128,-128,-128);
		addChild(m_wFrame);
		
		m_bDirtyClipper = true;
		
		// Starting at Float.MAX_VALUE makes the first setHeading call differ by far more than the
		// threshold, so the strips are always placed once.
		m_fHeading = Float.MAX_VALUE;
	}
	
	@Override
	public void setOffset(
		int left,
		int top)
	{
		super.setOffset(left,top);
		m_bDirtyClipper = true;
	}
	
	private void cleanClipper()
	{
		if (m_bDirtyClipper)
		{	
			m_ClipLeft = getPos().x+2;
			// Insets the clip range by two pixels on each side of the bar.
			m_ClipRight = m_ClipLeft+getSize().x-4;
			
			m_bDirtyClipper = false;
		}
	}
	
	/**
	 * Trims the indicator's size and texture coordinates to the clip range.
	 */
	private void clipIndicator(
		SpriteWindow indicator)
	{
		int left = indicator.getPos().x;
		int right = left+(int)m_fIndicatorWidth;
		
		if (left > m_ClipRight || right < m_ClipLeft)
		{
			indicator.setVisible(false);
			return;
		}

		indicator.setVisible(true);
		
		Vector2i offset = indicator.getOffset();
		int width = (int)m_fIndicatorWidth;
		
		float[] uv = m_spIndicator.getTexCoords();
		
		float u0 = uv[0];
		if (left < m_ClipLeft)
		{
			// Cuts the part left of the clip edge: with the edge at 102 and a 400-pixel strip at
			// 50, 52 pixels are dropped. u0 moves 13 percent of the way toward u1, and the strip
			// shifts right by 52.
			int overlap = m_ClipLeft-left;
			float scale = (float)overlap/m_fIndicatorWidth;
			u0 += scale*(uv[2]-uv[0]);
			
			offset.x += overlap;
			width -= overlap;
		}
		
		float u1 = uv[2];
		if (right > m_ClipRight)
		{
			int overlap = right-m_ClipRight;
			float scale = (float)overlap/m_fIndicatorWidth;
			u1 -= scale*(uv[2]-uv[0]);
			
			width -= overlap;
		}
		
		indicator.setOffset(offset.x,offset.y);
		indicator.setSize(width,(int)m_fIndicatorHeight);
		indicator.setTexCoords(u0,uv[1],u1,uv[3]);
	}
	
	public void setHeading(
		float heading)
	{
		cleanClipper();
	
		float d = heading-m_fHeading;
		if (d < -0.001f || d > 0.001f)
		{			
			// Maps a full 360-degree turn to one strip width, moving left as the heading grows;
			// for a 400-pixel strip, heading 90 puts the first copy at -100 and the second at 300.
			int offset = (int)(m_fIndicatorWidth*heading/-360.0f);
			m_wIndicator0.setOffset(offset,0);
			m_wIndicator1.setOffset(offset+(int)m_fIndicatorWidth,0);
			
			clipIndicator(m_wIndicator0);
			clipIndicator(m_wIndicator1);
			
			m_fHeading = heading;
		}
	}

	private int m_ClipLeft;
	private int m_ClipRight;
	
	private Sprite m_spIndicator;
	private float m_fIndicatorWidth;
	private float m_fIndicatorHeight;
	
	private SpriteWindow m_wIndicator0;
	private SpriteWindow m_wIndicator1;
	private SpriteWindow m_wFrame;

	private boolean m_bDirtyClipper;
	
	private float m_fHeading;
}
