/*
 * Builds a bar window from a background sprite, with a bar sprite and a loading-text sprite
 * centred on it, and shows progress by cutting the bar short. An unattached template window keeps
 * the full bar's texture coordinates and size, so each progress() call derives the visible part
 * from those unchanged values rather than from the last cut.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;

public final class ProgressBar extends SpriteWindow
{	
	private SpriteWindow m_wBarTemplate;
	private SpriteWindow m_wBar;
	private SpriteWindow m_wLoading;
	
	public ProgressBar( TankRecon game, String name, String background, String bar, String loading )
	{
		super( name, 0 );
		final UI ui = game.getUI();
		
		// background
		Sprite backgroundSprite = game.getSprite(background);
		initFromSprite(backgroundSprite);
		scale(ui.getReferenceScale());
				
		// template bar
		m_wBarTemplate = ui.createSpriteWindow( "TemplateBar", bar, 0 );
		
		// bar
		m_wBar = ui.createSpriteWindow( "Bar", bar, 0 );
		m_wBar.centerTo( this );
		addChild( m_wBar );

		// text
		m_wLoading = ui.createSpriteWindow( "Text", loading, 0 );
		m_wLoading.centerTo( this );
		addChild( m_wLoading );
	}
	
	public void progress(int progress)
	{					
		// Progress is read on a 0 to 10 scale, so 5 gives 0.5: s1 moves halfway from s0 and the
		// width halves.
		float scale = (float)progress / 10f;
		
		float s0 = m_wBarTemplate.getS0();
		float s1 = m_wBarTemplate.getS1();			
		final float t0 = m_wBarTemplate.getT0();
		final float t1 = m_wBarTemplate.getT1();

		// Only the s range is cut and the width shrinks by the same factor, so the texture is
		// cropped rather than squashed.
		s1 = ((s1 - s0) * scale) + s0;
		m_wBar.setTexCoords(s0,t0,s1,t1);
		m_wBar.setSize((int)(m_wBarTemplate.getSize().x * scale), m_wBarTemplate.getSize().y);
	}
}
