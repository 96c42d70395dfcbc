/*
 * Fills a bar over a background sprite: the bar is a child of the background, both are scaled
 * alike, and setPercentage crops the bar's width to a share of the background's width.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.Window;

/**
 * Health bar window.
 */
public final class HealthBar extends Window
{
	/**
	 * Constructor.
	 */
	public HealthBar(
		Sprite backSprite,
		Sprite barSprite,
		float scale)
	{
		super("HealthBar",0);
		
		m_Back = new SpriteWindow("HealthBar.Back",0);
		m_Back.initFromSprite(backSprite);
		m_Back.scale(scale);
		addChild(m_Back);

		m_Bar = new SpriteWindow("HealthBar.Bar",0);
		m_Bar.initFromSprite(barSprite);
		m_Bar.scale(scale);
		m_Back.addChild(m_Bar);
		
		super.setSize(m_Back.getSize());
		
		m_Percent = 100;
	}
	
	/**
	 * Set health bar percentage, clamped to 0..100.
	 */
	public void setPercentage(int percent)
	{
		if (m_Percent != percent)
		{
			m_Percent = Math.max(0,Math.min(percent,100));			
			// For a 200-pixel background, 37 percent gives a 74-pixel bar; input such as -5 or 150
			// is first clamped to 0 or 100.
			int width = (int)(m_Back.getSize().x*m_Percent/100.0f);
			m_Bar.setSize(width,m_Back.getSize().y);
		}
	}

	private SpriteWindow m_Back;
	private SpriteWindow m_Bar;
	private int m_Percent;
}
