/*
 * Base for menu screens that appear after the menu camera reaches a named world flag. onStart
 * creates a hidden background window, makes sure the menu level is loaded, and then either places
 * the camera at the flag or starts a transition toward it. Each update advances the camera. While
 * the camera is still moving, only the world is rendered. Once it stops, the screen is shown and
 * the UI is rendered from then on. Subclasses add their content to getScreen() after calling
 * super.onStart.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.FileNotFoundException;

public class ControlRoomMode extends PagedMode {

	static final int STATE_CAMERA_TRANSITION = 0;
	static final int STATE_SHOWING = 1;
	
	
	/**
	 * The state always starts at STATE_CAMERA_TRANSITION. When the camera was placed directly, the
	 * first update finds it not transitioning and shows the screen at once.
	 */
	private int m_State;
	
	protected SpriteWindow m_wScreen;
	private String m_StartFlag;
	private boolean m_bStartShowing;
	

	public ControlRoomMode(TankRecon game, String name, String startFlag, boolean startShowing) {
		super(game, name);
		m_StartFlag = startFlag;
		m_bStartShowing = startShowing;
	}
	
	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		final UI ui = m_Game.getUI();
		
		m_wScreen = new SpriteWindow(m_Name, 0);
		m_wScreen.hide();
		m_wScreen.initFromSprite(m_Game.getSprite("screen_background"));
		m_wScreen.setColor(224, 224, 224, 255);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);
		
		loadMenuLevel();

		final Camera camera = m_Game.getMenuCamera();
		final World world = m_Game.getWorld();
		final Level level = world.getLevel();
		// loadMenuLevel must run before this line so that the flag is looked up in the menu level.
		final WorldFlag startFlag = level.findWorldFlag(m_StartFlag);
		if (m_bStartShowing)
			camera.loadFromWorldFlag(startFlag);
		else
			camera.transitionToWorldFlag(startFlag);
		m_Game.setActiveCamera(camera);
		m_State = STATE_CAMERA_TRANSITION;
	}
	
	
	@Override
	protected void onLooseFocus() {
		super.onLooseFocus();
		if (m_wScreen != null)
			m_wScreen.hide();
	}
	
	
	@Override
	protected void onGainFocus() throws InterruptedException {
		super.onGainFocus();
		if (m_wScreen != null)
			m_wScreen.show();
	}

	
	@Override
	protected void onFinish() {
		super.onFinish();
		// There is no null check, so this relies on onStart having created the window.
		m_wScreen.detatch();
	}
	
	
	/**
	 * The menu is rendered in the same tick as the switch, so no frame is skipped between the last
	 * world-only frame and the first UI frame.
	 */
	private void onTransitionDone(int tick) throws InterruptedException {
		m_wScreen.show();
		m_State = STATE_SHOWING;
		renderMenu(tick);
	}
	
	
	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
		// The base result is ignored, and this mode always reports that it keeps running.
		super.onUpdate();

		final int tick = m_Game.getTick();
		final Camera camera = m_Game.getActiveCamera();
		camera.onUpdate(tick);
				
		switch (m_State) {
			case STATE_CAMERA_TRANSITION:
				if (camera.isTransitioning())
					renderMenuWorld(tick);
				else 
					onTransitionDone(tick);
				break;
				
			case STATE_SHOWING:
				renderMenu(tick);
				break;
		}

		return true;
	}

	
	@Override
	protected boolean onEscape() {
		m_Game.popMode();
		return true;
	}


	public Window getScreen() { 
		return m_wScreen; 
	}
	
}
