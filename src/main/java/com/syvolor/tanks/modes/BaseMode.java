/*
 * Common base for the game's modes. It keeps the game reference, can add a back button when
 * FLAG_USE_ESCAPE_BUTTON is set, and supplies render helpers that each allocate a scene job, fill
 * it and push it to the graphics device. The back button is hidden when the mode loses focus and
 * shown when it regains it. Each update hides the button while a gamepad is connected and shows it
 * otherwise. A click on the button is routed to onEscape. The constructor that takes only a name
 * turns the button flag on.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.missions.Menu;
import com.syvolor.tanks.ui.TanksUI;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.FileNotFoundException;

public class BaseMode extends Mode implements ProgressListener, 
											  Window.OnClickListener {

	/** Add an escape button to this mode */
	public static final int FLAG_USE_ESCAPE_BUTTON = 1;
		
	
	/**
	 * Vertical position of screen titles in device-independent units; subclasses convert it with
	 * vDipToPixels.
	 */
	protected static final float TITLE_UNITS_POSY = 4.5f;
	
	protected TankRecon m_Game;
	
	protected SpriteButton m_wEscapeButton;
		
	
	public BaseMode(TankRecon game, String name) {
		super(game, name, FLAG_USE_ESCAPE_BUTTON);
		m_Game = game;
	}
	
	
	public BaseMode(TankRecon game, String name, int flags) {
		super(game, name, flags);
		m_Game = game;
	}
	
	
	/**
	 * Empty progress callback; it lets this mode act as the listener passed to world.loadLevel.
	 */
	public void progressTick(int progress) throws InterruptedException {
	}
	
	
	/**
	 * Loads the menu level only when no level is loaded or the current level is not a Menu, so
	 * stacked menu modes reuse the loaded level instead of reloading it.
	 */
	protected void loadMenuLevel() throws InterruptedException {
		final World world = m_Game.getWorld();
		final Level level = world.getLevel();
		if (level == null || !(level instanceof Menu)) {
			final Level menu = Level.createLevel(m_Game, "menu", 0);
			world.loadLevel(menu, this);
		}
	}
	
	
	/**
	 * Draws only the UI, with no camera or world; as in the other helpers, a null job from
	 * allocSceneJob skips the frame.
	 */
	protected void renderUI() throws InterruptedException {
		final GraphicsDevice graphics = m_Game.getApp().getGraphicsDevice();
		final TanksSceneJob job = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (job != null) {
			job.enableSwapBuffers(true);
			m_Game.getUI().onRender(job);
			graphics.pushJob(job);
		}
	}
	
	
	/**
	 * Draws only the world through the active camera, with alpha meshes enabled according to the
	 * player's options; this is used while a camera transition runs.
	 */
	protected void renderMenuWorld(int tick) throws InterruptedException {
		final GraphicsDevice graphics = m_Game.getApp().getGraphicsDevice();
		final TanksSceneJob job = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (job != null) {
			final Camera camera = m_Game.getActiveCamera();
			job.enableSwapBuffers(true);
			job.pushCamera(camera);
			job.enableWorldMeshes(true);
			job.enableWorldAlphaMeshes(m_Game.getOptions().isAlphaMeshesEnabled());
			m_Game.getWorld().onRender(job);
			graphics.pushJob(job);
		}
	}
	
	
	/**
	 * Pushes the camera but enables no world meshes, so only the UI is drawn into this job.
	 */
	protected void renderMenu(int tick) throws InterruptedException {
		final GraphicsDevice graphics = m_Game.getApp().getGraphicsDevice();
		final TanksSceneJob job = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (job != null) {
			final Camera camera = m_Game.getActiveCamera();
			final UI ui = m_Game.getUI();
			job.enableSwapBuffers(true);
			job.pushCamera(camera);
			ui.onRender(job);
			graphics.pushJob(job);
		}
	}
	
	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();

		if ((m_Flags & FLAG_USE_ESCAPE_BUTTON) != 0) {
			final TanksUI ui = (TanksUI)m_Game.getUI();		
			final int ESC_POSX = (int)ui.hDipToPixels(0.8f);
			final int ESC_POSY = (int)ui.hDipToPixels(0.0f);
			// ALWAYS_ON_TOP keeps the button above the screen windows that subclasses add after
			// calling super.onStart.
			m_wEscapeButton = ui.createSpriteButton("back", "back_arrow", null, null, Window.ALWAYS_ON_TOP);
			m_wEscapeButton.scale(0.9f);
			m_wEscapeButton.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
			m_wEscapeButton.setOffset(ESC_POSX, ESC_POSY);
			m_wEscapeButton.setOnClickListener(this);
			ui.addChild(m_wEscapeButton);
		}
	}
	
	
	@Override
	protected void onLooseFocus() {
		super.onLooseFocus();
		if (m_wEscapeButton != null)
			m_wEscapeButton.hide();
	}
	
	
	@Override
	protected void onGainFocus() throws InterruptedException {
		super.onGainFocus();
		if (m_wEscapeButton != null)
			m_wEscapeButton.show();
	}
	
	
	@Override
	protected void onFinish() {
		super.onFinish();
		if (m_wEscapeButton != null)
			m_wEscapeButton.detatch();
	}
	

	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
		// Show/hide escape button if a gamepad is connected
		if (m_wEscapeButton != null) {
			// This toggle runs only in modes that call super.onUpdate; subclasses that override
			// onUpdate without calling it leave the button as it is.
			if (m_Game.getApp().getGamePad().isConnected())
				m_wEscapeButton.hide();
			else
				m_wEscapeButton.show();
		}
		return super.onUpdate();
	}
	
	
	/**
	 * Only the back button is handled here; subclasses that add buttons override this method and
	 * pass other windows to it.
	 */
	public void onClick(Window window, InputEvent event) {
		if (window == m_wEscapeButton)
			onEscape();
	}
	
}
