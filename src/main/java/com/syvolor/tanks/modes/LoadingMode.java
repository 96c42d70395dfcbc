/*
 * Loads the startup UI atlases, shows a splash screen with a progress bar, then runs the game's
 * content load on the update thread. onStart must load the atlases first, because the splash,
 * title and bar sprites are looked up from them. The single onUpdate call hands this mode to
 * m_Game.load, which reports through progressTick; each tick redraws the UI synchronously.
 * onUpdate then unloads the loading texture and returns false.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.ProgressBar;

import java.io.FileNotFoundException;

/**
 * The loading mode displays the loading screen and loads game content
 */
public final class LoadingMode extends BaseMode implements ProgressListener {

	/**
	 * Distance in dips subtracted, together with the bar height, from the screen height when
	 * placing the bar.
	 */
	private static final int PROGRESS_BAR_BACK_POSY = 6;
	
	/**
	 * Loading screen background
	 */	
	private SpriteWindow		m_wBackground;
	
	private ProgressBar			m_wProgressBar;
	
	/**
	 * Constructs the loading mode
	 * 
	 * @param game 		the game
	 */
	public LoadingMode(TankRecon game) {
		super(game, "LoadingMode", 0);
	}

	@Override
	public void progressTick(int progress) throws InterruptedException {
		Thread.sleep(0);
		
		// The load runs on the calling thread, so each tick updates and renders the UI directly
		// instead of waiting for another onUpdate.
		m_wProgressBar.progress(progress);
		
		// render UI
		renderUI();		
	}
	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		// load the loading screen and ui atlases
		GraphicsDevice graphicsDevice = m_Game.getApp().getGraphicsDevice();
		graphicsDevice.loadObject(m_Game.loadAtlas(0, "loading.atlas"));
		
		graphicsDevice.loadObject(m_Game.loadAtlas(0, "ui1.atlas"));
		
		graphicsDevice.loadObject(m_Game.loadAtlas(0, "ui2.atlas"));
				
		graphicsDevice.loadObject(m_Game.loadAtlas(0, "ui3.atlas"));
				
		UI ui = m_Game.getUI();
		Vector2i viewportSize = ui.getSize();
		 
		m_wBackground = new SpriteWindow("LoadingScreen", 0);
		m_wBackground.setColor(0, 0, 0, 255);
		m_wBackground.setOffset(0, 0);
		m_wBackground.setSize(viewportSize);
						
		SpriteWindow splashScreen = new SpriteWindow("LoadingScreen", 0);		
		splashScreen.initFromSprite(m_Game.getSprite("loading_screen"));
		// The splash is scaled uniformly to fit the black background and centered, so any leftover
		// area stays black.
		splashScreen.scaleUniformTo(m_wBackground);
		splashScreen.centerTo(m_wBackground);
		m_wBackground.addChild(splashScreen);
		
		// title
		SpriteWindow wTitle = ui.createSpriteWindow("Title", m_Game.getConfig().getBoolean("tanks.lite") ? "main_menu_title_lite" : "main_menu_title", 0);
		wTitle.centerTo(splashScreen, (int)ui.vDipToPixels(4.5f));
		splashScreen.addChild(wTitle);
		
		// loading bar
		m_wProgressBar = new ProgressBar(m_Game, "ProgressBar", "loading_screen_loading_frame", "loading_screen_loading_bar", "loading_screen_loading_text");
		// The vertical position is the background height minus the pixel value of 6 dips minus the
		// bar height, e.g. 720 - 12 - 60 = 648 when a dip is 2 px.
		m_wProgressBar.centerTo(splashScreen, (m_wBackground.getSize().y - (int)ui.vDipToPixels(PROGRESS_BAR_BACK_POSY)) - m_wProgressBar.getSize().y);
		splashScreen.addChild(m_wProgressBar);
		
		m_Game.getUI().addChild(m_wBackground);		
	}
	
	@Override
	protected void onFinish() {				
		super.onFinish();
		
		m_Game.getUI().removeChild(m_wBackground);
		// References are dropped once the screen is removed from the UI.
		m_wBackground = null;
		m_wProgressBar = null;
	}
	
	@Override 
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
		// Blocks until the whole content load completes, rendering through progressTick along the
		// way.
		m_Game.load(this);
		
		// loading texture no longer needed
		m_Game.getApp().getGraphicsDevice().unloadObject(m_Game.getTexture("loading"));				
		
		// Returns false after a single pass, since all loading happened in the call above.
		return false;
	}
	
	@Override
	protected boolean onEscape() {
		// disabled  
		return true;
	}
}
