/*
 * Shows a black full-screen window with the splash sprite scaled and centered, and renders the UI
 * once during onStart so it appears at once before an ad load is started. The first onUpdate
 * unloads the splash texture, waits on the graphics device and returns false so the mode does not
 * keep running. onFinish removes the window, and escape is swallowed.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;

import java.io.FileNotFoundException;

public final class SplashScreenMode extends BaseMode
{
	private Texture2D m_SplashTexture;		
	private SpriteWindow m_wScreen;
		
	public SplashScreenMode(TankRecon game)
	{
		super(game, "SplashScreenMode", 0);
	}
	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException
	{		
		super.onStart();
		
		GraphicsDevice g = m_Game.getApp().getGraphicsDevice();		
		UI ui = m_Game.getUI();
		
		// make sure splash texture is loaded
		m_SplashTexture = m_Game.loadAtlas(0, "splash.atlas"); 
		// The texture is loaded on the graphics device before renderUI draws the splash below.
		g.loadObject(m_SplashTexture);
		
		// create screen
		m_wScreen = new SpriteWindow("spash", 0);
		m_wScreen.setColor(0, 0, 0, 255);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);
		
		SpriteWindow wSplash = new SpriteWindow(null, 0);
		wSplash.initFromSprite(m_Game.getSprite("splash"));		
		wSplash.scaleUniformTo(m_wScreen);
		wSplash.centerTo(m_wScreen);
		m_wScreen.addChild(wSplash);
							
		// make sure UI is shown
		renderUI();

		// load an ad
		m_Game.loadAd(0);
	}		
	
	@Override
	protected void onFinish()
	{
		super.onFinish();
		
		m_Game.getUI().removeChild(m_wScreen);
	}
	
	@Override
	protected boolean onUpdate() throws InterruptedException
	{
		// unload splash after shown
		GraphicsDevice g = m_Game.getApp().getGraphicsDevice();
		// The texture is only needed for the single frame drawn in onStart, so it is released on
		// the first update.
		g.unloadObject(m_SplashTexture);
		g.waitEmpty();
		
		return false;
	}

	@Override
	protected boolean onEscape()
	{
		// Returning true without calling the base handler ignores escape while the splash is up.
		return true;
	}	
}
